/*
 * Runs dashboard commands in two steps. Kind 0 checks the command text for a blocked reason and
 * runs the command only when none is returned. It then posts a kind 1 task carrying the resulting
 * message to the activity's main handler. Kind 1 reports that message to the page through done()
 * and refreshes the dashboard.
 */
package unnamed;

import com.allavik.tesla.DashboardActivity;

import org.json.JSONObject;

public final class DashboardTask implements Runnable {
    public final byte kind;
    public final DashboardBridge host;
    public final String payload;

    public DashboardTask(DashboardBridge host, String payload, byte kind) {
        this.kind = kind;
        this.host = host;
        this.payload = payload;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (kind) {
            case 0:
                DashboardActivity activity = host.activity;
                String blockedReason = CarVoiceMessages.getBlockedReason(activity, payload);
                if (blockedReason == null) {
                    blockedReason = CarVoiceMessages.executeCommand(activity, payload);
                }
                DashboardActivity.getMainHandler(activity).post(new DashboardTask(host, blockedReason, (byte) 1));
                return;
            default:
                // JSONObject.quote escapes the text and wraps it in quotes, so any message forms
                // one JavaScript string argument.
                DashboardActivity.runJs(host.activity, "done(" + JSONObject.quote(payload) + ")");
                DashboardActivity.callRefresh(host.activity, false);
                return;
        }
    }
}
