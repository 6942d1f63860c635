/*
 * Runs the trade storage's asynchronous init and passes the callback's value to onComplete when
 * done.
 */
package pro.ralbevio.spot.historicaldata;

public class InitTradeStorageTask extends SafeTask {

    InitTradeStorageTask(NeexSpotHistoricalDataClientApp application) {
        super(application);
    }


    @Override
    protected void doExecute() {
        mApplication.getTradeStorage().init(e -> onComplete(e));
    }
}
