/*
 * Iterator over a NestedWrappedList's collection. Each step first refreshes the list and throws
 * ConcurrentModificationException if its collection is no longer the one iterated; remove drops
 * the key from the multimap once the last value is gone.
 */
package unnamed;

import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

public class WrappedIterator implements Iterator {
    public final NestedWrappedList list;
    public final Collection originalDelegate;
    public final Iterator delegateIterator;

    public WrappedIterator(NestedWrappedList list) {
        this(list, list.delegate instanceof List
                ? ((List) list.delegate).listIterator() : list.delegate.iterator());
    }

    WrappedIterator(NestedWrappedList list, Iterator delegateIterator) {
        this.list = list;
        this.originalDelegate = list.delegate;
        this.delegateIterator = delegateIterator;
    }

    final void validate() {
        list.refreshDelegate();
        if (list.delegate != originalDelegate) {
            throw new ConcurrentModificationException();
        }
    }

    @Override
    public boolean hasNext() {
        validate();
        return delegateIterator.hasNext();
    }

    @Override
    public Object next() {
        validate();
        return delegateIterator.next();
    }

    @Override
    public void remove() {
        delegateIterator.remove();
        list.removeIfEmpty();
    }
}
