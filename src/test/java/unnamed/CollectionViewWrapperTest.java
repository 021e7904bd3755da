/*
 * Drives an array-backed map and an array-backed set through CollectionViewWrapper, which reads
 * both by index: column 0 gives the key, column 1 the value, and for a set both columns give the
 * element. It then checks ArrayBackedMap with keys that share a hash and a null key. Finally it
 * checks that the map's keySet, values and entrySet views follow later changes and write back into
 * the map.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.Test;

public class CollectionViewWrapperTest {

    /**
     * Takes alternating keys and values. The starting capacity is 0, so every put here must grow
     * the storage.
     */
    private static ArrayBackedMap mapOf(Object... pairs) {
        ArrayBackedMap map = new ArrayBackedMap(0);
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void oneInterfaceReadsAMapOrASet() {
        ArrayBackedMap map = mapOf("a", 1, "b", 2, null, 3);
        // The byte picks map mode; the set below is wrapped with 1.
        CollectionViewWrapper w = new CollectionViewWrapper(map, (byte) 0);
        assertEquals(3, w.colSize());
        int i = w.colIndexOfKey("b");
        assertEquals("b", w.colElement(i, 0));
        assertEquals(2, w.colElement(i, 1));
        assertEquals(i, w.colIndexOfValue(2));
        assertEquals(3, w.colElement(w.colIndexOfKey(null), 1));
        // A missing key gives some negative index, whereas a missing value gives exactly -1 on the
        // next line.
        assertTrue(w.colIndexOfKey("q") < 0);
        assertEquals(-1, w.colIndexOfValue(9));
        w.colRemoveAt(w.colIndexOfKey(null));
        // After the null key is removed the keys come out as "a", "b". A zero-length destination
        // makes the call return a new array of the right size.
        assertArrayEquals(new String[]{"a", "b"}, w.colToArray(0, new String[0]));
        Object[] x = {"x", "x", "x", "x", "x"};
        // A destination that is large enough is filled in place and returned. The slot after the
        // last value is set to null and later slots keep their old contents: 1, 2, null, "x", "x".
        assertSame(x, w.colToArray(1, x));
        assertArrayEquals(new Object[]{1, 2, null, "x", "x"}, x);
        assertSame(map, w.toMap());
        w.clearCollection();
        assertEquals(0, map.size());

        ArrayBackedSet set = new ArrayBackedSet(0);
        set.addAll(Arrays.asList("a", null, "Aa", "BB"));
        CollectionViewWrapper s = new CollectionViewWrapper(set, (byte) 1);
        assertEquals(4, s.colSize());
        assertNull(s.colElement(s.colIndexOfKey(null), 0));
        assertEquals("BB", s.colElement(s.colIndexOfValue("BB"), 1));
        assertTrue(s.colIndexOfKey("b") < 0);
        s.colRemoveAt(s.colIndexOfKey("Aa"));
        // The remaining elements come out as null, "a", "BB", which is not their insertion order.
        assertArrayEquals(new Object[]{null, "a", "BB"}, s.colToArray(0, new Object[3]));
        // A set has no map form, so asking for one throws.
        assertThrows(UnsupportedOperationException.class, s::toMap);
        s.clearCollection();
        assertTrue(set.isEmpty());
    }

    @Test
    public void equalHashesAndNullKeysKeepTheirEntries() {
        ArrayBackedMap map = mapOf("Aa", 1, "BB", 2, null, 0, "C#", 3);
        assertEquals("Aa".hashCode(), "C#".hashCode());
        assertEquals("BB".hashCode(), "C#".hashCode());
        // put returns the value it replaced. A second remove of the same key returns null.
        assertEquals(2, map.put("BB", 5));
        assertEquals(1, map.remove("Aa"));
        assertNull(map.remove("Aa"));
        assertEquals(5, map.get("BB"));
        assertEquals(3, map.get("C#"));
        // A null key that has a value returns that value, not the default. Only the absent "zz"
        // gives 9.
        assertEquals(0, map.getOrDefault(null, 9));
        assertEquals(9, map.getOrDefault("zz", 9));
        assertEquals(3, map.size());
        map.remove(null);
        // The map compares equal to a JDK map holding the same pairs.
        assertEquals(Map.of("BB", 5, "C#", 3), map);
    }

    @Test
    public void viewsFollowTheMapAndWriteThrough() {
        ArrayBackedMap map = mapOf("a", 1);
        // The views are taken before the next put, yet they show its entry, so they read the map
        // live rather than from a snapshot.
        Set keys = map.keySet();
        Collection values = map.values();
        Set entries = map.entrySet();
        map.put("b", 2);
        assertEquals(Set.of("a", "b"), keys);
        assertEquals(Map.of("a", 1, "b", 2).entrySet(), entries);
        assertEquals(Map.of("a", 1, "b", 2).hashCode(), map.hashCode());
        assertTrue(entries.contains(Map.entry("b", 2)));
        assertFalse(entries.contains(Map.entry("b", 1)));
        // Removing a value through the values view removes its whole entry.
        assertTrue(values.remove(1));
        assertEquals(Map.of("b", 2), map);
        Iterator it = keys.iterator();
        it.next();
        it.remove();
        // A second remove with no next call in between is refused.
        assertThrows(IllegalStateException.class, it::remove);
        assertTrue(map.isEmpty());
        map.put("c", 3);
        // The values view still works after the map has been emptied and refilled.
        assertEquals(List.of(3), List.copyOf(values));
        entries.clear();
        assertTrue(map.isEmpty());
        // setEquals ignores element order and set class.
        assertTrue(CollectionViewWrapper.setEquals(Set.of(1, 2), new HashSet(List.of(2, 1))));
        // A List never equals a Set, even with the same elements.
        assertFalse(CollectionViewWrapper.setEquals(Set.of(1), List.of(1)));
        // Sets of equal size but with different elements, here 1 against null, are unequal.
        assertFalse(CollectionViewWrapper.setEquals(Set.of(1), new HashSet(Arrays.asList((Object) null))));
    }
}
