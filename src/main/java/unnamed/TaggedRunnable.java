/*
 * The work a TaskDispatcher hands its executor: under the dispatcher's lock, tag 9 tells its
 * CompleteListener the task, 10 its FailureListener the exception and 12 its SuccessListener the
 * result. Any other tag is a bug.
 */
package unnamed;

public final class TaggedRunnable implements Runnable {
    public final TaskDispatcher dispatcher;
    public final TaskResult task;
    public final byte tag;

    public TaggedRunnable(TaskDispatcher dispatcher, TaskResult task, byte tag, boolean unused) {
        this.dispatcher = dispatcher;
        this.task = task;
        this.tag = tag;
    }

    @Override
    public void run() {
        synchronized (this.dispatcher.lock) {
            switch (this.tag) {
                case 9:
                    ((CompleteListener) this.dispatcher.callback).onComplete(this.task);
                    return;
                case 10:
                    ((FailureListener) this.dispatcher.callback).onFailure(Assert.notNull(this.task.getException()));
                    return;
                case 12:
                    ((SuccessListener) this.dispatcher.callback).onSuccess(this.task.getResult());
                    return;
                default:
                    throw new IllegalStateException("Unknown tag " + this.tag);
            }
        }
    }
}
