/*
 * Argument checks whose message comes first: checkNotNull throws NullPointerException with the
 * message for a null value and returns the value otherwise.
 */
package unnamed;

public final class Preconditions {

    private Preconditions() {}

    public static Object checkNotNull(String message, Object value) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }
}
