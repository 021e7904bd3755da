/*
 * The security alert loop: fetches the car's alerts, then waits ten minutes, for the life of the
 * process. A failed fetch is logged and tried again on the next round.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

public final class AlertThreadTask implements Runnable {
    public final byte kind;
    public final Context context;

    public AlertThreadTask(Context context, byte kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void run() {
        while (true) {
            try {
                CarAlertManager.fetchCarAlerts(this.context);
            } catch (Throwable t) {
                Log.i("ToTeslaAlerts", "fetch failed: " + t);
            }
            try {
                Thread.sleep(10 * 60 * 1000L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
