/*
 * The backend for devices whose Play services is too old or missing: it works from the Context
 * alone.
 */
package unnamed;

import android.content.Context;

public final class LegacyClientBackend {
    public final Context context;

    public LegacyClientBackend(Context context) {
        this.context = context;
    }
}
