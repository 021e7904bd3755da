/*
 * Stand-in for org.vosk.android.RecognitionListener of the Vosk speech recognizer: results are
 * JSON texts such as {"text": "open trunk"}.
 */
package org.vosk.android;

public interface RecognitionListener {
    void onPartialResult(String hypothesis);

    void onResult(String hypothesis);

    void onFinalResult(String hypothesis);

    void onError(Exception exception);

    void onTimeout();
}
