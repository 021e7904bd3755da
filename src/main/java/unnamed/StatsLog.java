/*
 * Notes in the log that timing statistics were reported.
 */
package unnamed;

import android.util.Log;

public final class StatsLog {
    public static void report() {
        Log.i("StatsLog", "timing report");
    }
}
