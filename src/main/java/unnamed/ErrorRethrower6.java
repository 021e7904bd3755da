/*
 * A singleton ErrorHandler whose handle always throws DigitJoiner.newError(errorResponse) and
 * ignores the function argument. Its static block registers a FieldTag description with
 * DigitJoiner, nesting describe and renumber six levels deep. The nesting starts at
 * FieldTagImpl(1) and ends with renumber 6.
 */
package unnamed;

public final class ErrorRethrower6 implements ErrorHandler {
    public static final ErrorRethrower6 INSTANCE = new ErrorRethrower6();

    static {
        DigitJoiner.register(DigitJoiner.describe(FieldTag.class,
                DigitJoiner.renumber(DigitJoiner.describe(FieldTag.class,
                        DigitJoiner.renumber(DigitJoiner.describe(FieldTag.class,
                                DigitJoiner.renumber(DigitJoiner.describe(FieldTag.class,
                                        DigitJoiner.renumber(DigitJoiner.describe(FieldTag.class,
                                                DigitJoiner.renumber(DigitJoiner.describe(FieldTag.class, new FieldTagImpl(1)), 2)), 3)), 4)), 5)), 6)));
    }

    @Override
    public final void handle(Object errorResponse, Object function) {
        // handle never returns normally.
        throw DigitJoiner.newError(errorResponse);
    }
}
