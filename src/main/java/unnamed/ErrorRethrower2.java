/*
 * A singleton ErrorHandler that always throws DigitJoiner.newError(errorResponse). Its static
 * block registers a FieldTag description nested two levels, ending with renumber 2.
 */
package unnamed;

public final class ErrorRethrower2 implements ErrorHandler {
    public static final ErrorRethrower2 INSTANCE = new ErrorRethrower2();

    static {
        DigitJoiner.register(DigitJoiner.describe(FieldTag.class,
                DigitJoiner.renumber(DigitJoiner.describe(FieldTag.class, new FieldTagImpl(1)), 2)));
    }

    @Override
    public final void handle(Object errorResponse, Object function) {
        throw DigitJoiner.newError(errorResponse);
    }
}
