/*
 * Stand-in for org.vosk.Model of the Vosk speech recognizer, which (with a speech model) cannot be
 * had here: it accepts a model folder only if it holds conf/, as an unpacked Vosk model does.
 */
package org.vosk;

import java.io.File;
import java.io.IOException;

public class Model {
    volatile boolean closed;

    public Model(String path) throws IOException {
        if (!new File(path, "conf").isDirectory()) throw new IOException("Failed to create a model");
    }

    public void close() {
        closed = true;
    }
}
