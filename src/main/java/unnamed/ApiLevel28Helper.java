/*
 * FontHelper for API 28: the nearest entry through a temporary file.
 */
package unnamed;

public final class ApiLevel28Helper extends FontHelper {
}
