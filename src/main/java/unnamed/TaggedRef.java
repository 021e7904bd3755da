/*
 * Pairs a RequestHandle with an int index, passing the handle to Assert.notNull before storing it.
 */
package unnamed;

public final class TaggedRef {
    public final int index;
    public final RequestHandle key;

    public TaggedRef(RequestHandle requestHandle, int index) {
        Assert.notNull(requestHandle);
        this.key = requestHandle;
        this.index = index;
    }
}
