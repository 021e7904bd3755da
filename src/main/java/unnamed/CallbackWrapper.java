/*
 * Passes typeface results on to its FontCallback, when one is set.
 */
package unnamed;

import android.graphics.Typeface;

/**
 * Holds an optional FontCallback and forwards typeface results to it; kind and flag are set once
 * and never read here.
 */
public final class CallbackWrapper {
    public final byte kind;
    public final boolean flag;
    /**
     * May be null or replaced at any time; each method below reads it at call time, so results
     * arriving while it is null are dropped.
     */
    public FontCallback callback;

    public CallbackWrapper(byte kind, boolean flag) {
        this.kind = kind;
        this.flag = flag;
    }

    public void onTypefaceRetrieved(Typeface typeface) {
        if (callback != null) {
            callback.onFontRetrieved(typeface);
        }
    }

    /**
     * The failure reason is passed on unchanged.
     */
    public void onTypefaceRequestFailed(int reason) {
        if (callback != null) {
            callback.onFontRetrievalFailed(reason);
        }
    }
}
