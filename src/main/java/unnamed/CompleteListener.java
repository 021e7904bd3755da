/*
 * Told about every finished task, whether it succeeded, failed or was canceled.
 */
package unnamed;

public interface CompleteListener {
    void onComplete(TaskResult task);
}
