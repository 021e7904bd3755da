/*
 * Four jobs under one Runnable, each with its own constructor shape. Kind 4 re-checks the licence
 * online after an activation; kind 6 runs a car command and shows its reply as a long toast;
 * kind 7 sends one usage event and ignores every failure; kind 8 hands the intent server's answer
 * to the voice service.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;

import com.allavik.tesla.ActivationActivity;
import com.allavik.tesla.VoiceService;

import org.json.JSONObject;

public final class CallbackTask implements Runnable {
    public final byte kind;
    public final Object first;
    public final Object second;
    public final Object third;

    /** Kind 4: the licence re-check. */
    public CallbackTask(ActivationActivity activity, Handler main, ActivationCallback callback, byte kind) {
        this.kind = kind;
        this.first = activity;
        this.second = main;
        this.third = callback;
    }

    /** Kind 6: a car command with its reply shown. */
    public CallbackTask(Context app, String cmd, Handler main, byte kind) {
        this.kind = kind;
        this.first = app;
        this.second = cmd;
        this.third = main;
    }

    /** Kind 7: a usage event. */
    public CallbackTask(String event, Context app, String detail, byte kind) {
        this.kind = kind;
        this.first = event;
        this.second = app;
        this.third = detail;
    }

    /** Kind 8: the mapped command (null when none) and the text it came from. */
    public CallbackTask(VoiceService service, String cmd, String raw, byte kind) {
        this.kind = kind;
        this.first = service;
        this.second = cmd;
        this.third = raw;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 4: {
                ActivationActivity activity = (ActivationActivity) first;
                JSONObject resp = LicenseUtils.exchange(activity, (Handler) second, (ActivationCallback) third,
                        "check", LicenseUtils.getStoredCode(activity), null, null);
                // An explicit refusal ends the licence; a network failure leaves it as it is.
                if (resp != null && !resp.optBoolean("ok")) {
                    activity.getSharedPreferences("lic", 0).edit().putLong("expiry", 0).apply();
                }
                return;
            }
            case 6: {
                Context app = (Context) first;
                String reply = CarVoiceMessages.executeCommand(app, (String) second);
                ((Handler) third).post(new PostResultTask(app, reply, (byte) 0));
                return;
            }
            case 7: {
                Context app = (Context) second;
                try {
                    LicenseUtils.post("event", new JSONObject().put("event", first).put("detail", third)
                            .put("code", LicenseUtils.getStoredCode(app)).put("device", LicenseUtils.getAndroidId(app)));
                } catch (Throwable ignored) {
                }
                return;
            }
            default:
                VoiceService.handleRecognized((VoiceService) first, (String) second, (String) third);
                return;
        }
    }
}
