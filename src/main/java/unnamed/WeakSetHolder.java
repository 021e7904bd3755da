/*
 * On class load, creates a WeakHashMap-backed set and keeps no reference to it.
 */
package unnamed;

import java.util.Collections;
import java.util.WeakHashMap;

public final class WeakSetHolder {
    static {
        Collections.newSetFromMap(new WeakHashMap<>());
    }
}
