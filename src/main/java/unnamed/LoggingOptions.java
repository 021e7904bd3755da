/*
 * Where and from which priority vehicle messages are logged.
 */
package unnamed;

import android.util.Log;

public final class LoggingOptions {
    public String tag = "VehicleLog";
    public boolean enabled = true;
    public int minPriority = Log.INFO;
}
