/*
 * Receives the outcome of a font load: the typeface, or a failure code (-1 provider not found, -2
 * wrong certificates, -3 load error or timeout, 1 font not found, other codes from the provider).
 */
package unnamed;

import android.graphics.Typeface;

public abstract class FontCallback {
    public abstract void onFontRetrieved(Typeface typeface);

    public abstract void onFontRetrievalFailed(int reason);

    public final void onFailed() {
        onFontRetrievalFailed(-3);
    }
}
