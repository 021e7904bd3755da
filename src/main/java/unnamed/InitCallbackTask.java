/*
 * Tells each callback how loading ended: onInitialized for state 1, otherwise onFailed.
 */
package unnamed;

import java.util.List;

/**
 * Delivers one finished load's outcome to a list of EmojiInitCallback objects in list order; a
 * callback that throws stops those after it.
 */
public final class InitCallbackTask implements Runnable {
    public final List<? extends EmojiInitCallback> callbacks;
    public final int loadState;
    public final Throwable error;

    public InitCallbackTask(List<? extends EmojiInitCallback> callbacks, int loadState, Throwable error) {
        this.callbacks = callbacks;
        this.loadState = loadState;
        this.error = error;
    }

    @Override
    public void run() {
        for (EmojiInitCallback callback : callbacks) {
            // Every state but 1 counts as failure; error is passed as stored, even when null.
            if (loadState == 1) {
                callback.onInitialized();
            } else {
                callback.onFailed(error);
            }
        }
    }
}
