/*
 * The NestedWrappedList used when the wrapped list supports fast indexed access.
 */
package unnamed;

import java.util.List;
import java.util.RandomAccess;

public final class RandomAccessWrappedList extends NestedWrappedList implements RandomAccess {
    public RandomAccessWrappedList(MultimapBase multimap, Object key, List delegate,
            NestedWrappedList parent) {
        super(multimap, key, delegate, parent);
    }
}
