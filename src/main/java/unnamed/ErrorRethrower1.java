/*
 * A singleton ErrorHandler that always throws DigitJoiner.newError(errorResponse). Its static
 * block registers a single FieldTagImpl(1) description of FieldTag.
 */
package unnamed;

public final class ErrorRethrower1 implements ErrorHandler {
    public static final ErrorRethrower1 INSTANCE = new ErrorRethrower1();

    static {
        DigitJoiner.register(DigitJoiner.describe(FieldTag.class, new FieldTagImpl(1)));
    }

    @Override
    public final void handle(Object errorResponse, Object function) {
        throw DigitJoiner.newError(errorResponse);
    }
}
