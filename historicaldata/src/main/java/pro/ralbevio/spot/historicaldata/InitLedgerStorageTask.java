/*
 * Runs the ledger storage's asynchronous init and passes the callback's value to onComplete.
 */
package pro.ralbevio.spot.historicaldata;

class InitLedgerStorageTask extends SafeTask {

    InitLedgerStorageTask(NeexSpotHistoricalDataClientApp application) {
        super(application);
    }

    @Override
    protected void doExecute() {
        mApplication.getLedgerStorage().init(e -> onComplete(e));
    }
}
