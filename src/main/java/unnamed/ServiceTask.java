/*
 * Runs one of the accessibility service's timed actions on the main thread: kind 0 and 3 turn the
 * button green again after an address or return send, kind 2 is the trailing rescan after a burst
 * of events, kind 4 shows the button.
 */
package unnamed;

import com.allavik.tesla.DasherAccessibilityService;

public final class ServiceTask implements Runnable {
    public final byte kind;
    public final DasherAccessibilityService service;

    public ServiceTask(DasherAccessibilityService service, byte kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                DasherAccessibilityService.accessGreenFabAfterAddr(this.service);
                return;
            case 2:
                DasherAccessibilityService.accessRescan(this.service);
                return;
            case 3:
                DasherAccessibilityService.accessGreenFabAfterReturn(this.service);
                return;
            default:
                DasherAccessibilityService.accessEnsureFab(this.service);
                return;
        }
    }
}
