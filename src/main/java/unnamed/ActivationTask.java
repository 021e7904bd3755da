/*
 * Three jobs under one Runnable, told apart by their constructors: a free trial for this device, a
 * move of a licence code to this device, and the accessibility service's automatic car command.
 * The licence jobs report like ActivateTask.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;

import com.allavik.tesla.ActivationActivity;
import com.allavik.tesla.DasherAccessibilityService;

public final class ActivationTask implements Runnable {
    public final String code;
    public final ActivationActivity activity;
    public final String referral;
    public final Handler main;
    public final ActivationCallback callback;
    public final DasherAccessibilityService service;
    public final Context context;

    /** Free trial. */
    public ActivationTask(ActivationActivity activity, String referral, Handler main, ActivationCallback callback) {
        this(null, activity, referral, main, callback, null, null);
    }

    /** Moves the licence code to this device. */
    public ActivationTask(String code, ActivationActivity activity, Handler main, ActivationCallback callback) {
        this(code, activity, null, main, callback, null, null);
    }

    /** The automatic car command (code holds the command key). */
    public ActivationTask(DasherAccessibilityService service, Context context, String cmdKey, Handler main) {
        this(cmdKey, null, null, main, null, service, context);
    }

    private ActivationTask(String code, ActivationActivity activity, String referral, Handler main,
                           ActivationCallback callback, DasherAccessibilityService service, Context context) {
        this.code = code;
        this.activity = activity;
        this.referral = referral;
        this.main = main;
        this.callback = callback;
        this.service = service;
        this.context = context;
    }

    @Override
    public final void run() {
        if (service != null) {
            DasherAccessibilityService.accessRunAutoCommand(service, context, code, main);
            return;
        }
        if (code == null) {
            LicenseUtils.exchange(activity, main, callback, "trial", null, "ref", referral);
        } else {
            LicenseUtils.exchange(activity, main, callback, "transfer", code, "transfer", true);
        }
    }
}
