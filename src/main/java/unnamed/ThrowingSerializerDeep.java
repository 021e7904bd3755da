/*
 * TypeEncoder like ThrowingSerializer: accept always throws DigitJoiner.unsupportedType for its
 * first argument, and INSTANCE is a shared instance.
 */
package unnamed;

public final class ThrowingSerializerDeep implements TypeEncoder {
    public static final ThrowingSerializerDeep INSTANCE = new ThrowingSerializerDeep();

    // Evaluated for its side effects when the class loads.
    static {
        // Read inside out: starting from ProtoFieldSpec(1), the chain alternates annotate with
        // ProtoField.class and withTag, with tags rising from 2 to 6. It ends with one more
        // annotate before finish.
        DigitJoiner.finish(DigitJoiner.annotate(ProtoField.class,
                DigitJoiner.withTag(DigitJoiner.annotate(ProtoField.class,
                        DigitJoiner.withTag(DigitJoiner.annotate(ProtoField.class,
                                DigitJoiner.withTag(DigitJoiner.annotate(ProtoField.class,
                                        DigitJoiner.withTag(DigitJoiner.annotate(ProtoField.class,
                                                DigitJoiner.withTag(DigitJoiner.annotate(ProtoField.class, new ProtoFieldSpec(1)), 2)), 3)), 4)), 5)), 6)));
    }

    @Override
    public final void accept(Object value, Object context) {
        throw DigitJoiner.unsupportedType(value);
    }
}
