/*
 * Reports a failed font fetch, with its code, to a CallbackWrapper.
 */
package unnamed;

public final class FetchFailedTask implements Runnable {
    public final CallbackWrapper wrapper;
    public final int reason;

    public FetchFailedTask(CallbackWrapper wrapper, int reason) {
        this.wrapper = wrapper;
        this.reason = reason;
    }

    @Override
    public void run() {
        wrapper.onTypefaceRequestFailed(reason);
    }
}
