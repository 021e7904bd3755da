/*
 * Singleton error handler whose handle never returns normally: it throws whatever Bootstrap.fail
 * builds from the value and ignores extra.
 */
package unnamed;

public final class ThrowOnFailureHandler implements ErrorHandler {
    public static final ThrowOnFailureHandler INSTANCE;

    static {
        // Class initialisation also passes a binding of ErrorResponse, wrapping constant 1 with
        // argument 2, to Bootstrap.use.
        INSTANCE = new ThrowOnFailureHandler();
        Bootstrap.use(Bootstrap.bind(ErrorResponse.class, Bootstrap.withArgument(Bootstrap.bind(ErrorResponse.class, new ConstantValue(1)), 2)));
    }

    @Override
    public final void handle(Object value, Object extra) {
        throw Bootstrap.fail(value);
    }
}
