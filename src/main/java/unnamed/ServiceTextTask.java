/*
 * Shows a short toast from the accessibility service on the main thread.
 */
package unnamed;

import com.allavik.tesla.DasherAccessibilityService;

public final class ServiceTextTask implements Runnable {
    public final byte kind;
    public final DasherAccessibilityService service;
    public final String text;

    public ServiceTextTask(DasherAccessibilityService service, String text, byte kind) {
        this.kind = kind;
        this.service = service;
        this.text = text;
    }

    @Override
    public final void run() {
        DasherAccessibilityService.accessToastNow(this.service, this.text);
    }
}
