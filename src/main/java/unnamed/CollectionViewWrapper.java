/*
 * Gives two array-backed containers one indexed interface. Kind 0 means target is an
 * ArrayBackedMap whose array holds keys and values interleaved; any other kind means an
 * ArrayBackedSet with one element per slot. Every method switches on kind and casts target, so a
 * mismatched pair fails with ClassCastException. The size, element, lookup and removal methods let
 * generic views walk and edit either container, and colToArray is built from colSize and
 * colElement.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Map;
import java.util.Set;

public final class CollectionViewWrapper {
    /**
     * Holders for the entry, key and values views over target; none of the methods here fills
     * them.
     */
    public CollectionSetView entrySet;
    public CollectionSetView keySet;
    public CollectionValuesView valuesCollection;
    public final byte kind;
    public final Object target;

    public CollectionViewWrapper(Object target, byte kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Treats two sets as equal when their sizes match and containsAll holds. A
     * NullPointerException or ClassCastException from containsAll, from sets that refuse null or
     * foreign types, counts as unequal instead of escaping.
     */
    public static boolean setEquals(Set set, Object other) {
        if (set == other) {
            return true;
        }
        if (other instanceof Set) {
            try {
                Set otherSet = (Set) other;
                return set.size() == otherSet.size() && set.containsAll(otherSet);
            } catch (NullPointerException | ClassCastException ignored) {
                return false;
            }
        }
        return false;
    }

    public final void clearCollection() {
        switch (kind) {
            case 0:
                ((ArrayBackedMap) target).clear();
                return;
            default:
                ((ArrayBackedSet) target).clear();
                return;
        }
    }

    /**
     * For a map, offset 0 picks the key and offset 1 the value of entry index: index 3 with offset
     * 1 reads array[7]. For a set, offset is ignored.
     */
    public final Object colElement(int index, int offset) {
        switch (kind) {
            case 0:
                return ((ArrayBackedMap) target).array[(index << 1) + offset];
            default:
                return ((ArrayBackedSet) target).array[index];
        }
    }

    /**
     * Only a map-kind wrapper can hand out a Map; the set kind throws.
     */
    public final Map toMap() {
        switch (kind) {
            case 0:
                return (ArrayBackedMap) target;
            default:
                throw new UnsupportedOperationException("not a map");
        }
    }

    public final int colSize() {
        switch (kind) {
            case 0:
                return ((ArrayBackedMap) target).size;
            default:
                return ((ArrayBackedSet) target).size;
        }
    }

    public final int colIndexOfKey(Object key) {
        switch (kind) {
            case 0:
                return ((ArrayBackedMap) target).indexOfKey(key);
            default:
                ArrayBackedSet set = (ArrayBackedSet) target;
                // A null key cannot supply a hash code, so it goes through indexOfNull instead of
                // indexOf.
                if (key == null) {
                    return set.indexOfNull();
                }
                return set.indexOf(key.hashCode(), key);
        }
    }

    public final int colIndexOfValue(Object value) {
        switch (kind) {
            case 0:
                return ((ArrayBackedMap) target).indexOfValue(value);
            default:
                // In a set the elements act as both keys and values, so this repeats the key
                // lookup.
                ArrayBackedSet set = (ArrayBackedSet) target;
                if (value == null) {
                    return set.indexOfNull();
                }
                return set.indexOf(value.hashCode(), value);
        }
    }

    public final void colRemoveAt(int index) {
        switch (kind) {
            case 0:
                ((ArrayBackedMap) target).removeAt(index);
                return;
            default:
                ((ArrayBackedSet) target).removeAt(index);
                return;
        }
    }

    /**
     * Follows the Collection.toArray(T[]) rule, with offset choosing keys or values for a map. A
     * too-small array is replaced by a new one of the same component type and exact size.
     */
    public final Object[] colToArray(int offset, Object[] array) {
        int colSize = colSize();
        if (array.length < colSize) {
            array = (Object[]) Array.newInstance(array.getClass().getComponentType(), colSize);
        }
        for (int i = 0; i < colSize; i++) {
            array[i] = colElement(i, offset);
        }
        // A larger array gets null just after the last element and keeps its later slots: size 3
        // into length 5 sets slot 3 to null and leaves slot 4.
        if (array.length > colSize) {
            array[colSize] = null;
        }
        return array;
    }
}
