/*
 * Relays text-to-speech progress to a VoiceService. Each utterance start raises the service's
 * speaking count and posts an ActionRunnable to its main handler. Completion and error both call
 * endSpeakNow, so a failed utterance ends the same way as a finished one.
 */
package unnamed;

import android.speech.tts.UtteranceProgressListener;

import com.allavik.tesla.VoiceService;

public final class TtsProgressListener extends UtteranceProgressListener {
    public final VoiceService service;

    public TtsProgressListener(VoiceService voiceService) {
        this.service = voiceService;
    }

    @Override
    public final void onDone(String str) {
        VoiceService.endSpeakNow(this.service);
    }

    @Override
    public final void onError(String str) {
        VoiceService.endSpeakNow(this.service);
    }

    @Override
    public final void onStart(String str) {
        VoiceService.setSpeakingCount(this.service, VoiceService.getSpeakingCount(this.service) + 1);
        VoiceService.getMainHandler(this.service).post(new ActionRunnable(this, (byte) 6));
    }
}
