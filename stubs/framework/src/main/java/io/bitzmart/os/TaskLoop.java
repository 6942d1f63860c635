// Stand-in for the framework's io.bitzmart.os.TaskLoop: a flow block that repeats a body while a condition holds.
package io.bitzmart.os;

public class TaskLoop extends Task {

    public interface ConditionHandler {
        void init(TaskLoop loop);

        boolean test(TaskLoop loop);

        void update(TaskLoop loop);
    }

    /** Adds the blocks of one iteration to the given flow. */
    public interface BodyHandler {
        void build(ControlFlow flow);
    }

    private final ConditionHandler mCondition;
    private final BodyHandler mBody;
    private boolean mStarted;

    TaskLoop(ConditionHandler condition, BodyHandler body) {
        mCondition = condition;
        mBody = body;
    }

    @Override
    protected void doExecute() {
        if (!mStarted) {
            mStarted = true;
            mCondition.init(this);
        }
        if (!mCondition.test(this)) {
            finish();
            return;
        }
        ControlFlow flow = new ControlFlow();
        mBody.build(flow);
        flow.execute((context, error) -> {
            if (error != null) {
                fail(error);
            } else {
                mCondition.update(this);
                doExecute();
            }
        });
    }
}
