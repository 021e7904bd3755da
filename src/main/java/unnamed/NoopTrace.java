/*
 * A TimingTracker whose start, addSample, recordSince and close all do nothing. It is shared as
 * NOOP_TRACE so callers can time code unconditionally without recording anything.
 */
package unnamed;

public final class NoopTrace extends TimingTracker {
    public static final NoopTrace NOOP_TRACE = new NoopTrace("unusedTag");

    @Override
    public final void start() {
    }

    @Override
    public final void addSample(long sample) {
    }

    @Override
    public final void recordSince(long startMicros) {
    }

    @Override
    public final void close() {
    }

    public NoopTrace(String tag) {
        super(tag);
    }
}
