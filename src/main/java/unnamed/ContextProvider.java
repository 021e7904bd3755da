/*
 * Hands out the Context a client is built with.
 */
package unnamed;

import android.content.Context;

public interface ContextProvider {
    Context getContext();
}
