/*
 * Index checks for the immutable lists; each throws IndexOutOfBoundsException when its rule fails.
 */
package unnamed;

public final class IndexChecks {
    private IndexChecks() {
    }

    /** Requires 0 <= index < size. */
    public static void checkElementIndex(int index, int size) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        }
    }

    /** Requires 0 <= start <= end <= size. */
    public static void checkPositionIndexes(int start, int end, int size) {
        if (start < 0 || start > end || end > size) {
            throw new IndexOutOfBoundsException("range " + start + ".." + end + ", size " + size);
        }
    }
}
