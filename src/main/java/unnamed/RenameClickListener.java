/*
 * Positive button of the wake-name dialog: stores the typed name through VoiceService.applyRename.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import com.allavik.tesla.VoiceService;

/**
 * Captures the dialog's text field, its activity and a language flag when built, then on click
 * forwards them, with the dialog and the button pressed, to VoiceService.applyRename, doing no
 * work itself.
 */
public final class RenameClickListener implements DialogInterface.OnClickListener {
    public final byte kind;
    public final EditText input;
    public final Activity activity;
    public final boolean chinese;

    public RenameClickListener(EditText input, Activity activity, boolean chinese, byte kind) {
        this.kind = kind;
        this.input = input;
        this.activity = activity;
        this.chinese = chinese;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is passed through unchanged, so any button wired to this listener reaches
        // applyRename.
        VoiceService.applyRename(this.input, this.activity, this.chinese, dialog, which);
    }
}
