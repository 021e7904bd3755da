/*
 * TypeEncoder whose accept always throws the exception that DigitJoiner.unsupportedType builds for
 * the first argument; INSTANCE is a shared instance.
 */
package unnamed;

public final class ThrowingSerializer implements TypeEncoder {
    public static final ThrowingSerializer INSTANCE = new ThrowingSerializer();

    // Evaluated for its side effects when the class loads.
    static {
        // Read inside out: ProtoFieldSpec(1) is annotated, tagged 2, annotated, tagged 3,
        // annotated again, then passed to finish.
        DigitJoiner.finish(DigitJoiner.annotate(ProtoField.class,
                DigitJoiner.withTag(DigitJoiner.annotate(ProtoField.class,
                        DigitJoiner.withTag(DigitJoiner.annotate(ProtoField.class, new ProtoFieldSpec(1)), 2)), 3)));
    }

    @Override
    public final void accept(Object value, Object context) {
        throw DigitJoiner.unsupportedType(value);
    }
}
