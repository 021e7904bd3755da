/*
 * Told the exception of a task that failed without being canceled.
 */
package unnamed;

public interface FailureListener {
    void onFailure(Exception exception);
}
