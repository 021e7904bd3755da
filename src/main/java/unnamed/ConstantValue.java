/*
 * An ErrorResponse tag with a fixed number.
 */
package unnamed;

public final class ConstantValue implements ErrorResponse {
    public final int number;

    public ConstantValue(int number) {
        this.number = number;
    }

    @Override
    public int tag() {
        return this.number;
    }
}
