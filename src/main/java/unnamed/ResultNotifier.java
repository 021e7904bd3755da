/*
 * Delivers a font result. Kind 0 hands it to a Dispatcher target; other kinds treat target as a
 * String key and fan the result out to the notifiers waiting under that key in
 * TypefaceCache.pendingRequests.
 */
package unnamed;

import java.util.ArrayList;

public final class ResultNotifier {
    public final byte kind;
    public final Object target;

    public ResultNotifier(Object target, byte kind) {
        this.kind = kind;
        this.target = target;
    }

    public final void onResult(Object result) {
        switch (this.kind) {
            case 0:
                FontResult fontResult = (FontResult) result;
                // A null result is replaced by FontResult(-3), so the dispatcher never receives
                // null.
                if (fontResult == null) {
                    fontResult = new FontResult(-3);
                }
                ((Dispatcher) this.target).deliver(fontResult);
                return;
            default:
                FontResult pendingResult = (FontResult) result;
                ArrayList callbacks;
                // The waiting list is taken and removed under the cache lock, then run outside it,
                // so callbacks never hold the lock. A second result for the same key finds no list
                // and returns.
                synchronized (TypefaceCache.lock) {
                    ArrayBackedMap pending = TypefaceCache.pendingRequests;
                    callbacks = (ArrayList) pending.getOrDefault((String) this.target, null);
                    if (callbacks == null) {
                        return;
                    }
                    pending.remove((String) this.target);
                }
                for (int i = 0; i < callbacks.size(); i++) {
                    ((ResultNotifier) callbacks.get(i)).onResult(pendingResult);
                }
                return;
        }
    }
}
