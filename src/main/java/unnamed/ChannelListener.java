/*
 * Writes vehicle messages to the log under the options' tag, when logging is on and the message's
 * priority reaches the options' minimum.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

public final class ChannelListener implements MessageListener {
    public final Context context;
    public final LoggingOptions options;

    public ChannelListener(Context context, LoggingOptions options) {
        this.context = context;
        this.options = options;
    }

    @Override
    public void dispatch(VehicleMessage message) {
        if (options.enabled && message.priority >= options.minPriority) {
            Log.println(message.priority, options.tag, message.text);
        }
    }
}
