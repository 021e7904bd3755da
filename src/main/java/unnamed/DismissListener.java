/*
 * Dismiss listener bound to a DialogController; onDismiss has an empty body, so dismissing the
 * dialog runs nothing here.
 */
package unnamed;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final DialogController owner;

    public DismissListener(DialogController owner) {
        this.owner = owner;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
    }
}
