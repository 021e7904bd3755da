/*
 * Checks RegularImmutableList, which exposes only the first size slots of an array. Its subList
 * views reuse the parent's array with start and end offsets instead of copying. All forms refuse
 * writes, and indexes are checked against the view's own size.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.List;
import org.junit.Test;

public class ImmutableListTest {
    private final Object[] array = {"a", "b", "c", "d"};
    /**
     * Size 3 hides "d" although the array holds four elements.
     */
    private final RegularImmutableList list = new RegularImmutableList(3, array);

    @Test
    public void subListsAreOffsetsIntoTheParentArray() {
        ListBase sub = list.subList(1, 3);
        assertEquals(List.of("b", "c"), sub);
        assertSame(array, sub.internalArray());
        assertEquals(1, sub.internalArrayStart());
        assertEquals(3, sub.internalArrayEnd());
        ListBase subSub = sub.subList(1, 2);
        assertEquals(List.of("c"), subSub);
        // Offsets add up: a sub-list starting at 1 inside one that starts at 1 begins at array
        // index 2.
        assertEquals(2, subSub.internalArrayStart());
        Object[] dst = new Object[3];
        // copyInto returns the number of elements it wrote.
        assertEquals(3, list.copyInto(dst));
        assertArrayEquals(new Object[]{"a", "b", "c"}, dst);
    }

    @Test
    public void badIndexesAreRefusedAgainstTheViewsOwnSize() {
        assertEquals("c", list.get(2));
        assertThrows(IndexOutOfBoundsException.class, () -> list.get(3));
        assertThrows(IndexOutOfBoundsException.class, () -> list.get(-1));
        ListBase sub = list.subList(1, 3);
        // Bounds come from the view's size, 2, not from the four-slot array.
        assertThrows(IndexOutOfBoundsException.class, () -> sub.get(2));
        assertThrows(IndexOutOfBoundsException.class, () -> sub.subList(0, 3));
        assertThrows(IndexOutOfBoundsException.class, () -> list.subList(2, 1));
        // An end of 4 is refused because the list's size is 3, even though the array has a fourth
        // slot.
        assertThrows(IndexOutOfBoundsException.class, () -> list.subList(0, 4));
        // An empty range gives the shared EMPTY list, and the full range gives the list itself.
        assertSame(RegularImmutableList.EMPTY, list.subList(1, 1));
        assertSame(list, list.subList(0, 3));
    }

    @Test
    public void listsAreImmutableAndEqualAsLists() {
        assertEquals(List.of("a", "b", "c"), list);
        assertEquals(List.of("a", "b", "c").hashCode(), list.hashCode());
        assertNotEquals(List.of("a", "b", "c", "d"), list);
        assertThrows(UnsupportedOperationException.class, () -> list.set(0, "x"));
        assertThrows(UnsupportedOperationException.class, () -> list.add("x"));
        // Sub-lists are read-only like their parent.
        assertThrows(UnsupportedOperationException.class, () -> list.subList(1, 3).remove(0));
    }
}
