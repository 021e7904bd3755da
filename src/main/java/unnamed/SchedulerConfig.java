/*
 * Immutable pairing of a clock with a map from backend to Delay settings, with value-based equals,
 * hashCode and toString. computeDelay turns a target time and an attempt number into a bounded
 * wait.
 */
package unnamed;

import java.util.HashMap;

public final class SchedulerConfig {
    public final Clock clock;
    public final HashMap values;

    public SchedulerConfig(Clock clock, HashMap values) {
        this.clock = clock;
        this.values = values;
    }

    /**
     * The backend must be present in values. The result is at least the time left until time and
     * never above delay.max. With base 1000 and attempt=1, log(0) makes the factor 1, giving 1000.
     * With attempt=2 the result is 3000×ln10000/ln2000 ≈ 3634, before the bounds are applied.
     */
    public final long computeDelay(Backend backend, long time, int attempt) {
        long timeLeft = time - this.clock.millis();
        Delay delay = (Delay) this.values.get(backend);
        long base = delay.base;
        int exponent = attempt - 1;
        long minBase = base > 1 ? base : 2;
        return Math.min(Math.max((long) (base * Math.pow(3.0d, exponent) * Math.max(1.0d, Math.log(10000) / Math.log(minBase * exponent))), timeLeft), delay.max);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof SchedulerConfig) {
            SchedulerConfig schedulerConfig = (SchedulerConfig) obj;
            if (this.clock.equals(schedulerConfig.clock) && this.values.equals(schedulerConfig.values)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Mixes both fields with the multiplier 1000003, so equal configs hash alike.
        return ((this.clock.hashCode() ^ 1000003) * 1000003) ^ this.values.hashCode();
    }

    @Override
    public final String toString() {
        return "SchedulerConfig{clock=" + this.clock + ", values=" + this.values + "}";
    }
}
