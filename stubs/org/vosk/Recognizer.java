/*
 * Stand-in for org.vosk.Recognizer of the Vosk speech recognizer: it needs an open model; the text
 * it "recognizes" is what SpeechService.hear is given.
 */
package org.vosk;

import java.io.IOException;

public class Recognizer {
    public Recognizer(Model model, float sampleRate) throws IOException {
        if (model.closed) throw new IOException("Failed to create a recognizer");
    }
}
