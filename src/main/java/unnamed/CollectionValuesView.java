/*
 * Live view of a map's values through a CollectionViewWrapper; removal and clear write through.
 */
package unnamed;

import java.util.AbstractCollection;
import java.util.Iterator;

public final class CollectionValuesView extends AbstractCollection {
    public final CollectionViewWrapper views;

    public CollectionValuesView(CollectionViewWrapper views) {
        this.views = views;
    }

    @Override
    public Iterator iterator() {
        // Offset 1 makes the shared Walker return the value column one index at a time.
        return new CollectionSetView.Walker(views, 1);
    }

    @Override
    public int size() {
        return views.colSize();
    }

    @Override
    public boolean contains(Object value) {
        return views.colIndexOfValue(value) >= 0;
    }

    @Override
    public boolean remove(Object value) {
        // Equal values may appear at several indexes; only the one index returned here is removed,
        // so one occurrence goes per call.
        int index = views.colIndexOfValue(value);
        if (index < 0) {
            return false;
        }
        views.colRemoveAt(index);
        return true;
    }

    @Override
    public void clear() {
        // Clearing the values clears the whole backing collection through the wrapper.
        views.clearCollection();
    }
}
