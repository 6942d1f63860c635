/*
 * Runs the fill storage's asynchronous init and passes the callback's value to onComplete.
 */
package pro.ralbevio.spot.historicaldata;

class InitFillStorageTask extends SafeTask {

    InitFillStorageTask(NeexSpotHistoricalDataClientApp application) {
        super(application);
    }

    @Override
    protected void doExecute() {
        mApplication.getFillStorage().init(e -> onComplete(e));
    }
}
