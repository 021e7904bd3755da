/*
 * Posted by TtsProgressListener when an utterance starts. Kind 6 pauses the recognizer while the
 * reply is spoken, so the microphone does not hear the phone's own voice; finishSpeak unpauses it.
 */
package unnamed;

import com.allavik.tesla.VoiceService;

import org.vosk.android.SpeechService;

public final class ActionRunnable implements Runnable {
    public final byte kind;
    public final TtsProgressListener listener;

    public ActionRunnable(TtsProgressListener listener, byte kind) {
        this.kind = kind;
        this.listener = listener;
    }

    @Override
    public final void run() {
        SpeechService ss = VoiceService.getSpeech(this.listener.service);
        if (ss != null) ss.setPause(true);
    }
}
