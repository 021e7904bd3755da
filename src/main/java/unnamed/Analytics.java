/*
 * Records each outgoing server request (path and body) in the local log before it is sent. The
 * body is serialised at once, since callers change it right after; nothing here ever throws.
 */
package unnamed;

import android.util.Log;

import org.json.JSONObject;

public final class Analytics {

    private Analytics() {}

    public static void logRequest(String path, JSONObject body) {
        try {
            Log.i("ToTeslaNet", path + " " + body);
        } catch (Throwable ignored) {
        }
    }
}
