/*
 * Platform Fragment that holds named LifecycleCallback objects and walks them on each lifecycle
 * event after calling super. Each walk touches every callback with getClass(), which throws
 * NullPointerException for a null value. On save, it stores an empty Bundle under each key. On
 * create, it reads each key's Bundle from the restored state when one is given.
 */
package unnamed;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.internal.LifecycleCallback;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class LifecycleCallbackFragment extends Fragment implements CallbackHost {
    /**
     * Maps String keys to LifecycleCallback values in a synchronized ArrayBackedMap created with
     * argument 0; the keys double as Bundle keys in the saved state.
     */
    public final Map callbacks = Collections.synchronizedMap(new ArrayBackedMap(0));

    static {
        new WeakHashMap<>();
    }

    @Override
    public final void dump(String prefix, FileDescriptor fileDescriptor, PrintWriter printWriter, String[] args) {
        super.dump(prefix, fileDescriptor, printWriter, args);
        for (LifecycleCallback lifecycleCallback : (Collection<LifecycleCallback>) this.callbacks.values()) {
            lifecycleCallback.getClass();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        for (LifecycleCallback lifecycleCallback : (Collection<LifecycleCallback>) this.callbacks.values()) {
            lifecycleCallback.getClass();
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        for (Map.Entry entry : (Set<Map.Entry>) this.callbacks.entrySet()) {
            LifecycleCallback lifecycleCallback = (LifecycleCallback) entry.getValue();
            // A first creation passes a null bundle, so the per-key lookups are skipped.
            if (bundle != null) {
                bundle.getBundle((String) entry.getKey());
            }
            lifecycleCallback.getClass();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        for (LifecycleCallback lifecycleCallback : (Collection<LifecycleCallback>) this.callbacks.values()) {
            lifecycleCallback.getClass();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        for (LifecycleCallback lifecycleCallback : (Collection<LifecycleCallback>) this.callbacks.values()) {
            lifecycleCallback.getClass();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Each callback's entry in the outgoing bundle is a fresh, empty Bundle.
        if (bundle != null) {
            for (Map.Entry entry : (Set<Map.Entry>) this.callbacks.entrySet()) {
                Bundle callbackBundle = new Bundle();
                ((LifecycleCallback) entry.getValue()).getClass();
                // A non-String key fails here with ClassCastException.
                bundle.putBundle((String) entry.getKey(), callbackBundle);
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        for (LifecycleCallback lifecycleCallback : (Collection<LifecycleCallback>) this.callbacks.values()) {
            lifecycleCallback.getClass();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        for (LifecycleCallback lifecycleCallback : (Collection<LifecycleCallback>) this.callbacks.values()) {
            lifecycleCallback.getClass();
        }
    }
}
