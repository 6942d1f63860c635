// Stand-in for the framework's io.bitzmart.os.AsyncTask: background work with results back on the caller's Looper.
package io.bitzmart.os;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AsyncTask<Params, Progress, Result> {
    private static final ExecutorService sPool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "async-task");
        t.setDaemon(true);
        return t;
    });

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params) throws Throwable;

    protected void onFinish(Result result) {
    }

    protected void onFailure(Throwable error) {
    }

    protected void onPostExecute() {
    }

    /**
     * Called on a Looper thread: onPreExecute runs here, doInBackground on the pool, then onFinish
     * or onFailure and onPostExecute back on this thread's Looper.
     */
    @SuppressWarnings("unchecked")
    public void execute() {
        final Handler handler = new Handler();
        onPreExecute();
        sPool.execute(() -> {
            Result result = null;
            Throwable error = null;
            try {
                // Every caller uses Void parameters.
                result = doInBackground((Params[]) new Void[0]);
            } catch (Throwable e) {
                error = e;
            }
            final Result r = result;
            final Throwable e = error;
            handler.post(() -> {
                try {
                    if (e == null) {
                        onFinish(r);
                    } else {
                        onFailure(e);
                    }
                } finally {
                    onPostExecute();
                }
            });
        });
    }
}
