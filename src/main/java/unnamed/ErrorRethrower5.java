/*
 * A singleton ErrorHandler whose handle always throws the error DigitJoiner.newError builds from
 * the response, ignoring the function argument. Its static block registers a FieldTag description
 * with DigitJoiner, built by nesting describe and renumber five levels deep. The nesting starts at
 * FieldTagImpl(1) and ends with renumber 5.
 */
package unnamed;

public final class ErrorRethrower5 implements ErrorHandler {
    public static final ErrorRethrower5 INSTANCE = new ErrorRethrower5();

    static {
        DigitJoiner.register(DigitJoiner.describe(FieldTag.class,
                DigitJoiner.renumber(DigitJoiner.describe(FieldTag.class,
                        DigitJoiner.renumber(DigitJoiner.describe(FieldTag.class,
                                DigitJoiner.renumber(DigitJoiner.describe(FieldTag.class,
                                        DigitJoiner.renumber(DigitJoiner.describe(FieldTag.class, new FieldTagImpl(1)), 2)), 3)), 4)), 5)));
    }

    @Override
    public final void handle(Object errorResponse, Object function) {
        // handle never returns normally. Every call ends in this throw.
        throw DigitJoiner.newError(errorResponse);
    }
}
