/*
 * View of size elements of a parent ListBase, starting offset positions into it. Reads and further
 * sublists are shifted by offset and checked against size, and the backing array is the parent's,
 * with this view's range computed from the parent's start.
 */
package unnamed;

/** A range view of another ListBase. */
public final class ImmutableSubList extends ListBase {
  public final ListBase parentList;
  public final transient int offset;
  public final transient int size;

  public ImmutableSubList(ListBase parentList, int offset, int size) {
    this.parentList = parentList;
    this.offset = offset;
    this.size = size;
  }

  @Override
  public final int size() {
    return size;
  }

  @Override
  public final int internalArrayStart() {
    return parentList.internalArrayStart() + offset;
  }

  @Override
  public final int internalArrayEnd() {
    return parentList.internalArrayStart() + offset + size;
  }

  @Override
  public final ListBase subList(int fromIndex, int toIndex) {
    IndexChecks.checkPositionIndexes(fromIndex, toIndex, size);
    // Bounds are mapped to the parent's indices: with offset 2, subList(1, 3) asks the parent for
    // (3, 5).
    return parentList.subList(fromIndex + offset, toIndex + offset);
  }

  @Override
  public final Object get(int index) {
    IndexChecks.checkElementIndex(index, size);
    return parentList.get(index + offset);
  }

  @Override
  public final Object[] internalArray() {
    return parentList.internalArray();
  }
}
