/*
 * The backend that goes through Play services, with the client's options and shared state.
 */
package unnamed;

import android.content.Context;

public final class ServicesClientBackend {
    public final Context context;
    public final ClientOptions options;
    public final SharedState state;

    public ServicesClientBackend(Context context, ClientOptions options, SharedState state) {
        this.context = context;
        this.options = options;
        this.state = state;
    }
}
