/*
 * Live Set view over a CollectionViewWrapper: kind 0 gives the entries of a map (as immutable
 * entries), any other kind its keys, or the elements of a set. Removal and clear write through.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * Holds no elements of its own: size, membership and removal all go through the wrapper's col*
 * methods, so the view and the backing storage always agree.
 */
public final class CollectionSetView extends AbstractSet {
    public final CollectionViewWrapper views;
    public final byte kind;

    public CollectionSetView(CollectionViewWrapper views, byte kind) {
        this.views = views;
        this.kind = kind;
    }

    /** Walks the wrapper by index: offset 0 gives keys, 1 values, 2 entries. */
    static final class Walker implements Iterator {
        final CollectionViewWrapper views;
        final int offset;
        /**
         * index is the position of the next element to return.
         */
        int index;
        /**
         * Set by next and cleared by remove, so a second remove without a next in between throws
         * IllegalStateException.
         */
        boolean canRemove;

        Walker(CollectionViewWrapper views, int offset) {
            this.views = views;
            this.offset = offset;
        }

        @Override
        public boolean hasNext() {
            return index < views.colSize();
        }

        @Override
        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            // Offsets 0 and 1 read one column directly. Offset 2 builds a new immutable entry,
            // whose setValue throws UnsupportedOperationException instead of writing through.
            Object result = offset < 2 ? views.colElement(index, offset)
                    : new AbstractMap.SimpleImmutableEntry(views.colElement(index, 0), views.colElement(index, 1));
            index++;
            canRemove = true;
            return result;
        }

        @Override
        public void remove() {
            if (!canRemove) {
                throw new IllegalStateException();
            }
            canRemove = false;
            // Stepping back first removes the element just returned. If later elements move down
            // one slot, the next call then returns the one that followed, with none skipped.
            views.colRemoveAt(--index);
        }
    }

    @Override
    public Iterator iterator() {
        // Entry views walk with offset 2; key and set views walk with offset 0.
        return new Walker(views, kind == 0 ? 2 : 0);
    }

    @Override
    public int size() {
        return views.colSize();
    }

    private int indexOfEntry(Object element) {
        if (kind != 0) {
            return views.colIndexOfKey(element);
        }
        if (!(element instanceof Map.Entry)) {
            return -1;
        }
        Map.Entry entry = (Map.Entry) element;
        int index = views.colIndexOfKey(entry.getKey());
        // An entry matches only when its key is present and the stored value is equal;
        // Objects.equals lets either value be null.
        return index >= 0 && Objects.equals(views.colElement(index, 1), entry.getValue()) ? index : -1;
    }

    @Override
    public boolean contains(Object element) {
        return indexOfEntry(element) >= 0;
    }

    @Override
    public boolean remove(Object element) {
        int index = indexOfEntry(element);
        if (index < 0) {
            return false;
        }
        views.colRemoveAt(index);
        return true;
    }

    @Override
    public void clear() {
        views.clearCollection();
    }

    @Override
    public boolean equals(Object obj) {
        return CollectionViewWrapper.setEquals(this, obj);
    }
}
