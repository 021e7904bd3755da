/*
 * The error handlers' names for DigitJoiner's description helpers: bind is describe, withArgument
 * renumber, use register and fail newError.
 */
package unnamed;

public final class Bootstrap {

    private Bootstrap() {}

    public static Object bind(Class<?> type, Object tag) {
        return DigitJoiner.describe(type, tag);
    }

    public static Object withArgument(Object description, int number) {
        return DigitJoiner.renumber(description, number);
    }

    public static void use(Object description) {
        DigitJoiner.register(description);
    }

    public static RuntimeException fail(Object value) {
        return DigitJoiner.newError(value);
    }
}
