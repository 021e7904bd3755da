/*
 * Whether Play services availability has been checked in this process.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

public final class AvailabilityState {
    public static final AtomicBoolean checked = new AtomicBoolean();

    private AvailabilityState() {}
}
