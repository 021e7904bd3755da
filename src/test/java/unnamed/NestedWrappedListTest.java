/*
 * NestedWrappedList is a per-key list view over a MultimapBase whose backingMap maps each key to
 * its list. The key appears in the map when the view gains its first element and disappears when
 * the view becomes empty. Sub-lists and iterators write through to the view. When another view
 * installs a new collection under the same key, stale sub-lists and iterators throw
 * ConcurrentModificationException, while the view itself picks up the new collection.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import org.junit.Test;

public class NestedWrappedListTest {
    private final MultimapBase multimap = new MultimapBase();
    private final NestedWrappedList view = new NestedWrappedList(multimap, "k", new ArrayList(), null);

    @Test
    public void keyFollowsWhetherTheViewIsEmpty() {
        // The first add puts "k" into the map; removing the last element takes it out again.
        view.add("x");
        assertEquals(Map.of("k", List.of("x")), multimap.backingMap);
        view.remove("x");
        assertTrue(multimap.backingMap.isEmpty());
        ListIterator li = view.listIterator();
        // Adding through a list iterator also re-adds the key.
        li.add("y");
        assertEquals(List.of("y"), multimap.backingMap.get("k"));
        Iterator it = view.iterator();
        it.next();
        // Removing the last element through an iterator drops the key.
        it.remove();
        assertFalse(multimap.backingMap.containsKey("k"));
    }

    @Test
    public void subListsWriteThroughAndDetectASwappedParent() {
        view.addAll(List.of("a", "b"));
        List sub = view.subList(0, 1);
        // A sub-list of an ArrayList-backed view is a RandomAccessWrappedList.
        assertTrue(sub instanceof RandomAccessWrappedList);
        sub.set(0, "z");
        // Set and add through the sub-list land in the view and in the map's list, in the same
        // positions.
        sub.add("m");
        assertEquals(List.of("z", "m", "b"), view);
        assertEquals(List.of("z", "m", "b"), multimap.backingMap.get("k"));
        List subSub = sub.subList(0, 1);
        // Clearing a nested sub-list removes only its range, the leading "z".
        subSub.clear();
        assertEquals(List.of("m", "b"), view);
        view.clear();
        assertFalse(multimap.backingMap.containsKey("k"));
        // This sub-list is taken while the view is empty and the key is absent from the map.
        List emptySub = view.subList(0, 0);
        NestedWrappedList other = new NestedWrappedList(multimap, "k", new ArrayList(), null);
        other.add("q");
        // The second view has installed its own list under "k", so the old sub-list refuses even
        // size, while the original view now shows "q".
        assertThrows(ConcurrentModificationException.class, emptySub::size);
        assertEquals(List.of("q"), view);
    }

    @Test
    public void iteratorsFailOnceTheCollectionIsSwapped() {
        view.add("a");
        Iterator it = view.iterator();
        it.next();
        it.remove();
        NestedWrappedList other = new NestedWrappedList(multimap, "k", new ArrayList(), null);
        other.add("q");
        // The iterator was made before the collection was swapped, so it fails on hasNext. A
        // listIterator created afterwards reads the new list.
        assertThrows(ConcurrentModificationException.class, it::hasNext);
        ListIterator li = view.listIterator(1);
        assertEquals("q", li.previous());
    }
}
