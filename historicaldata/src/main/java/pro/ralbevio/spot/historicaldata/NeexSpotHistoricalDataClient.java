/*
 * Gives callers a blocking API over the historical data application. main calls setAdminServerInfo
 * before init, so the configuration holds the admin node server when the application starts. init
 * runs the application's init and run on a new thread and waits on the init future. Each query
 * method then forwards to the application, which runs the storage load on its handler and blocks
 * until the list arrives. Errors from init or from a query surface as RuntimeException.
 */
package pro.ralbevio.spot.historicaldata;

import io.bitzmart.os.Future;

import java.util.List;
import java.util.concurrent.Executors;

import pro.ralbevio.spot.historicaldata.request.QuerySpotOrderRequest;

public class NeexSpotHistoricalDataClient {

    private final NeexSpotHistoricalDataClientApp mApplication;

    public NeexSpotHistoricalDataClient()
    {
        mApplication = new NeexSpotHistoricalDataClientApp();
    }


    /**
     * Runs the application on a new single-thread executor named after the application, then
     * blocks until the init flow completes. A failed init throws, wrapped in RuntimeException.
     */
    public NeexSpotHistoricalDataClient init()
    {
        // Fetched before the thread starts, so the wait below is on the same future the init flow
        // sets.
        Future<Throwable> initFuture = mApplication.getInitFuture();
        Executors.newSingleThreadExecutor().execute(()->{
            Thread.currentThread().setName(mApplication.getApplicationName());
            mApplication.init();
            mApplication.run();
        });
        Throwable error = initFuture.get();
        if (error != null) {
            throw new RuntimeException(error);
        }
        return this;
    }

    public NeexSpotHistoricalDataClient setAdminServerInfo(String host, int port)
    {
        mApplication.setAdminServerInfo(host, port);
        return this;
    }

    public List<SpotOrder> getSettledOrder(long userId,int pair_id,int limit){
        return mApplication.getSettledOrders(userId,pair_id,limit);
    }

    public List<SpotOrder> getSettledOrderBefore(long userId,int pair_id,long beforeId,long beforeTime,int limit){
        return mApplication.getSettledOrdersBefore(userId,pair_id,beforeId,beforeTime,limit);
    }

    public List<SpotOrder> getSettledOrderAfter(long userId,int pair_id,long afterId,long afterTime,int limit){
        return mApplication.getSettledOrdersAfter(userId,pair_id,afterId,afterTime,limit);
    }

    public List<SpotOrder> getSettledOrders(long userId, int pair_id,long startTime,long endTime, long beforeId,long afterId,int limit){
        return mApplication.getSettledOrders(userId,pair_id,startTime,endTime,beforeId,afterId,limit);
    }

    public List<SpotOrder> getSettledOrders(QuerySpotOrderRequest param){
        return mApplication.getSettledOrders(param);
    }

    /**
     * Time bounds of zero or less are left off the query; an afterId above zero gives an exclusive
     * lower id bound and ascending order, otherwise results come newest first.
     */
    public List<SpotFill> getFills(long userId,int pair_id,long startTime,long endTime,long beforeId,long afterId,int limit){
        return mApplication.getFills(userId,pair_id,startTime,endTime,beforeId,afterId,limit);
    }

    /**
     * Fills of the pair from tables covering the last ninety days, newest fill id first.
     */
    public List<SpotFill> getFills(long userId, int pair_id,int limit){
        return  mApplication.getFills(userId,pair_id,limit);
    }

    /**
     * Ledgers of the asset from tables covering the last ninety days, newest ledger id first.
     */
    public List<SpotLedger> getLedgers(long userId, int asset_id,int limit){
        return  mApplication.getLedgers(userId,asset_id,limit);
    }

    public List<SpotTrade> getTrades(int pair_id,int limit){
        return mApplication.getTrades(pair_id,limit);
    }


    public static void main(String[] args){
        NeexSpotHistoricalDataClient client = new NeexSpotHistoricalDataClient();
        client.setAdminServerInfo("127.0.0.1",10111);
        client.init();
    }
}
