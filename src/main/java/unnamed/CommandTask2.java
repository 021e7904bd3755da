/*
 * Runs one of three VoiceService actions: kind 0 shows the "say" hint for a wake name on the main
 * thread, kind 1 runs a command and speaks its reply, kind 2 asks the intent server to map text.
 * Kinds 1 and 2 run on their own threads because they block on the car or the network.
 */
package unnamed;

import com.allavik.tesla.VoiceService;

public final class CommandTask2 implements Runnable {
    public final byte kind;
    public final VoiceService service;
    public final String text;

    public CommandTask2(VoiceService service, String text, byte kind) {
        this.kind = kind;
        this.service = service;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                VoiceService.showSayHint(this.service, this.text);
                return;
            case 1:
                VoiceService.runCommand(this.service, this.text);
                return;
            default:
                VoiceService.queryAiIntent(this.service, this.text);
                return;
        }
    }
}
