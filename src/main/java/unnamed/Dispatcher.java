/*
 * A pair of values. For kind 1, first is a CallbackWrapper and second the Handler that deliver
 * posts a FontResult to: the typeface on success, else the failure code.
 */
package unnamed;

import android.os.Handler;

public final class Dispatcher {
    public final Object first;
    public final Object second;
    public final byte kind;

    public Dispatcher(Object first, Object second, byte kind) {
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    public void deliver(FontResult result) {
        CallbackWrapper wrapper = (CallbackWrapper) first;
        if (result.result == 0) {
            ((Handler) second).post(new TypefaceReadyTask(wrapper, result.typeface, (byte) 0));
        } else {
            ((Handler) second).post(new FetchFailedTask(wrapper, result.result));
        }
    }
}
