/*
 * Runs one of four VoiceService static actions, chosen by the action byte, so a single Runnable
 * type covers finishing speech, booting the engine, download notice and relistening.
 */
package unnamed;

import com.allavik.tesla.VoiceService;

public final class VoiceServiceTask implements Runnable {
    public final byte action;
    public final VoiceService service;

    public VoiceServiceTask(VoiceService service, byte action) {
        this.action = action;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                VoiceService.finishSpeak(this.service);
                return;
            case 1:
                VoiceService.bootEngine(this.service);
                return;
            case 2:
                VoiceService.notifyDownload(this.service);
                return;
            // Any action other than 0, 1 or 2 relistens.
            default:
                VoiceService.relistenSpeech(this.service);
                return;
        }
    }
}
