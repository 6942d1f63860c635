// Stand-in for the framework's node tasks: a block whose node server call runs in the background, its result applied on the app's Looper.
package io.bitzmart.node;

import io.bitzmart.os.AsyncTask;
import io.bitzmart.os.Task;

abstract class NodeTask<T> extends Task {
    final NodeApplication<?, ?> mApplication;
    final LocalNode mNode;

    NodeTask(NodeApplication<?, ?> application, LocalNode node) {
        mApplication = application;
        mNode = node;
    }

    /** Runs on a background thread. */
    abstract T call(NodeClient client) throws Throwable;

    /** Runs on the application's thread before the task finishes. */
    void onResult(T result) {
    }

    @Override
    protected void doExecute() {
        NodeClient client = mApplication.getNodeClient();
        new AsyncTask<Void, Void, T>() {
            @Override
            protected T doInBackground(Void... params) throws Throwable {
                return call(client);
            }

            @Override
            protected void onFinish(T result) {
                try {
                    onResult(result);
                } catch (Throwable e) {
                    fail(e);
                    return;
                }
                finish();
            }

            @Override
            protected void onFailure(Throwable error) {
                fail(error);
            }
        }.execute();
    }
}
