/*
 * Waits for the EmojiManager to finish loading on behalf of one HostView, held weakly, and then
 * reprocesses that view's text. A failed load changes nothing.
 */
package unnamed;

import java.lang.ref.WeakReference;

public class EmojiInitCallback {
    public final WeakReference<HostView> viewRef;

    public EmojiInitCallback(HostView view) {
        this.viewRef = new WeakReference<>(view);
    }

    public void onInitialized() {
        EmojiTextWatcher.reprocessEditText(viewRef.get(), 1);
    }

    public void onFailed(Throwable error) {
    }
}
