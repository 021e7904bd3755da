/*
 * Searches shared by the array-backed containers. binarySearch looks at the first size slots only
 * and returns the index of value, or ~insertionPoint when it is absent.
 */
package unnamed;

import java.util.Objects;

public final class ContainerHelpers {
    private ContainerHelpers() {
    }

    public static int binarySearch(int[] array, int size, int value) {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int midValue = array[mid];
            if (midValue < value) {
                lo = mid + 1;
            } else if (midValue > value) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return ~lo;
    }

    public static int binarySearch(long[] array, int size, long value) {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            long midValue = array[mid];
            if (midValue < value) {
                lo = mid + 1;
            } else if (midValue > value) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return ~lo;
    }

    /**
     * Finds key among the first size entries of sorted hashes, whose keys sit at array[i << shift].
     * Entries with the same hash are scanned both ways from the one found. When key is absent the
     * result is ~index, index being where it would go (the end of its hash run).
     */
    static int indexOf(int[] hashes, Object[] array, int size, int shift, int hash, Object key) {
        int index = binarySearch(hashes, size, hash);
        if (index < 0) {
            return index;
        }
        if (Objects.equals(key, array[index << shift])) {
            return index;
        }
        int end = index + 1;
        for (; end < size && hashes[end] == hash; end++) {
            if (Objects.equals(key, array[end << shift])) {
                return end;
            }
        }
        for (int i = index - 1; i >= 0 && hashes[i] == hash; i--) {
            if (Objects.equals(key, array[i << shift])) {
                return i;
            }
        }
        return ~end;
    }
}
