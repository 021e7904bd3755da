/*
 * Records an entry with its op list, committed flag and index, tied to one Dispatcher, and prints
 * its identity.
 */
package unnamed;

import java.util.ArrayList;

public final class BackStackEntry {
    public boolean committed;
    public final ArrayList ops = new ArrayList();
    public int index;
    public final Dispatcher manager;

    public BackStackEntry(Dispatcher dispatcher) {
        // Throws NullPointerException for a null dispatcher before any field is set.
        dispatcher.getClass();
        this.index = -1;
        this.manager = dispatcher;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder(128);
        sb.append("BackStackEntry{");
        sb.append(Integer.toHexString(System.identityHashCode(this)));
        // An index of -1 means unassigned and is left out, giving for example
        // BackStackEntry{1a2b3c}.
        if (this.index >= 0) {
            sb.append(" #");
            sb.append(this.index);
        }
        sb.append("}");
        return sb.toString();
    }
}
