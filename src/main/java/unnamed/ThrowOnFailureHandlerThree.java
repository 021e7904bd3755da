/*
 * Singleton handler: handle ignores extra and always throws the value turned into a throwable by
 * Bootstrap.fail.
 */
package unnamed;

public final class ThrowOnFailureHandlerThree implements ErrorHandler {
    public static final ThrowOnFailureHandlerThree INSTANCE;

    static {
        // Creating the instance also registers, via Bootstrap.use, an ErrorResponse binding over
        // constant 1 with argument 2.
        INSTANCE = new ThrowOnFailureHandlerThree();
        Bootstrap.use(Bootstrap.bind(ErrorResponse.class, Bootstrap.withArgument(Bootstrap.bind(ErrorResponse.class, new ConstantValue(1)), 2)));
    }

    @Override
    public final void handle(Object value, Object extra) {
        throw Bootstrap.fail(value);
    }
}
