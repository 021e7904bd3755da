/*
 * Logs a warning.
 */
package unnamed;

import android.util.Log;

public final class Warnings {
    public static void warn(String message) {
        // Writes at warning priority under the fixed tag "Warnings".
        Log.w("Warnings", message);
    }
}
