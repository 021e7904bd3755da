/*
 * Hands a TextToSpeech init status to its owner: kind 0 to the accessibility service, kind 1 to
 * the voice service, which then sets the speech language.
 */
package unnamed;

import android.speech.tts.TextToSpeech;

import com.allavik.tesla.DasherAccessibilityService;
import com.allavik.tesla.VoiceService;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final byte kind;
    public final Object target;

    public TtsInitListener(Object target, byte kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onInit(int status) {
        switch (this.kind) {
            case 0:
                DasherAccessibilityService.accessOnTtsInit((DasherAccessibilityService) this.target, status);
                return;
            default:
                VoiceService.applyTtsLanguage((VoiceService) this.target, status);
                return;
        }
    }
}
