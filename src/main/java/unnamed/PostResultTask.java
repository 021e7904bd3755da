/*
 * Hands a result to its target on the main thread: kind 0 shows a car command's reply as a long
 * toast, kind 3 shows the mic test's error and resets its start control, kind 4 gives a Typeface
 * to a FontCallback.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;

import com.allavik.tesla.DasherAccessibilityService;
import com.allavik.tesla.MicTestActivity;

public final class PostResultTask implements Runnable {
    public final byte kind;
    public final Object target;
    public final Object value;

    public PostResultTask(Object target, Object value, byte kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                DasherAccessibilityService.accessShowLongToast((Context) target, (String) value);
                return;
            case 3:
                ((MicTestActivity) target).showError((String) value);
                return;
            case 4:
                ((FontCallback) target).onFontRetrieved((Typeface) value);
                return;
        }
    }
}
