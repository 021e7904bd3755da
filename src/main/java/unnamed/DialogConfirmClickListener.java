/*
 * Click listener that captures a dialog, its text input, the activity and two flags, and forwards
 * them with the clicked view to MainActivity.onCodeDialogConfirm.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.allavik.tesla.MainActivity;

public final class DialogConfirmClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText input;
    public final boolean enforceLength;
    public final boolean enforceFormat;
    public final AlertDialog dialog;

    public DialogConfirmClickListener(AlertDialog alertDialog, EditText editText, MainActivity mainActivity, boolean enforceLength, boolean enforceFormat) {
        this.activity = mainActivity;
        this.input = editText;
        this.enforceLength = enforceLength;
        this.enforceFormat = enforceFormat;
        this.dialog = alertDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Keeps no state of its own, so every click makes the same call. Both flags pass through
        // unchanged, and their meaning is decided by onCodeDialogConfirm.
        MainActivity.onCodeDialogConfirm(this.activity, this.input, this.enforceLength, this.enforceFormat, this.dialog, view);
    }
}
