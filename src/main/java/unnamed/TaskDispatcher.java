/*
 * Routes a finished task to a listener through an executor, with the constructor choosing the
 * rule. Kind 0 (CompleteListener) passes every task, kind 1 (FailureListener) passes only
 * unsuccessful tasks that were not canceled, and kind 2 (SuccessListener) passes only successful
 * ones. The listener stays in callback and is reached through a TaggedRunnable whose tag differs
 * by kind.
 */
package unnamed;

import java.util.concurrent.Executor;

public final class TaskDispatcher {
    public final byte kind;
    /**
     * A per-instance monitor, created fresh by each constructor and never shared between
     * dispatchers.
     */
    public final Object lock;
    public final Executor executor;
    public final Object callback;

    public TaskDispatcher(Executor executor, CompleteListener listener) {
        this.kind = 0;
        this.lock = new Object();
        this.executor = executor;
        this.callback = listener;
    }

    public final void dispatch(TaskResult task) {
        switch (this.kind) {
            case 0:
                // briefly takes the lock before handing the task on
                synchronized (this.lock) {
                }
                this.executor.execute(new TaggedRunnable(this, task, (byte) 9, false));
                return;
            case 1:
                if (task.isSuccessful()) {
                    return;
                }
                // This cast requires tasks reaching a failure dispatcher to be TaskResultImpl
                // instances; other task types throw ClassCastException.
                TaskResultImpl taskImpl = (TaskResultImpl) task;
                if (taskImpl.canceled) {
                    return;
                }
                synchronized (this.lock) {
                }
                this.executor.execute(new TaggedRunnable(this, task, (byte) 10, false));
                return;
            default:
                // Unsuccessful tasks are dropped here without touching the executor.
                if (task.isSuccessful()) {
                    synchronized (this.lock) {
                    }
                    this.executor.execute(new TaggedRunnable(this, task, (byte) 12, false));
                    return;
                }
                return;
        }
    }

    public TaskDispatcher(Executor executor, FailureListener listener) {
        this.kind = 1;
        this.lock = new Object();
        this.executor = executor;
        this.callback = listener;
    }

    public TaskDispatcher(Executor executor, SuccessListener listener) {
        this.kind = 2;
        this.lock = new Object();
        this.executor = executor;
        this.callback = listener;
    }
}
