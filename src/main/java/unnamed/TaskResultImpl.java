/*
 * A TaskResult that is set once: with a result, with an exception, or canceled. It is successful
 * only when completed with neither an exception nor a cancel.
 */
package unnamed;

public final class TaskResultImpl extends TaskResult {
    public boolean complete;
    public boolean canceled;
    public Object result;
    public Exception exception;

    public synchronized void setResult(Object result) {
        this.result = result;
        this.complete = true;
    }

    public synchronized void setException(Exception exception) {
        this.exception = exception;
        this.complete = true;
    }

    public synchronized void cancel() {
        this.canceled = true;
        this.complete = true;
    }

    @Override
    public synchronized boolean isSuccessful() {
        return this.complete && !this.canceled && this.exception == null;
    }

    @Override
    public synchronized Object getResult() {
        return this.result;
    }

    @Override
    public synchronized Exception getException() {
        return this.exception;
    }
}
