/*
 * The outcome of a task: successful with a result, or not, with an exception when it failed.
 */
package unnamed;

public abstract class TaskResult {

    public abstract boolean isSuccessful();

    public abstract Object getResult();

    public abstract Exception getException();
}
