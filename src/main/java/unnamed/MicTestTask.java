/*
 * A Runnable that dispatches on id. With 0 it refreshes the dashboard status, with 1 it applies
 * the mile log in the accessibility service, and any other id runs a microphone level test. The
 * test records 16 kHz mono 16-bit audio in 50 ms windows while mta.testing stays true. For each
 * window it updates the activity's peak, frame, loud-frame counters and level ring buffer, then
 * posts a LevelUpdate to the main handler. Failures clear testing and post a PostResultTask with
 * id 3. The loop blocks until testing is cleared, so it must not run on the main thread.
 */
package unnamed;

import android.content.ContextWrapper;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.allavik.tesla.DashboardActivity;
import com.allavik.tesla.DasherAccessibilityService;
import com.allavik.tesla.MicTestActivity;

public final class MicTestTask implements Runnable {

    public final ContextWrapper target;
    public final boolean flag;
    /**
     * Chooses both the action and the type target is cast to, so target must match the id.
     */
    public final byte id;

    public MicTestTask(ContextWrapper target, boolean flag, byte id) {
        this.id = id;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (id) {
            case 0:
                DashboardActivity.callbackRefreshStatus((DashboardActivity) target, flag);
                return;
            case 1:
                DasherAccessibilityService.accessApplyMileLog((DasherAccessibilityService) target, flag);
                return;
            default:
                MicTestActivity mta = (MicTestActivity) target;
                boolean zh = flag;
                int sampleRate = 16000;
                // 16000×2/10 = 3200 bytes, or 100 ms of 16-bit mono. The larger of that and the
                // platform minimum is used.
                int bufSize = Math.max(AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), sampleRate * 2 / 10);
                AudioRecord recorder = null;
                try {
                    recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, sampleRate,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
                    // Construction can succeed while the device is unusable, so the state is
                    // checked before recording. flag picks a Chinese or English message.
                    if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                        String msg = zh ? "打不开麦克风" : "Cannot open microphone";
                        mta.testing = false;
                        mta.mainHandler.post(new PostResultTask(mta, msg, (byte) 3));
                        return;
                    }
                    recorder.startRecording();
                    // 16000×50/1000 = 800 samples per read.
                    short[] buf = new short[sampleRate * 50 / 1000]; // 50ms windows
                    while (mta.testing) {
                        int n = recorder.read(buf, 0, buf.length);
                        // Empty reads and negative error codes are skipped, and the loop re-checks
                        // testing.
                        if (n <= 0) continue;
                        double sumSq = 0;
                        int peak = 0;
                        for (int i = 0; i < n; i++) {
                            sumSq += (double) buf[i] * buf[i];
                            if (Math.abs(buf[i]) > peak) peak = Math.abs(buf[i]);
                        }
                        double rms = Math.sqrt(sumSq / n);
                        // The level is in dB below full scale 32768. An rms of 3277 gives
                        // 20×log10(0.1) = −20 dB. An rms below 1 is pinned to −90 to avoid taking
                        // the log of zero.
                        double db = rms < 1.0 ? MicTestActivity.DEFAULT_LEVEL : 20.0 * Math.log10(rms / 32768.0);
                        boolean clipped = peak >= 32000;
                        mta.frameCount++;
                        if (db > mta.peakDb) mta.peakDb = db;
                        double floor = mta.noiseFloorDb();
                        // A frame counts as loud only when it is more than 12 dB above the
                        // activity's current noise floor.
                        if (db > floor + 12) mta.loudFrames++;
                        // sampleIndex keeps growing, and the modulo wraps writes around the
                        // samples array.
                        mta.samples[mta.sampleIndex++ % mta.samples.length] = db;
                        mta.mainHandler.post(new LevelUpdate(mta, db, clipped));
                    }
                } catch (Throwable t) {
                    // String.valueOf turns a null message into "null".
                    String msg = String.valueOf(t.getMessage());
                    mta.testing = false;
                    mta.mainHandler.post(new PostResultTask(mta, msg, (byte) 3));
                } finally {
                    if (recorder != null) {
                        // An error from stop is swallowed so that release still runs.
                        try {
                            recorder.stop();
                        } catch (Exception ignored) {
                        }
                        recorder.release();
                    }
                }
        }
    }

}
