/*
 * Collects duration samples in microseconds, keeping a count, minimum and maximum over a window.
 * As a Closeable, start() stamps the start time and close() records the time elapsed since then;
 * addSample can also be fed directly. The window resets after a one-second gap or every 500
 * samples, and every 50th sample calls StatsLog.report().
 */
package unnamed;

import android.os.SystemClock;

import java.io.Closeable;
import java.util.HashMap;

public class TimingTracker implements Closeable {
    public static final HashMap sTimers = new HashMap();
    public int sampleCount;
    public long startTime;
    public long lastTime;
    public long minValue;
    public long maxValue;

    public TimingTracker(String s) {
        sampleCount = 0;
        startTime = 0L;
        lastTime = 0L;
        // Sentinel bounds: the first sample replaces both.
        minValue = Integer.MAX_VALUE;
        maxValue = Integer.MIN_VALUE;
    }

    public void start() {
        startTime = SystemClock.elapsedRealtimeNanos() / 1000;
    }

    public void addSample(long duration) {
        long micros = SystemClock.elapsedRealtimeNanos() / 1000;
        long previous = lastTime;
        // samples more than a second apart start a new window
        if (previous != 0 && micros - previous >= 1000000) {
            sampleCount = 0;
            startTime = 0L;
            minValue = Integer.MAX_VALUE;
            maxValue = Integer.MIN_VALUE;
        }
        lastTime = micros;
        sampleCount++;
        minValue = Math.min(minValue, duration);
        maxValue = Math.max(maxValue, duration);
        if (sampleCount % 50 == 0) {
            StatsLog.report();
        }
        // This reset and the gap reset both zero startTime, so close() afterwards only warns
        // unless start() is called again.
        if (sampleCount % 500 == 0) {
            sampleCount = 0;
            startTime = 0L;
            minValue = Integer.MAX_VALUE;
            maxValue = Integer.MIN_VALUE;
        }
    }

    /**
     * Example: starting at 5,000,000 µs and recording at 5,020,000 µs adds a 20,000 µs sample.
     */
    public void recordSince(long startMicros) {
        addSample((SystemClock.elapsedRealtimeNanos() / 1000) - startMicros);
    }

    @Override // java.io.Closeable, java.lang.AutoCloseable
    public void close() {
        // A startTime of 0 means start() was not called since the last reset. close does not clear
        // startTime, so a second close records again from the same start.
        long start = startTime;
        if (start != 0) {
            recordSince(start);
            return;
        }
        Warnings.warn("Did you forget to call start()?");
    }
}
