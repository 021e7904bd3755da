/*
 * A FieldTag with a fixed number.
 */
package unnamed;

public final class FieldTagImpl implements FieldTag {
    public final int number;

    public FieldTagImpl(int number) {
        this.number = number;
    }

    @Override
    public int tag() {
        return this.number;
    }
}
