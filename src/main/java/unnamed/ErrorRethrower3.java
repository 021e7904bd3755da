/*
 * A singleton ErrorHandler that always throws DigitJoiner.newError(errorResponse). Its static
 * block registers a FieldTag description nested three levels, ending with renumber 3.
 */
package unnamed;

public final class ErrorRethrower3 implements ErrorHandler {
    public static final ErrorRethrower3 INSTANCE = new ErrorRethrower3();

    static {
        DigitJoiner.register(DigitJoiner.describe(FieldTag.class,
                DigitJoiner.renumber(DigitJoiner.describe(FieldTag.class,
                        DigitJoiner.renumber(DigitJoiner.describe(FieldTag.class, new FieldTagImpl(1)), 2)), 3)));
    }

    @Override
    public final void handle(Object errorResponse, Object function) {
        throw DigitJoiner.newError(errorResponse);
    }
}
