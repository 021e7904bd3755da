/*
 * The priority a job is scheduled at; SchedulerConfig keeps one Delay per value.
 */
package unnamed;

public enum Backend {
    DEFAULT
}
