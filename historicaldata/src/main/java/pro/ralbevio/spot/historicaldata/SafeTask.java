/*
 * Runs a subclass's database work on a background thread and retries it every second until it
 * succeeds or handleError accepts the failure. doExecute starts an AsyncTask that calls
 * runInBackground. Success ends the task with finish, while failure goes through onComplete, which
 * either finishes or posts doExecute again on the application handler.
 */
package pro.ralbevio.spot.historicaldata;

import io.bitzmart.os.AsyncTask;
import io.bitzmart.os.Task;

import java.sql.SQLException;

public abstract class SafeTask extends Task {

    protected final NeexSpotHistoricalDataClientApp mApplication;

    SafeTask(NeexSpotHistoricalDataClientApp app) {
        this.mApplication = app;
    }

    protected void runInBackground() throws SQLException {
    }

    /**
     * Subclasses return true to stop retrying for a given error; the default false retries on
     * every error.
     */
    protected boolean handleError(Throwable error) {
        return false;
    }

    protected void doExecute() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) throws Throwable {
                SafeTask.this.runInBackground();
                return null;
            }

            @Override
            protected void onFinish(Void result) {
                SafeTask.this.finish();
            }

            protected void onFailure(Throwable error) {
                SafeTask.this.onComplete(error);
            }
        }.execute();
    }

    // Retries after a second unless the error was handled
    protected void onComplete(Throwable error) {
        if (error == null || handleError(error)) {
            finish();
        } else {
            mApplication.getHandler().postDelayed(this::doExecute, 1000);
        }
    }

}
