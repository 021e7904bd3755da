/*
 * The registry of SharedState objects: the same key always returns the same state.
 */
package unnamed;

import java.util.HashMap;

public final class SharedStates {
    private static final HashMap<Object, SharedState> STATES = new HashMap<>();

    private SharedStates() {}

    public static synchronized SharedState forKey(Object key) {
        return STATES.computeIfAbsent(key, k -> new SharedState());
    }
}
