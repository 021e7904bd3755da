/*
 * Touch handling of the overlay button: a drag moves the button and its label together, a tap
 * sends the address on screen, and a press held for the long-press timeout sends the return trip.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.TextView;

import com.allavik.tesla.DasherAccessibilityService;

public final class FabTouchListener implements View.OnTouchListener {
    public final DasherAccessibilityService service;
    /**
     * Raw screen point at ACTION_DOWN and the button's window position at that moment; every move
     * is measured from both.
     */
    private float downX;
    private float downY;
    private int startX;
    private int startY;
    /**
     * Set once a move passes the slop or the long press fires; either one stops ACTION_UP from
     * sending the address.
     */
    private boolean dragging;
    private boolean longPressed;
    private final Runnable longPress;

    public FabTouchListener(DasherAccessibilityService service) {
        this.service = service;
        // Posted on each down and run after the long-press timeout, unless a drag, lift or cancel
        // removes it first.
        this.longPress = () -> {
            longPressed = true;
            service.sendReturn();
        };
    }

    @Override
    public final boolean onTouch(View v, MotionEvent e) {
        DasherAccessibilityService s = this.service;
        WindowManager.LayoutParams lpFab = DasherAccessibilityService.accessLpFab(s);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = e.getRawX();
                downY = e.getRawY();
                startX = lpFab.x;
                startY = lpFab.y;
                dragging = false;
                longPressed = false;
                v.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = e.getRawX() - downX;
                float dy = e.getRawY() - downY;
                // Movement under 8 dp from the down point counts as jitter, so a slightly shaky
                // tap stays a tap; once dragging has begun, every move follows the finger.
                if (!dragging && Math.hypot(dx, dy) < DasherAccessibilityService.accessDp(s, 8)) return true;
                dragging = true;
                // Removing the pending long press here means a drag never ends in sending the
                // return trip.
                v.removeCallbacks(longPress);
                lpFab.x = startX + (int) dx;
                lpFab.y = startY + (int) dy;
                WindowManager wm = DasherAccessibilityService.accessWm(s);
                wm.updateViewLayout(DasherAccessibilityService.accessFab(s), lpFab);
                WindowManager.LayoutParams lpLabel = DasherAccessibilityService.accessLpLabel(s);
                // The label is kept 60 dp right of and 6 dp below the button's corner; when there
                // is no label view, only the button moves.
                lpLabel.x = lpFab.x + DasherAccessibilityService.accessDp(s, 60);
                lpLabel.y = lpFab.y + DasherAccessibilityService.accessDp(s, 6);
                TextView label = DasherAccessibilityService.accessAddrView(s);
                if (label != null) wm.updateViewLayout(label, lpLabel);
                return true;
            }
            case MotionEvent.ACTION_UP:
                v.removeCallbacks(longPress);
                // A tap sends only when neither a drag nor the long press happened, so a lift
                // after a long press does not also send the address.
                if (!dragging && !longPressed) s.readAndSend();
                return true;
            // A cancel drops the pending long press and sends nothing.
            case MotionEvent.ACTION_CANCEL:
                v.removeCallbacks(longPress);
                return true;
            default:
                return true;
        }
    }
}
