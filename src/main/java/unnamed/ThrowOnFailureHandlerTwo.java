/*
 * Singleton error handler; handle never returns normally, because it throws what Bootstrap.fail
 * returns for the value and ignores extra.
 */
package unnamed;

public final class ThrowOnFailureHandlerTwo implements ErrorHandler {
    public static final ThrowOnFailureHandlerTwo INSTANCE;

    static {
        // Loading the class also hands Bootstrap.use an ErrorResponse binding that wraps constant
        // 1 with argument 2.
        INSTANCE = new ThrowOnFailureHandlerTwo();
        Bootstrap.use(Bootstrap.bind(ErrorResponse.class, Bootstrap.withArgument(Bootstrap.bind(ErrorResponse.class, new ConstantValue(1)), 2)));
    }

    @Override
    public final void handle(Object value, Object extra) {
        throw Bootstrap.fail(value);
    }
}
