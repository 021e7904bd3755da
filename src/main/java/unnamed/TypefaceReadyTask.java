/*
 * Reports a retrieved typeface to a CallbackWrapper.
 */
package unnamed;

import android.graphics.Typeface;

public final class TypefaceReadyTask implements Runnable {
    public final CallbackWrapper wrapper;
    public final Typeface typeface;
    public final byte kind;

    public TypefaceReadyTask(CallbackWrapper wrapper, Typeface typeface, byte kind) {
        this.wrapper = wrapper;
        this.typeface = typeface;
        this.kind = kind;
    }

    @Override
    public void run() {
        // The callback runs on whatever thread runs this task; the handler or executor it is
        // posted to chooses that thread.
        wrapper.onTypefaceRetrieved(typeface);
    }
}
