/*
 * The keys (offset 0) or values (offset 1) of size pairs stored interleaved in one array.
 */
package unnamed;

public final class KeyList extends ListBase {
    public final transient Object[] alternating;
    public final transient int offset;
    public final transient int size;

    public KeyList(Object[] alternating, int offset, int size) {
        this.alternating = alternating;
        this.offset = offset;
        this.size = size;
    }

    @Override
    public Object get(int index) {
        IndexChecks.checkElementIndex(index, size);
        return alternating[(index << 1) + offset];
    }

    @Override
    public int size() {
        return size;
    }
}
