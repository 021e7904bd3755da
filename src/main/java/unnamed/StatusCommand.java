/*
 * Reads the car's state over the link as a JSON object into result[0]. Kind 0 is the first try
 * and kind 1 the retry; both act alike.
 */
package unnamed;

import com.allavik.tesla.ble.tble.Link;

public final class StatusCommand implements LinkCallback {
    public final String[] result;
    public final boolean sleep;
    public final byte kind;

    public StatusCommand(String[] result, boolean sleep, byte kind) {
        this.result = result;
        this.sleep = sleep;
        this.kind = kind;
    }

    @Override
    public final void run(Link link) throws Exception {
        this.result[0] = link.status(this.sleep);
    }
}
