/*
 * Runs the settled order storage's asynchronous init and passes the callback's value to onComplete
 * when done.
 */
package pro.ralbevio.spot.historicaldata;

class InitSettledOrderStorageTask extends SafeTask {

    InitSettledOrderStorageTask(NeexSpotHistoricalDataClientApp application) {
        super(application);
    }

    @Override
    protected void doExecute() {
        mApplication.getSettledOrderStorage().init(e -> onComplete(e));
    }
}
