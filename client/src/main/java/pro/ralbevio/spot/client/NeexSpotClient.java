/*
 * Public entry point to the spot trading client: every call is delegated to one NeexSpotClientApp
 * created with it. Configuration calls (setAdminServerInfo, requireMarketData) return this for
 * chaining and should come before init, which starts the application thread and blocks until node
 * discovery has finished. Order calls block until the result arrives and rethrow any error; market
 * data calls wait on the application's handler thread, while account and order reads go straight
 * to the user data cache.
 */
package pro.ralbevio.spot.client;

import io.bitzmart.os.Future;
import io.bitzmart.trading.requests.MCancelAllOrdersRequestHR;
import io.bitzmart.trading.requests.MCancelOrderRequest;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executors;

import pro.ralbevio.spot.common.requests.MLimitOrder;
import pro.ralbevio.spot.common.requests.MLimitOrderHR;
import pro.ralbevio.spot.common.requests.MMarketOrder;
import pro.ralbevio.spot.common.requests.MMarketOrderHR;
import pro.ralbevio.spot.common.requests.MStopLimitOrder;
import pro.ralbevio.spot.common.requests.MStopLimitOrderHR;
import pro.ralbevio.spot.common.requests.MStopOrder;
import pro.ralbevio.spot.common.requests.MStopOrderHR;
import pro.ralbevio.spot.common.requests.MTakeProfitLimitOrder;
import pro.ralbevio.spot.common.requests.MTakeProfitLimitOrderHR;
import pro.ralbevio.spot.common.requests.MTakeProfitOrder;
import pro.ralbevio.spot.common.requests.MTakeProfitOrderHR;
import pro.ralbevio.spot.common.requests.MTrailingStopOrder;
import pro.ralbevio.spot.common.requests.MTrailingStopOrderHR;
import pro.ralbevio.spot.marketdata.Asset;
import pro.ralbevio.spot.marketdata.BarData;
import pro.ralbevio.spot.marketdata.MarketDataRequirement;
import pro.ralbevio.spot.marketdata.OrderBook;
import pro.ralbevio.spot.marketdata.Pair;
import pro.ralbevio.spot.marketdata.Ticker;
import pro.ralbevio.spot.marketdata.TradeList;
import pro.ralbevio.spot.userdata.Account;
import pro.ralbevio.spot.userdata.Order;

public class NeexSpotClient {
    private final NeexSpotClientApp mApplication;

    public NeexSpotClient() {
        mApplication = new NeexSpotClientApp();
    }

    /**
     * Each overload passes a builder that turns the human-readable order and the pair resolved
     * from its product symbol into the wire order; an unknown symbol fails with a
     * RuntimeException, and the placed order is returned once the user data cache has it.
     */
    public Order placeOrder(MMarketOrderHR order) throws Throwable {
        return mApplication.placeOrder(order, pair -> new MMarketOrder(order, pair));
    }

    public Order placeOrder(MLimitOrderHR order) throws Throwable {
        return mApplication.placeOrder(order, pair -> new MLimitOrder(order, pair));
    }

    public Order placeOrder(MStopOrderHR order) throws Throwable {
        return mApplication.placeOrder(order, pair -> new MStopOrder(order, pair));
    }

    public Order placeOrder(MStopLimitOrderHR order) throws Throwable {
        return mApplication.placeOrder(order, pair -> new MStopLimitOrder(order, pair));
    }

    public Order placeOrder(MTakeProfitOrderHR order) throws Throwable {
        return mApplication.placeOrder(order, pair -> new MTakeProfitOrder(order, pair));
    }

    public Order placeOrder(MTakeProfitLimitOrderHR order) throws Throwable {
        return mApplication.placeOrder(order, pair -> new MTakeProfitLimitOrder(order, pair));
    }

    public Order placeOrder(MTrailingStopOrderHR order) throws Throwable {
        return mApplication.placeOrder(order, pair -> new MTrailingStopOrder(order, pair));
    }

    /**
     * After the cancel request's result arrives, the order is looked up by order id when that is
     * positive, otherwise by client order id.
     */
    public Order cancelOrder(MCancelOrderRequest request) throws Throwable {
        return mApplication.cancelOrder(request);
    }

    /**
     * Returns the status code of the request result; a blank product symbol cancels all of the
     * user's orders.
     */
    public int cancelAllOrders(MCancelAllOrdersRequestHR request) throws Throwable {
        return mApplication.cancelAllOrders(request);
    }

    /**
     * Market data reads are run on the application's handler thread and the caller waits for them.
     */
    public List<Asset> getAllAsset() {
        return mApplication.getAllAsset();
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

    public OrderBook getOrderBook(String pairSymbol, int priceScale, int maxLevels) {
        return mApplication.getOrderBook(pairSymbol, priceScale, maxLevels);
    }

    public TradeList getTrades(String pairSymbol, int maxCount) {
        return mApplication.getTrades(pairSymbol, maxCount);
    }

    public TradeList getTrades(String pairSymbol, int maxCount, long startTradeId) {
        return mApplication.getTrades(pairSymbol, maxCount, startTradeId);
    }

    public BarData getBarData(String pairSymbol, long barInterval, long startTime) {
        return mApplication.getBarData(pairSymbol, barInterval, startTime);
    }

    /**
     * Account and order reads go to the user data cache on the calling thread.
     */
    public Account getAccount(long userId, int assetId) {
        return mApplication.getAccount(userId, assetId);
    }

    public Collection<Account> getAllAccounts(long userId) {
        return mApplication.getAllAccounts(userId);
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

    public Ticker getTicker(String pairSymbol) {
        return mApplication.getTicker(pairSymbol);
    }

    public List<Ticker> getAllTickers() {
        return mApplication.getAllTickers();
    }

    /**
     * Requires order book, bar data, trade history and tickers in one requirement.
     */
    public NeexSpotClient requireOrderBookBarDataTradeHistory() {
        return requireMarketData(new MarketDataRequirement()
                .requireOrderBook()
                .requireBarData()
                .requireTradeHistory()
                .requireTicker()
        );
    }

    /**
     * The requirement is read during init, when it is handed to the market data cache; without any
     * call, init uses an empty requirement.
     */
    public NeexSpotClient requireMarketData(MarketDataRequirement marketDataRequirement) {
        mApplication.requireMarketData(marketDataRequirement);
        return this;
    }

    /**
     * Runs init and run on a new thread named neex-spot-client. The caller blocks until every node
     * discovery step has run; the error of a failed step is thrown, wrapped in RuntimeException.
     */
    public NeexSpotClient init() {
        // The future is completed by the init control flow's final callback, with null on success.
        Future<Throwable> future = mApplication.getInitFuture();
        // A new single-thread executor is created per call and runs init and then run on that
        // thread.
        Executors.newSingleThreadExecutor().execute(() -> {
            Thread.currentThread().setName("neex-spot-client");
            mApplication.init();
            mApplication.run();
        });
        final Throwable error = future.get();//WAIT
        if (error != null)
            throw new RuntimeException(error);
        return this;
    }

    /**
     * Only this admin node server ends up in the configuration; call it before init.
     */
    public NeexSpotClient setAdminServerInfo(String host, int port) {
        mApplication.setAdminServerInfo(host, port);
        return this;
    }

    /**
     * Gives access to the underlying application, for example its user data cache.
     */
    public NeexSpotClientApp getSpotClientApp(){
        return mApplication;
    }

}
