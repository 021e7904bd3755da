/*
 * Live List view of the collection stored under one key in a MultimapBase's backingMap. Before
 * reading or writing, refreshDelegate either re-fetches the key's current collection or, for a
 * sublist, throws if the ancestor's collection was swapped. Writes that make an empty collection
 * non-empty put it into the map via updateParentMap. Removals that leave it empty drop the key via
 * removeIfEmpty. Sublists always route both of these to their top-level list.
 */
package unnamed;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

/** List decorator that stays in sync with the multimap values for a key. */
public class NestedWrappedList extends AbstractCollection implements List {
  public final MultimapBase root;
  /**
   * Same multimap as root; map updates and lookups go through this reference.
   */
  public final MultimapBase rootRef;
  public final Object key;
  public Collection delegate;
  public final NestedWrappedList parent;
  /**
   * The ancestor's delegate at construction; refreshDelegate compares against it to detect a
   * replacement.
   */
  public final Collection parentDelegate;

  public NestedWrappedList(MultimapBase multimap, Object key, List delegate,
      NestedWrappedList parent) {
    this.root = multimap;
    this.rootRef = multimap;
    this.key = key;
    this.delegate = delegate;
    this.parent = parent;
    this.parentDelegate = parent == null ? null : parent.delegate;
  }

  /**
   * For a sublist this registers the top-level list's full collection, not the sublist's range.
   */
  public final void updateParentMap() {
    if (parent != null) {
      parent.updateParentMap();
    } else {
      rootRef.backingMap.put(key, delegate);
    }
  }

  /**
   * The top-level list swaps in the map's collection only when its own is empty, for example after
   * it was emptied and another view re-added values for the key. If the map has nothing for the
   * key, the empty delegate stays.
   */
  public final void refreshDelegate() {
    if (parent != null) {
      parent.refreshDelegate();
      if (parent.delegate != parentDelegate) {
        throw new ConcurrentModificationException();
      }
    } else if (delegate.isEmpty()) {
      Collection newDelegate = (Collection) rootRef.backingMap.get(key);
      if (newDelegate != null) {
        this.delegate = newDelegate;
      }
    }
  }

  public final void removeIfEmpty() {
    if (parent != null) {
      parent.removeIfEmpty();
    } else if (delegate.isEmpty()) {
      rootRef.backingMap.remove(key);
    }
  }

  @Override
  public final boolean add(Object value) {
    refreshDelegate();
    // Checked before adding so the first element re-registers the key: adding "x" to an empty view
    // puts key → [x] into the map.
    boolean wasEmpty = delegate.isEmpty();
    boolean changed = delegate.add(value);
    if (changed) {
      if (wasEmpty) {
        updateParentMap();
        return true;
      }
      return changed;
    }
    return changed;
  }

  @Override
  public final void add(int index, Object element) {
    refreshDelegate();
    boolean wasEmpty = delegate.isEmpty();
    ((List) delegate).add(index, element);
    if (wasEmpty) {
      updateParentMap();
    }
  }

  @Override
  public final boolean addAll(Collection elements) {
    if (elements.isEmpty()) {
      return false;
    }
    // size() also refreshes the delegate; only a change from size 0 needs the map update.
    int oldSize = size();
    boolean changed = delegate.addAll(elements);
    if (changed) {
      delegate.size();
      if (oldSize != 0) {
        return changed;
      }
      updateParentMap();
      return true;
    }
    return changed;
  }

  @Override
  public final boolean addAll(int index, Collection elements) {
    if (elements.isEmpty()) {
      return false;
    }
    int oldSize = size();
    boolean changed = ((List) delegate).addAll(index, elements);
    if (changed) {
      delegate.size();
      if (oldSize != 0) {
        return changed;
      }
      updateParentMap();
      return true;
    }
    return changed;
  }

  @Override
  public final void clear() {
    // size() refreshes the delegate first; an already-empty view returns without touching the map.
    if (size() == 0) {
      return;
    }
    delegate.clear();
    removeIfEmpty();
  }

  @Override
  public final boolean contains(Object o) {
    refreshDelegate();
    return delegate.contains(o);
  }

  @Override
  public final boolean containsAll(Collection c) {
    refreshDelegate();
    return delegate.containsAll(c);
  }

  @Override
  public final boolean equals(Object obj) {
    // Identity is checked before refreshing, so a view always equals itself even if its ancestor
    // was replaced.
    if (obj == this) {
      return true;
    }
    refreshDelegate();
    return delegate.equals(obj);
  }

  @Override
  public final Object get(int index) {
    refreshDelegate();
    return ((List) delegate).get(index);
  }

  @Override
  public final int hashCode() {
    refreshDelegate();
    return delegate.hashCode();
  }

  @Override
  public final int indexOf(Object o) {
    refreshDelegate();
    return ((List) delegate).indexOf(o);
  }

  @Override
  public final Iterator iterator() {
    refreshDelegate();
    return new WrappedIterator(this);
  }

  @Override
  public final int lastIndexOf(Object o) {
    refreshDelegate();
    return ((List) delegate).lastIndexOf(o);
  }

  @Override
  public final ListIterator listIterator() {
    refreshDelegate();
    return new WrappedListIterator(this);
  }

  @Override
  public final ListIterator listIterator(int index) {
    refreshDelegate();
    return new WrappedListIterator(this, index);
  }

  @Override
  public final Object remove(int index) {
    // removeIfEmpty runs after every index removal, dropping the key when this was the last
    // element.
    refreshDelegate();
    Object result = ((List) delegate).remove(index);
    removeIfEmpty();
    return result;
  }

  @Override
  public final boolean remove(Object o) {
    refreshDelegate();
    boolean changed = delegate.remove(o);
    if (changed) {
      removeIfEmpty();
      return true;
    }
    return changed;
  }

  @Override
  public final boolean removeAll(Collection c) {
    if (c.isEmpty()) {
      return false;
    }
    // Called for its refreshDelegate side effect; the count itself is not used.
    size();
    boolean changed = delegate.removeAll(c);
    if (changed) {
      delegate.size();
      removeIfEmpty();
      return true;
    }
    return changed;
  }

  @Override
  public final boolean retainAll(Collection c) {
    // Throws NullPointerException for a null collection before anything changes.
    c.getClass();
    size();
    boolean changed = delegate.retainAll(c);
    if (changed) {
      delegate.size();
      removeIfEmpty();
      return true;
    }
    return changed;
  }

  @Override
  public final Object set(int index, Object element) {
    refreshDelegate();
    // Replacement keeps the size, so the map needs no update.
    return ((List) delegate).set(index, element);
  }

  @Override
  public final int size() {
    refreshDelegate();
    return delegate.size();
  }

  @Override
  public final List subList(int fromIndex, int toIndex) {
    refreshDelegate();
    List subDelegate = ((List) delegate).subList(fromIndex, toIndex);
    // Sublists of sublists attach to the top-level list, so every sublist created here has the
    // top-level list as its parent.
    NestedWrappedList ancestor = this.parent;
    if (ancestor == null) {
      ancestor = this;
    }
    // RandomAccess sub-ranges get the RandomAccessWrappedList variant.
    if (subDelegate instanceof RandomAccess) {
      return new RandomAccessWrappedList(root, key, subDelegate, ancestor);
    }
    return new NestedWrappedList(root, key, subDelegate, ancestor);
  }

  @Override
  public final String toString() {
    refreshDelegate();
    return delegate.toString();
  }
}
