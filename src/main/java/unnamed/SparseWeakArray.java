/*
 * A sorted map from long keys to values, stored as parallel arrays ordered by key and searched by
 * binary search. put stores weak references. Freed slots are marked with DELETED and flagged by
 * hasGarbage, and gc compacts them lazily before growth in put and before printing. Nothing is
 * synchronized, so callers must confine an instance to one thread or lock around it.
 */
package unnamed;

import java.lang.ref.WeakReference;

public final class SparseWeakArray implements Cloneable {
    /**
     * Compared by identity only, so no stored value can be mistaken for it.
     */
    public static final Object DELETED = new Object();
    public boolean hasGarbage;
    /**
     * Only the first size slots are live. They are sorted ascending, and values[i] belongs to
     * keys[i].
     */
    public long[] keys = new long[0];
    public Object[] values = new Object[0];
    public int size;

    /**
     * Two-index compaction keeps key order. For example, values [a, DELETED, b] with size 3 become
     * [a, b, null] with size 2. Each vacated slot is nulled so a moved object is not held twice.
     */
    public final void gc() {
        int count = this.size;
        long[] keyArray = this.keys;
        Object[] valueArray = this.values;
        int target = 0;
        for (int index = 0; index < count; index++) {
            Object value = valueArray[index];
            if (value != DELETED) {
                if (index != target) {
                    keyArray[target] = keyArray[index];
                    valueArray[target] = value;
                    valueArray[index] = null;
                }
                target++;
            }
        }
        this.hasGarbage = false;
        this.size = target;
    }

    public final void put(long key, WeakReference weakReference) {
        int found = ContainerHelpers.binarySearch(this.keys, this.size, key);
        if (found >= 0) {
            this.values[found] = weakReference;
            return;
        }
        // The code treats ~found as the index where key would keep the array sorted.
        int index = ~found;
        int count = this.size;
        if (index < count) {
            Object[] valueArray = this.values;
            // A deleted slot at exactly the insertion point is reused without shifting, and order
            // still holds.
            if (valueArray[index] == DELETED) {
                this.keys[index] = key;
                valueArray[index] = weakReference;
                return;
            }
        }
        // Compaction runs only when the arrays are full. The search is repeated because compaction
        // moves entries.
        if (hasGarbage && count >= this.keys.length) {
            gc();
            index = ~ContainerHelpers.binarySearch(this.keys, this.size, key);
        }
        long[] keyArray = this.keys;
        if (this.size >= keyArray.length) {
            // Capacity is sized in bytes at 8 per slot. With size 10, 88 bytes rounds up to 116
            // (128−12), giving 14 slots.
            int capacity = (this.size + 1) * 8;
            // round the byte size up to the next (2^n - 12)
            for (int shift = 4; shift < 32; shift++) {
                int candidate = (1 << shift) - 12;
                if (capacity <= candidate) {
                    capacity = candidate;
                    break;
                }
            }
            int newLength = capacity / 8;
            keyArray = new long[newLength];
            Object[] newValues = new Object[newLength];
            long[] oldKeys = this.keys;
            System.arraycopy(oldKeys, 0, keyArray, 0, oldKeys.length);
            Object[] oldValues = this.values;
            System.arraycopy(oldValues, 0, newValues, 0, oldValues.length);
            this.keys = keyArray;
            this.values = newValues;
        }
        // Shifts the tail right by one to open index for the new key.
        int moved = this.size - index;
        if (moved != 0) {
            System.arraycopy(keyArray, index, keyArray, index + 1, moved);
            Object[] valueArray = this.values;
            System.arraycopy(valueArray, index, valueArray, index + 1, this.size - index);
        }
        this.keys[index] = key;
        this.values[index] = weakReference;
        this.size++;
    }

    @Override
    public final Object clone() {
        try {
            SparseWeakArray sparseWeakArray = (SparseWeakArray) super.clone();
            sparseWeakArray.keys = this.keys.clone();
            sparseWeakArray.values = this.values.clone();
            return sparseWeakArray;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public final String toString() {
        // Compacting first keeps DELETED markers out of the output and makes size exact.
        if (hasGarbage) {
            gc();
        }
        if (size <= 0) {
            return "{}";
        }
        StringBuilder stringBuilder = new StringBuilder(size * 28);
        stringBuilder.append('{');
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                stringBuilder.append(", ");
            }
            if (hasGarbage) {
                gc();
            }
            stringBuilder.append(keys[i]);
            stringBuilder.append('=');
            if (hasGarbage) {
                gc();
            }
            Object value = values[i];
            // A map stored inside itself prints as "(this Map)" instead of recursing forever.
            if (value != this) {
                stringBuilder.append(value);
            } else {
                stringBuilder.append("(this Map)");
            }
        }
        stringBuilder.append('}');
        return stringBuilder.toString();
    }
}
