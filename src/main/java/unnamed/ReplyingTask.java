/*
 * Runs callable on a worker thread and posts its result, or null if it threw, to callback through
 * handler.
 */
package unnamed;

import android.os.Handler;

import java.util.concurrent.Callable;

public final class ReplyingTask implements Runnable {
    public Callable callable;
    public ResultNotifier callback;
    public Handler handler;

    @Override
    public void run() {
        Object value;
        try {
            value = callable.call();
        } catch (Exception e) {
            value = null;
        }
        Object result = value;
        ResultNotifier notifier = callback;
        handler.post(() -> notifier.onResult(result));
    }
}
