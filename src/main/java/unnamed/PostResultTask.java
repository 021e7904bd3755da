/*
 * Hands a value to a target on the thread it is posted to, chosen by kind: 4 gives a Typeface to a
 * FontCallback.
 */
package unnamed;

import android.graphics.Typeface;

public final class PostResultTask implements Runnable {
    public final Object target;
    public final Object value;
    public final byte kind;

    public PostResultTask(Object target, Object value, byte kind) {
        this.target = target;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 4:
                ((FontCallback) target).onFontRetrieved((Typeface) value);
                return;
        }
    }
}
