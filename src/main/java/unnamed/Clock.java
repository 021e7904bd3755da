/*
 * The current time in milliseconds, as SchedulerConfig measures the time left.
 */
package unnamed;

public interface Clock {
    long millis();
}
