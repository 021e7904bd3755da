/*
 * Fans each VehicleMessage out to every listener in a list that starts with one ChannelListener
 * built from the options.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;

public final class MultiListener implements MessageListener {
    public final ArrayList<MessageListener> listeners = new ArrayList<>();

    public MultiListener(Context context, LoggingOptions options) {
        // options.getClass() throws NullPointerException on null options before any listener is
        // built.
        options.getClass();
        listeners.add(new ChannelListener(context, options));
    }

    @Override
    public final void dispatch(VehicleMessage message) {
        for (MessageListener listener : listeners) {
            listener.dispatch(message);
        }
    }
}
