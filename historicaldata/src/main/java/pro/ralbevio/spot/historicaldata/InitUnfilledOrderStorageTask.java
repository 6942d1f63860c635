/*
 * Initializes the unfilled order storage synchronously in runInBackground rather than through a
 * completion callback; a SQLException from it propagates out.
 */
package pro.ralbevio.spot.historicaldata;

import java.sql.SQLException;

class InitUnfilledOrderStorageTask extends SafeTask {

    InitUnfilledOrderStorageTask(NeexSpotHistoricalDataClientApp application) {
        super(application);
    }

    @Override
    protected void runInBackground() throws SQLException {
        mApplication.getUnfilledOrderStorage().init();
    }
}
