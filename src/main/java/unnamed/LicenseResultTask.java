/*
 * A Runnable that passes a license check outcome to an ActivationCallback, using localized strings
 * from the activity. It is meant to be posted so the callback runs on whatever thread executes it.
 */
package unnamed;

import com.allavik.tesla.ActivationActivity;
import com.allavik.tesla.R;

public final class LicenseResultTask implements Runnable {

    /**
     * 0 means success. Every other value is reported as the network-error result.
     */
    public final byte id;
    public final ActivationCallback callback;
    public final ActivationActivity activity;

    public LicenseResultTask(ActivationCallback callback, ActivationActivity activity, byte id) {
        this.id = id;
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (id) {
            case 0:
                callback.onLicenseResult(true, activity.getString(R.string.lic_ok));
                return;
            default:
                // Any id other than 0 reaches here and reports failure.
                callback.onLicenseResult(false, activity.getString(R.string.lic_neterr));
        }
    }

}
