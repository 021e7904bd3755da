/*
 * List iterator over a NestedWrappedList, with WrappedIterator's checks; an add that makes the
 * list non-empty puts its collection back into the multimap.
 */
package unnamed;

import java.util.List;
import java.util.ListIterator;

public class WrappedListIterator extends WrappedIterator implements ListIterator {

    /**
     * The list's collection must be a List, or the cast throws ClassCastException.
     */
    public WrappedListIterator(NestedWrappedList list) {
        super(list, ((List) list.delegate).listIterator());
    }

    /**
     * The cursor starts before index, as in List.listIterator(index).
     */
    public WrappedListIterator(NestedWrappedList list, int index) {
        super(list, ((List) list.delegate).listIterator(index));
    }

    /**
     * Every ListIterator call passes through validate, so replacing the list's collection makes it
     * throw ConcurrentModificationException.
     */
    private ListIterator inner() {
        validate();
        return (ListIterator) delegateIterator;
    }

    @Override
    public boolean hasPrevious() {
        return inner().hasPrevious();
    }

    @Override
    public Object previous() {
        return inner().previous();
    }

    @Override
    public int nextIndex() {
        return inner().nextIndex();
    }

    @Override
    public int previousIndex() {
        return inner().previousIndex();
    }

    @Override
    public void set(Object value) {
        inner().set(value);
    }

    @Override
    public void add(Object value) {
        // Emptiness is read before the add because the list is never empty afterwards; only the
        // change from empty to one element updates the parent map.
        boolean wasEmpty = list.isEmpty();
        inner().add(value);
        if (wasEmpty) {
            list.updateParentMap();
        }
    }
}
