/*
 * Immutable list over the first length slots of an Object array, with EMPTY as a shared
 * zero-length instance.
 */
package unnamed;

/** An immutable list backed by a simple {@code Object[]}. */
public final class RegularImmutableList extends ListBase {
  public static final RegularImmutableList EMPTY =
      new RegularImmutableList(0, new Object[0]);

  public final transient Object[] elements;
  public final transient int length;

  public RegularImmutableList(int length, Object[] elements) {
    this.elements = elements;
    this.length = length;
  }

  @Override
  public final Object get(int index) {
    // Bounds come from length, not the array size, so slots past length are never read.
    IndexChecks.checkElementIndex(index, length);
    Object result = elements[index];
    // Throws NullPointerException if the stored element is null.
    result.getClass();
    return result;
  }

  @Override
  public final int size() {
    return length;
  }

  @Override
  public final int copyInto(Object[] dst) {
    // dst must hold at least length slots; they are filled from index 0.
    System.arraycopy(elements, 0, dst, 0, length);
    return length;
  }

  @Override
  public final int internalArrayStart() {
    return 0;
  }

  @Override
  public final int internalArrayEnd() {
    return length;
  }

  @Override
  public final Object[] internalArray() {
    return elements;
  }
}
