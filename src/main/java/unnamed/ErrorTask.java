/*
 * Reports a VoiceService failure on the main thread. Kind 0 is a failed boot, which also clears the
 * running flag so a later start boots again; kind 1 is a recognizer error, which only updates the
 * notification while the service keeps running.
 */
package unnamed;

import com.allavik.tesla.VoiceService;

public final class ErrorTask implements Runnable {
    public final byte kind;
    public final VoiceService service;
    public final Exception error;

    public ErrorTask(VoiceService service, Exception error, byte kind) {
        this.kind = kind;
        this.service = service;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                VoiceService.bootFailed(this.service, this.error);
                return;
            default:
                VoiceService.notifyError(this.service, this.error);
                return;
        }
    }
}
