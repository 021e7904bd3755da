/*
 * Singleton handler whose handle always throws Bootstrap.fail(value) and ignores extra.
 */
package unnamed;

public final class NestedThrowOnFailureHandler implements ErrorHandler {
    public static final NestedThrowOnFailureHandler INSTANCE;

    static {
        INSTANCE = new NestedThrowOnFailureHandler();
        // During class initialisation, Bootstrap.use gets ErrorResponse bindings nested four deep
        // over constant 1, adding arguments 2, 3, 4 and 5 from the inside out.
        Bootstrap.use(Bootstrap.bind(ErrorResponse.class, Bootstrap.withArgument(Bootstrap.bind(ErrorResponse.class, Bootstrap.withArgument(Bootstrap.bind(ErrorResponse.class, Bootstrap.withArgument(Bootstrap.bind(ErrorResponse.class, Bootstrap.withArgument(Bootstrap.bind(ErrorResponse.class, new ConstantValue(1)), 2)), 3)), 4)), 5)));
    }

    @Override
    public final void handle(Object value, Object extra) {
        throw Bootstrap.fail(value);
    }
}
