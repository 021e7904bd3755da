/*
 * A mutable map kept in two arrays: hashes holds the keys' hash codes sorted ascending (0 for a
 * null key), and array holds the key of entry i at [2i] and its value at [2i+1]. The entry, key
 * and value views are live and come from one CollectionViewWrapper. Not synchronized.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;

public class ArrayBackedMap extends AbstractMap {
    public int[] hashes;
    public Object[] array;
    public int size;
    public CollectionViewWrapper views;

    public ArrayBackedMap(int capacity) {
        this.hashes = new int[capacity];
        this.array = new Object[capacity << 1];
    }

    /** Index of the entry for key, or a negative number when there is none. */
    public final int indexOfKey(Object key) {
        int hash = key == null ? 0 : key.hashCode();
        return ContainerHelpers.indexOf(hashes, array, size, 1, hash, key);
    }

    /** Index of the first entry holding value, or -1. */
    public final int indexOfValue(Object value) {
        for (int i = 0; i < size; i++) {
            if (Objects.equals(value, array[(i << 1) + 1])) {
                return i;
            }
        }
        return -1;
    }

    /** Removes entry index, shifting the later ones down, and returns its value. */
    public final Object removeAt(int index) {
        Object old = array[(index << 1) + 1];
        int moved = size - index - 1;
        System.arraycopy(hashes, index + 1, hashes, index, moved);
        System.arraycopy(array, (index + 1) << 1, array, index << 1, moved << 1);
        size--;
        array[size << 1] = null;
        array[(size << 1) + 1] = null;
        return old;
    }

    @Override
    public Object get(Object key) {
        return getOrDefault(key, null);
    }

    @Override
    public Object getOrDefault(Object key, Object defaultValue) {
        int index = indexOfKey(key);
        return index >= 0 ? array[(index << 1) + 1] : defaultValue;
    }

    @Override
    public boolean containsKey(Object key) {
        return indexOfKey(key) >= 0;
    }

    @Override
    public boolean containsValue(Object value) {
        return indexOfValue(value) >= 0;
    }

    @Override
    public Object put(Object key, Object value) {
        int hash = key == null ? 0 : key.hashCode();
        int index = ContainerHelpers.indexOf(hashes, array, size, 1, hash, key);
        if (index >= 0) {
            Object old = array[(index << 1) + 1];
            array[(index << 1) + 1] = value;
            return old;
        }
        index = ~index;
        if (size >= hashes.length) {
            int capacity = size < 4 ? 4 : size + (size >> 1);
            hashes = Arrays.copyOf(hashes, capacity);
            array = Arrays.copyOf(array, capacity << 1);
        }
        System.arraycopy(hashes, index, hashes, index + 1, size - index);
        System.arraycopy(array, index << 1, array, (index + 1) << 1, (size - index) << 1);
        hashes[index] = hash;
        array[index << 1] = key;
        array[(index << 1) + 1] = value;
        size++;
        return null;
    }

    @Override
    public Object remove(Object key) {
        int index = indexOfKey(key);
        return index >= 0 ? removeAt(index) : null;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public void clear() {
        Arrays.fill(array, 0, size << 1, null);
        size = 0;
    }

    private CollectionViewWrapper views() {
        if (views == null) {
            views = new CollectionViewWrapper(this, (byte) 0);
        }
        return views;
    }

    @Override
    public Set entrySet() {
        CollectionViewWrapper w = views();
        if (w.entrySet == null) {
            w.entrySet = new CollectionSetView(w, (byte) 0);
        }
        return w.entrySet;
    }

    @Override
    public Set keySet() {
        CollectionViewWrapper w = views();
        if (w.keySet == null) {
            w.keySet = new CollectionSetView(w, (byte) 1);
        }
        return w.keySet;
    }

    @Override
    public Collection values() {
        CollectionViewWrapper w = views();
        if (w.valuesCollection == null) {
            w.valuesCollection = new CollectionValuesView(w);
        }
        return w.valuesCollection;
    }
}
