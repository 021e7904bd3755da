/*
 * TypeEncoder like ThrowingSerializer: accept always throws DigitJoiner.unsupportedType for its
 * first argument, and INSTANCE is a shared instance.
 */
package unnamed;

public final class ThrowingSerializerDeep implements TypeEncoder {
    public static final ThrowingSerializerDeep INSTANCE = new ThrowingSerializerDeep();

    // Evaluated for its side effects when the class loads.
    static {
        Class<ProtoField> firstClass = ProtoField.class;
        Class<ProtoField> secondClass = ProtoField.class;
        Class<ProtoField> thirdClass = ProtoField.class;
        Class<ProtoField> fourthClass = ProtoField.class;
        Class<ProtoField> fifthClass = ProtoField.class;
        // Read inside out: starting from ProtoFieldSpec(1), the chain alternates annotate with
        // ProtoField.class and withTag, with tags rising from 2 to 6. It ends with one more
        // annotate before finish.
        DigitJoiner.finish(DigitJoiner.annotate(ProtoField.class,
                DigitJoiner.withTag(DigitJoiner.annotate(fifthClass,
                        DigitJoiner.withTag(DigitJoiner.annotate(fourthClass,
                                DigitJoiner.withTag(DigitJoiner.annotate(thirdClass,
                                        DigitJoiner.withTag(DigitJoiner.annotate(secondClass,
                                                DigitJoiner.withTag(DigitJoiner.annotate(firstClass, new ProtoFieldSpec(1)), 2)), 3)), 4)), 5)), 6)));
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        throw DigitJoiner.unsupportedType(obj);
    }
}
