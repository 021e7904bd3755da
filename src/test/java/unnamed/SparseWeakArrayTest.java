/*
 * Drives SparseWeakArray through its package-visible fields as well as its methods. Keys stay
 * sorted in the first size slots of keys, and values line up with them by index. The tests plant
 * DELETED slots by hand with hasGarbage set. They then check that put reuses or compacts those
 * slots and that gc and toString drop them.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.LongStream;
import org.junit.Test;

public class SparseWeakArrayTest {
    private final SparseWeakArray array = new SparseWeakArray();
    /**
     * Only the identity of this reference object is checked; its referent is never read.
     */
    private final WeakReference ref = new WeakReference("v");

    private long[] liveKeys(SparseWeakArray a) {
        // keys keeps spare capacity past size, so only the first size entries are live.
        return Arrays.copyOf(a.keys, a.size);
    }

    @Test
    public void putsInAnyOrderKeepKeysSorted() {
        assertEquals("{}", array.toString());
        array.put(5, ref);
        array.put(1, ref);
        array.put(3, ref);
        assertArrayEquals(new long[]{1, 3, 5}, liveKeys(array));
        WeakReference other = new WeakReference("w");
        array.put(3, other);
        assertEquals(3, array.size);
        // Putting an existing key replaces its value in place: key 3 stays at index 1 of [1, 3,
        // 5].
        assertSame(other, array.values[1]);
        assertTrue(array.toString().startsWith("{1=java.lang.ref.WeakReference@"));
        List<Long> more = LongStream.range(10, 40).boxed().collect(Collectors.toList());
        Collections.shuffle(more, new Random(7));
        for (long key : more) {
            array.put(key, ref);
        }
        long[] expected = LongStream.concat(LongStream.of(1, 3, 5), LongStream.range(10, 40)).toArray();
        assertArrayEquals(expected, liveKeys(array));
    }

    @Test
    public void deletedSlotsAreReusedOrCompacted() {
        array.put(1, ref);
        assertEquals(2, array.keys.length);
        array.put(3, ref);
        array.put(5, ref);
        assertEquals(6, array.keys.length);
        array.values[1] = SparseWeakArray.DELETED;
        array.hasGarbage = true;
        // Key 2 sorts into index 1, whose slot holds DELETED, so put reuses that slot instead of
        // shifting: keys become 1, 2, 5 and size stays 3.
        array.put(2, ref);
        assertArrayEquals(new long[]{1, 2, 5}, liveKeys(array));
        assertSame(ref, array.values[1]);

        array.values[1] = SparseWeakArray.DELETED;
        array.gc();
        assertArrayEquals(new long[]{1, 5}, liveKeys(array));
        // Compaction moves key 5's value down and nulls the freed tail slot.
        assertArrayEquals(new Object[]{ref, ref, null}, Arrays.copyOf(array.values, 3));
        assertFalse(array.hasGarbage);

        for (long key = 6; key < 10; key++) {
            array.put(key, ref);
        }
        array.values[0] = SparseWeakArray.DELETED;
        array.hasGarbage = true;
        // All six slots are full and garbage is pending, so put compacts instead of growing: key 1
        // goes, 20 is appended, and capacity stays 6.
        array.put(20, ref);
        assertEquals(6, array.keys.length);
        assertArrayEquals(new long[]{5, 6, 7, 8, 9, 20}, liveKeys(array));
        array.values[5] = SparseWeakArray.DELETED;
        array.hasGarbage = true;
        assertFalse(array.toString().contains("20="));
        // size reading 5 shows that toString compacted the planted garbage rather than only
        // skipping it.
        assertEquals(5, array.size);
    }

    @Test
    public void aCloneIsIndependent() {
        array.put(1, ref);
        SparseWeakArray copy = (SparseWeakArray) array.clone();
        copy.put(2, ref);
        copy.values[0] = null;
        assertEquals(1, array.size);
        assertSame(ref, array.values[0]);
        assertEquals(2, copy.size);
    }
}
