// Stand-in for the framework's io.bitzmart.os.Task: one block of work that ends with finish() or fail().
package io.bitzmart.os;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Task {
    private static final Logger log = LoggerFactory.getLogger(Task.class);

    /** A block written as a lambda that receives the running task. */
    public interface TaskHandler {
        void handle(Task task);
    }

    interface CompletionListener {
        void onComplete(Task task, Throwable error);
    }

    private CompletionListener mListener;
    private boolean mCompleted;

    protected abstract void doExecute();

    /** Runs the task on its own, outside a flow. */
    public void execute() {
        start(null);
    }

    void start(CompletionListener listener) {
        synchronized (this) {
            mListener = listener;
            mCompleted = false;
        }
        try {
            doExecute();
        } catch (Throwable e) {
            fail(e);
        }
    }

    public void finish() {
        complete(null);
    }

    public void fail(Throwable error) {
        complete(error);
    }

    private void complete(Throwable error) {
        CompletionListener listener;
        synchronized (this) {
            if (mCompleted) {
                return;
            }
            mCompleted = true;
            listener = mListener;
        }
        if (listener != null) {
            listener.onComplete(this, error);
        } else if (error != null) {
            log.warn("Task {} failed", getClass().getName(), error);
        }
    }
}
