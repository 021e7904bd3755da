/*
 * Builds a ClientWrapper from ClientOptions. It finds the shared state for the options' key and
 * reads the installed Google Play services version code from PackageManager. It then picks the
 * backend that the wrapper and the shared state will use.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ClientFactory extends ObjectFactory {
    public final ContextProvider context;

    public ClientFactory(ContextProvider context) {
        this.context = context;
    }

    @Override
    public final Object create(Object rawOptions) {
        ClientOptions options = (ClientOptions) rawOptions;
        SharedState sharedState = SharedStates.forKey(options.getKey());
        boolean ready = ClientWrapper.ready;
        Context context = this.context.getContext();
        AvailabilityChecker.INSTANCE.getClass();
        AtomicBoolean checked = AvailabilityState.checked;
        // Stays 0 when Play services is not installed, which is below the threshold and so selects
        // LegacyClientBackend unless the options prefer the new client.
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("GooglePlayServicesUtil", "Google Play services is missing.");
        }
        // Older Play services versions use the legacy backend unless the options ask otherwise.
        return new ClientWrapper(sharedState, (versionCode < 204700000 && !options.prefersNewClient()) ? new LegacyClientBackend(context) : new ServicesClientBackend(context, options, sharedState), options);
    }
}
