/*
 * A mutable set kept in two arrays: hashes holds the elements' hash codes sorted ascending (0 for
 * null), and array holds element i at [i]. Not synchronized.
 */
package unnamed;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;

public class ArrayBackedSet extends AbstractSet {
    /**
     * Kept sorted ascending and parallel to array, so hashes[i] is the hash of array[i].
     */
    public int[] hashes;
    public Object[] array;
    public int size;
    public CollectionViewWrapper views;

    public ArrayBackedSet(int capacity) {
        this.hashes = new int[capacity];
        this.array = new Object[capacity];
    }

    /** Index of key, whose hash code is hash, or a negative number when absent. */
    public final int indexOf(int hash, Object key) {
        // A negative result is the complement of the insertion point, which add turns back with
        // ~index.
        return ContainerHelpers.indexOf(hashes, array, size, 0, hash, key);
    }

    public final int indexOfNull() {
        return indexOf(0, null);
    }

    /** Removes element index, shifting the later ones down, and returns it. */
    public final Object removeAt(int index) {
        Object old = array[index];
        // Only array's vacated last slot is nulled so the object can be collected; the stale hash
        // there is left as it is.
        System.arraycopy(hashes, index + 1, hashes, index, size - index - 1);
        System.arraycopy(array, index + 1, array, index, size - index - 1);
        size--;
        array[size] = null;
        return old;
    }

    @Override
    public boolean add(Object element) {
        int hash = element == null ? 0 : element.hashCode();
        int index = indexOf(hash, element);
        // A duplicate leaves the set unchanged.
        if (index >= 0) {
            return false;
        }
        index = ~index;
        if (size >= hashes.length) {
            // Growth example: size 3 grows to 4, size 4 to 6, size 6 to 9.
            int capacity = size < 4 ? 4 : size + (size >> 1);
            hashes = Arrays.copyOf(hashes, capacity);
            array = Arrays.copyOf(array, capacity);
        }
        // Moves the tail up one place to open slot index, so hashes stays sorted.
        System.arraycopy(hashes, index, hashes, index + 1, size - index);
        System.arraycopy(array, index, array, index + 1, size - index);
        hashes[index] = hash;
        array[index] = element;
        size++;
        return true;
    }

    private int indexOfElement(Object element) {
        // Null is looked up under hash 0, the same hash add stores for it.
        return element == null ? indexOfNull() : indexOf(element.hashCode(), element);
    }

    @Override
    public boolean contains(Object element) {
        return indexOfElement(element) >= 0;
    }

    @Override
    public boolean remove(Object element) {
        int index = indexOfElement(element);
        if (index < 0) {
            return false;
        }
        removeAt(index);
        return true;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public void clear() {
        // Only the used slots are nulled; both arrays keep their capacity.
        Arrays.fill(array, 0, size, null);
        size = 0;
    }

    @Override
    public Iterator iterator() {
        // The wrapper and its set view are built on the first call and reused by every later
        // iterator.
        if (views == null) {
            views = new CollectionViewWrapper(this, (byte) 1);
            views.keySet = new CollectionSetView(views, (byte) 1);
        }
        return views.keySet.iterator();
    }
}
