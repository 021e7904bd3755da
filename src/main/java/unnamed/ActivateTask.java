/*
 * Sends a licence code to the licence server off the main thread. An accepting reply stores the
 * licence and reports success; a refusal reports its reason; a network failure reports the
 * network error. Results go to the callback through the main-thread handler.
 */
package unnamed;

import android.os.Handler;

import com.allavik.tesla.ActivationActivity;

public final class ActivateTask implements Runnable {
    public final String code;
    public final ActivationActivity activity;
    public final String referral;
    public final Handler main;
    public final ActivationCallback callback;

    public ActivateTask(String code, ActivationActivity activity, String referral, Handler main, ActivationCallback callback) {
        this.code = code;
        this.activity = activity;
        this.referral = referral;
        this.main = main;
        this.callback = callback;
    }

    @Override
    public final void run() {
        LicenseUtils.exchange(activity, main, callback, "activate", code, "ref", referral);
    }
}
