/*
 * Presents a MapBase as a Set: kind 0 views its entries, any other kind views its keys. Iteration
 * and copying use a lazily created ListIterView for entries, or the KeyList passed in as
 * listHolder for keys. Membership questions go straight to the map. equals and hashCode follow the
 * Set contract, comparing sizes and contents and summing element hashes.
 */
package unnamed;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class MapSetView extends FixedArrayCollection implements Set {
    public final transient MapBase map;
    /**
     * Created on first use by copyInto or iterator for kind 0 and reused afterwards.
     */
    public transient ListBase backingList;
    public final byte kind;
    /**
     * For non-zero kinds this must be a KeyList; it is cast at each use.
     */
    public final transient Serializable listHolder;

    public MapSetView(MapBase map, Serializable listHolder, byte kind) {
        this.kind = kind;
        this.map = map;
        this.listHolder = listHolder;
    }

    @Override
    public final int copyInto(Object[] array) {
        switch (this.kind) {
            case 0: {
                ListBase backingList = this.backingList;
                if (backingList == null) {
                    backingList = new ListIterView(this);
                    this.backingList = backingList;
                }
                return backingList.copyInto(array);
            }
            default:
                return ((KeyList) this.listHolder).copyInto(array);
        }
    }

    @Override
    public final boolean contains(Object obj) {
        // kind 0 views the entries, any other kind views the keys
        switch (kind) {
            case 0:
                if (obj instanceof Map.Entry) {
                    Map.Entry entry = (Map.Entry) obj;
                    Object key = entry.getKey();
                    Object value = entry.getValue();
                    // An entry matches only when the map holds an equal non-null value for its
                    // key, so entries with null values never match.
                    return value != null && value.equals(map.get(key));
                }
                return false;
            default:
                // A key counts as present only when its mapped value is non-null.
                return map.get(obj) != null;
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof Set) {
            try {
                Set set = (Set) obj;
                // Equal sizes plus containsAll in one direction decide equality; elements the set
                // cannot handle make containsAll throw, which yields false.
                if (size() == set.size()) {
                    return containsAll(set);
                }
                return false;
            } catch (NullPointerException | ClassCastException unused) {
                return false;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int hash = 0;
        for (Object element : this) {
            // Null elements add 0, as Set.hashCode requires.
            hash += element != null ? element.hashCode() : 0;
        }
        return hash;
    }

    @Override
    public final Iterator iterator() {
        switch (this.kind) {
            case 0: {
                ListBase backingList = this.backingList;
                if (backingList == null) {
                    backingList = new ListIterView(this);
                    this.backingList = backingList;
                }
                return backingList.listIterator(0);
            }
            default:
                return ((KeyList) this.listHolder).listIterator(0);
        }
    }

    @Override
    public final int size() {
        return map.size();
    }
}
