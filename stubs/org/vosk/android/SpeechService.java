/*
 * Stand-in for org.vosk.android.SpeechService of the Vosk speech recognizer, standing in for the
 * microphone and the recognizer: no audio is read. It opens the microphone's AudioRecord as the
 * real one does, keeps its listener while listening, and hands what hear() is given to that
 * listener as a {"text": ...} result on the calling thread; what it hears while paused or not
 * listening is dropped. current() reaches the latest instance that is not shut down.
 */
package org.vosk.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import org.json.JSONException;
import org.json.JSONObject;
import org.vosk.Recognizer;

import java.io.IOException;

public class SpeechService {
    private static volatile SpeechService current;

    private final AudioRecord recorder;
    private volatile RecognitionListener listener;
    private volatile boolean paused;

    public SpeechService(Recognizer recognizer, float sampleRate) throws IOException {
        int bufferSize = Math.round(sampleRate * 0.2f);
        this.recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, (int) sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
        if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
            recorder.release();
            throw new IOException("Failed to initialize recorder. Microphone might be already in use.");
        }
        current = this;
    }

    /** The latest instance that is not shut down, or null. */
    public static SpeechService current() {
        return current;
    }

    /** Returns false when already listening. */
    public boolean startListening(RecognitionListener listener) {
        if (this.listener != null) return false;
        this.listener = listener;
        return true;
    }

    /** Returns false when not listening. */
    public boolean stop() {
        boolean was = listener != null;
        listener = null;
        return was;
    }

    public void shutdown() {
        listener = null;
        recorder.release();
        if (current == this) current = null;
    }

    public void setPause(boolean paused) {
        this.paused = paused;
    }

    /** The recognizer heard text: delivered as a result unless paused or not listening. */
    public void hear(String text) {
        RecognitionListener l = listener;
        if (l == null || paused) return;
        try {
            l.onResult(new JSONObject().put("text", text).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The recognizer failed: the listener gets the error and listening ends. */
    public void fail(Exception e) {
        RecognitionListener l = listener;
        listener = null;
        if (l != null) l.onError(e);
    }
}
