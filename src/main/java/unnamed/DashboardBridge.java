/*
 * The dashboard page's JavaScript interface: each button runs its command off the main thread,
 * since a car session can take many seconds.
 */
package unnamed;

import android.webkit.JavascriptInterface;

import com.allavik.tesla.DashboardActivity;

public final class DashboardBridge {
    public final DashboardActivity activity;

    public DashboardBridge(DashboardActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void run(String cmdKey) {
        new Thread(new DashboardTask(this, cmdKey, (byte) 0)).start();
    }
}
