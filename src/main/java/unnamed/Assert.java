/*
 * Checks whose value comes first: notNull refuses null, notEmpty refuses a null or empty string
 * with the given message.
 */
package unnamed;

public final class Assert {

    private Assert() {}

    public static <T> T notNull(T value) {
        if (value == null) {
            throw new NullPointerException("null reference");
        }
        return value;
    }

    public static String notEmpty(String value, Object message) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(String.valueOf(message));
        }
        return value;
    }
}
