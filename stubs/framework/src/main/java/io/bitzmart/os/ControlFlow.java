// Stand-in for the framework's io.bitzmart.os.ControlFlow: blocks run one after another on the current Looper.
package io.bitzmart.os;

import java.util.ArrayList;
import java.util.List;

public class ControlFlow {

    public interface CompletionHandler {
        /** error is null on success, else the first failure. */
        void onComplete(Object context, Throwable error);
    }

    private final List<Task> mBlocks = new ArrayList<>();
    private Handler mHandler;
    private CompletionHandler mCompletion;

    public ControlFlow __block(Task task) {
        mBlocks.add(task);
        return this;
    }

    public ControlFlow __block(Task.TaskHandler handler) {
        return __block(new Task() {
            @Override
            protected void doExecute() {
                handler.handle(this);
            }
        });
    }

    /**
     * Repeats the blocks the body adds while the condition's test holds. Iterations run one at a
     * time; the count is the number of iterations run together and only 1 is supported.
     */
    public ControlFlow __for(TaskLoop.ConditionHandler condition, TaskLoop.BodyHandler body, int concurrency) {
        if (concurrency != 1) {
            throw new IllegalArgumentException("Only sequential loops are supported");
        }
        return __block(new TaskLoop(condition, body));
    }

    /** Starts the first block now; each later block runs after the previous one ends. */
    public void execute(CompletionHandler completion) {
        mCompletion = completion;
        mHandler = Looper.myLooper() != null ? new Handler() : null;
        runBlock(0);
    }

    private void runBlock(int index) {
        if (index >= mBlocks.size()) {
            mCompletion.onComplete(this, null);
            return;
        }
        mBlocks.get(index).start((task, error) -> {
            Runnable next = error == null ? () -> runBlock(index + 1) : () -> mCompletion.onComplete(this, error);
            if (mHandler != null) {
                mHandler.post(next);
            } else {
                next.run();
            }
        });
    }
}
