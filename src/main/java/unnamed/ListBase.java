/*
 * Base of the immutable random-access lists. Writes throw UnsupportedOperationException, sublists
 * are ImmutableSubList views, and array-backed lists report their array and range.
 */
package unnamed;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.RandomAccess;

public abstract class ListBase extends AbstractList implements RandomAccess, Serializable {

    /** Fills dst from index 0 with this list's elements and returns their count. */
    public int copyInto(Object[] dst) {
        int size = size();
        for (int i = 0; i < size; i++) {
            dst[i] = get(i);
        }
        return size;
    }

    /** The backing array, or null when the list is not array-backed. */
    public Object[] internalArray() {
        return null;
    }

    public int internalArrayStart() {
        throw new UnsupportedOperationException();
    }

    public int internalArrayEnd() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ListBase subList(int fromIndex, int toIndex) {
        int size = size();
        IndexChecks.checkPositionIndexes(fromIndex, toIndex, size);
        if (fromIndex == 0 && toIndex == size) {
            return this;
        }
        if (fromIndex == toIndex) {
            return RegularImmutableList.EMPTY;
        }
        return new ImmutableSubList(this, fromIndex, toIndex - fromIndex);
    }
}
