/*
 * Tells the voice service about audio mode changes; back in MODE_NORMAL, for example after a
 * call, the service relistens.
 */
package unnamed;

import android.media.AudioManager;

import com.allavik.tesla.VoiceService;

public final class ModeChangeListener implements AudioManager.OnModeChangedListener {
    public final VoiceService service;

    public ModeChangeListener(VoiceService service) {
        this.service = service;
    }

    @Override
    public final void onModeChanged(int mode) {
        VoiceService.onAudioModeChanged(this.service, mode);
    }
}
