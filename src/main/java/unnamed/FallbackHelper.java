/*
 * FontHelper below API 28: the nearest entry through a temporary file.
 */
package unnamed;

public final class FallbackHelper extends FontHelper {
}
