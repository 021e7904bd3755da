/*
 * The entries of a MapSetView's map as a list: entry i is an immutable pair built from slots 2i
 * and 2i+1 of the view's listHolder, an interleaved key/value array.
 */
package unnamed;

import java.util.AbstractMap;

public final class ListIterView extends ListBase {
    public final MapSetView view;

    public ListIterView(MapSetView view) {
        this.view = view;
    }

    @Override
    public Object get(int index) {
        IndexChecks.checkElementIndex(index, size());
        Object[] pairs = (Object[]) view.listHolder;
        return new AbstractMap.SimpleImmutableEntry(pairs[index << 1], pairs[(index << 1) + 1]);
    }

    @Override
    public int size() {
        return view.map.size();
    }
}
