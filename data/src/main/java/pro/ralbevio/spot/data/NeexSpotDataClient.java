/*
 * Wraps the spot data application in a fluent client. The setup calls store the admin server
 * address and which caches to build; init() starts the application on a worker thread and waits
 * for its init flow; each getter passes straight to the application. The getters block the caller
 * until the application's handler thread delivers a result. They return null for market or user
 * data when the matching require call was never made, so setup calls must come before init().
 */
package pro.ralbevio.spot.data;

import io.bitzmart.os.Future;

import java.util.List;
import java.util.concurrent.Executors;

import pro.ralbevio.spot.marketdata.Asset;
import pro.ralbevio.spot.marketdata.BarData;
import pro.ralbevio.spot.marketdata.MarketDataCache;
import pro.ralbevio.spot.marketdata.MarketDataRequirement;
import pro.ralbevio.spot.marketdata.OrderBook;
import pro.ralbevio.spot.marketdata.Pair;
import pro.ralbevio.spot.marketdata.TradeList;
import pro.ralbevio.spot.userdata.Account;
import pro.ralbevio.spot.userdata.Order;
import pro.ralbevio.spot.userdata.UserDataCache;

public class NeexSpotDataClient {
    
    /**
     * Every call here acts on this one application instance, which holds all the state.
     */
    private final NeexSpotDataClientApp mApplication = new NeexSpotDataClientApp();

    /**
     * Starts the application on its own thread, named after the application, and blocks until the
     * init flow signals completion; a failed step's error is thrown, wrapped in RuntimeException.
     * Call setAdminServerInfo and the require methods before this, because init reads which caches
     * exist.
     */
    public NeexSpotDataClient init() {
        Future<Throwable> initFuture = mApplication.getInitFuture();
        // Init and run happen on the executor's thread; the calling thread only waits on the
        // future below.
        Executors.newSingleThreadExecutor().execute(() -> {
           Thread.currentThread().setName(mApplication.getApplicationName());
           mApplication.init();
           mApplication.run();
        });
        // Returns once the init flow's final callback sets the future; a null value means the flow
        // reported no error.
        Throwable error = initFuture.get();
        if(error != null) {
            throw new RuntimeException(error);
        }
        return this;
    }
    
    /**
     * Builds a fresh configuration on each call, so a second call discards the first address.
     */
    public NeexSpotDataClient setAdminServerInfo(String host, int port) {
        mApplication.setAdminServerInfo(host, port);
        return this;
    }
    
    /**
     * Calling again replaces the cache with a new empty one and the stored requirement; a null
     * requirement throws NullPointerException.
     */
    public NeexSpotDataClient requireMarketData(MarketDataRequirement requirement) {
        mApplication.requireMarketData(requirement);
        return this;
    }
    
    public NeexSpotDataClient requireUserData() {
        mApplication.requireUserData();
        return this;
    }
    
    public Asset getAsset(String symbol) {
        return mApplication.getAsset(symbol);
    }

    public Pair getPair(String symbol) {
        return mApplication.getPair(symbol);
    }
    
    public List<Pair> getAllPairs() {
        return mApplication.getAllPairs();
    }

    public OrderBook getOrderBook(String pair, int priceScale, int maxDepth) {
        return mApplication.getOrderBook(pair, priceScale, maxDepth);
    }

    public TradeList getTrades(String pair, int maxItems) {
        return mApplication.getTrades(pair, maxItems);
    }

    public TradeList getTrades(String pair, int maxTrades, long firstId) {
        return mApplication.getTrades(pair, maxTrades, firstId);
    }

    public BarData getBarData(String pair, long timeInterval, long startExclusive) {
        return mApplication.getBarData(pair, timeInterval, startExclusive);
    }
    
    /**
     * Waits until the user data cache answers through its callback, which may arrive after the
     * posted task has returned on the handler thread.
     */
    public Account getAccount(long userId, int assetId) {
        return mApplication.getAccount(userId, assetId);
    }
    
    public Order getOrder(long userId, long orderId) {
        return mApplication.getOrder(userId, orderId);
    }
    
    public Order getOrder(long userId, String clientOrderId) {
        return mApplication.getOrder(userId, clientOrderId);
    }
    
    public List<Order> getActiveOrders(long userId) {
        return mApplication.getActiveOrders(userId);
    }
    
    public MarketDataCache getMarketDataCache() {
        return mApplication.getMarketDataCache();
    }
    
    public UserDataCache getUserDataCache() {
        return mApplication.getUserDataCache();
    }
}
