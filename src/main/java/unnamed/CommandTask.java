/*
 * Sends one command key over the car link. Kind 0 is the first try and kind 1 the retry; both act
 * alike.
 */
package unnamed;

import com.allavik.tesla.ble.tble.Link;

public final class CommandTask implements LinkCallback {
    public final String command;
    public final byte kind;

    public CommandTask(String command, byte kind) {
        this.command = command;
        this.kind = kind;
    }

    @Override
    public final void run(Link link) throws Exception {
        link.command(this.command);
    }
}
