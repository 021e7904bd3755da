/*
 * Opens or closes one door (or all) over the car link. Kind 0 is the first try and kind 1 the
 * retry; both act alike.
 */
package unnamed;

import com.allavik.tesla.ble.tble.Link;

public final class DoorCommand implements LinkCallback {
    public final String door;
    public final boolean close;
    public final byte kind;

    public DoorCommand(String door, boolean close, byte kind) {
        this.door = door;
        this.close = close;
        this.kind = kind;
    }

    @Override
    public final void run(Link link) throws Exception {
        link.door(this.door, this.close);
    }
}
