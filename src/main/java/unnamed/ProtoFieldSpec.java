/*
 * A ProtoField tag with a fixed number.
 */
package unnamed;

public final class ProtoFieldSpec implements ProtoField {
    public final int number;

    public ProtoFieldSpec(int number) {
        this.number = number;
    }

    @Override
    public int tag() {
        return this.number;
    }
}
