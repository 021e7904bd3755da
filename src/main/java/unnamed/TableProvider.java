/*
 * The emoji metadata: the root list and, built from it, each entry keyed by its codepoint sequence,
 * together with the longest sequence length.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TableProvider {
    public final RootTable holder;
    public final Map<List<Integer>, IntVectorReader> entries = new HashMap<>();
    public int longest;

    public TableProvider(RootTable holder) {
        this.holder = holder;
        for (int i = 0; i < holder.listLength(); i++) {
            IntVectorReader reader = new IntVectorReader(this, i);
            int n = reader.accessor().vectorLength(16);
            List<Integer> codepoints = new ArrayList<>();
            for (int k = 0; k < n; k++) {
                codepoints.add(reader.getCodepoints(k));
            }
            entries.put(codepoints, reader);
            longest = Math.max(longest, n);
        }
    }
}
