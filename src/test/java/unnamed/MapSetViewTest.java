/*
 * MapSetView presents a map's contents as a read-only Set. With mode 0 it reads a flat key/value
 * array as entries; with mode 1 it wraps a KeyList over the same array to give the keys. The test
 * map answers get, size and entrySet from fixed values, so both views and the map's own equals and
 * hashCode can be compared with JDK collections.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.AbstractMap.SimpleEntry;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import org.junit.Test;

public class MapSetViewTest {
    private final Object[] pairs = {"a", 1, "b", 2};
    /**
     * Only get, size and entrySet are supplied. The map's equality with Map.of below comes from
     * MapBase.
     */
    private final MapBase map = new MapBase() {
        @Override
        public Object get(Object key) {
            return "a".equals(key) ? (Object) 1 : "b".equals(key) ? (Object) 2 : null;
        }

        @Override
        public int size() {
            return 2;
        }

        @Override
        public Set entrySet() {
            return new MapSetView(this, pairs, (byte) 0);
        }
    };
    private final MapSetView keys = new MapSetView(map, new KeyList(pairs, 0, 2), (byte) 1);
    private final MapSetView entries = new MapSetView(map, pairs, (byte) 0);

    @Test
    public void keyAndEntrySetsAnswerFromTheMap() {
        assertTrue(keys.contains("a"));
        assertFalse(keys.contains("z"));
        Iterator it = keys.iterator();
        assertEquals("a", it.next());
        assertEquals("b", it.next());
        assertFalse(it.hasNext());
        Object[] dst = new Object[3];
        // Entries are copied out as Map.Entry objects equal to SimpleEntry. The return value is 2,
        // the count written into the three-slot array.
        assertEquals(2, entries.copyInto(dst));
        assertEquals(new SimpleEntry("b", 2), dst[1]);
        // An entry matches only when both key and value agree. A non-entry object gives false
        // rather than an exception.
        assertTrue(entries.contains(new SimpleEntry("a", 1)));
        assertFalse(entries.contains(new SimpleEntry("a", 2)));
        assertFalse(entries.contains("a"));
    }

    @Test
    public void viewsFollowTheSetContract() {
        assertEquals(2, keys.size());
        assertEquals(2, entries.size());
        // Equality follows the Set contract: a missing element, a different element and a List all
        // compare unequal.
        assertTrue(keys.equals(Set.of("a", "b")));
        assertFalse(keys.equals(Set.of("a")));
        assertFalse(keys.equals(Set.of("a", "z")));
        assertFalse(keys.equals(java.util.List.of("a", "b")));
        assertEquals(Set.of("a", "b").hashCode(), keys.hashCode());
        assertEquals(Map.of("a", 1, "b", 2).entrySet(), entries);
        assertEquals(Map.of("a", 1, "b", 2).hashCode(), entries.hashCode());
        assertEquals(Map.of("a", 1, "b", 2), map);
        assertArrayEquals(new Object[]{"a", "b"}, keys.toArray());
        // Every mutator throws, including remove through an iterator.
        assertThrows(UnsupportedOperationException.class, () -> keys.add("c"));
        assertThrows(UnsupportedOperationException.class, () -> entries.clear());
        Iterator it = keys.iterator();
        it.next();
        assertThrows(UnsupportedOperationException.class, it::remove);
    }
}
