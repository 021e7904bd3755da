/*
 * Positive button of the "set a passcode first" dialog: opens the security settings.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

import com.allavik.tesla.VoiceService;

public final class SettingsOpener implements DialogInterface.OnClickListener {
    public final byte kind;
    public final Activity activity;

    public SettingsOpener(Activity activity, byte kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        VoiceService.openSecuritySettings(this.activity, dialog, which);
    }
}
