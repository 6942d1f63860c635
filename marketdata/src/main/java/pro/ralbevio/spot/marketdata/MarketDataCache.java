/*
 * Holds market data fetched from one server and hands it out as assets, pairs, order books,
 * trades, bar data and tickers. One of initSync or init must run first, and only once; either
 * creates mSerialExecutor, which runs session creation, listener changes and several of the reads
 * one at a time. setServerInfo then builds a MarketDataClientSession against the node's address on
 * SERVER_PORT after resetting mDataManager, and each later update notification restarts that
 * session's request cycle. Per-symbol calls look the pair up in mDataManager; when it is missing,
 * they skip the work, return null or pass null to the callback.
 */
package pro.ralbevio.spot.marketdata;

import io.bitzmart.jsonrpc.JSONRPCClient;
import io.bitzmart.node.NodeInfo;
import io.bitzmart.os.Future;
import io.bitzmart.os.Looper;
import io.bitzmart.util.Callback;
import io.bitzmart.util.ResultBuilder;
import io.bitzmart.util.SerialExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MarketDataCache {
    private static final Logger log = LoggerFactory.getLogger(MarketDataCache.class);

    /**
     * Port used for every session; createSession pairs it with the host taken from
     * NodeInfo.getAddress.
     */
    public static final int SERVER_PORT = 10333;

    private final MarketDataManager mDataManager = new MarketDataManager(this);
    private SerialExecutor mSerialExecutor;
    private MarketDataClientSession mSession;
    private MarketDataRequirement mDataRequirement;
    /**
     * Set when initialization starts rather than when it finishes; volatile so that
     * ensureInitialized can read it without the lock that ensureNotInitialized takes.
     */
    private volatile boolean mInitialized;

    MarketDataManager getDataManager() {
        return mDataManager;
    }

    SerialExecutor getSerialExecutor() {
        return mSerialExecutor;
    }

    MarketDataClientSession getSession() {
        return mSession;
    }

    MarketDataRequirement getDataRequirement() {
        return mDataRequirement;
    }

    /**
     * Blocks the caller until doInit has run on a new thread named market-data-cache, which then
     * enters Looper.loop. A failure in doInit is wrapped in a RuntimeException and rethrown on the
     * calling thread.
     */
    public void initSync(final MarketDataRequirement dataRequirement) {
        ensureNotInitialized();

        // Runs the cache on its own looper thread and waits until initialization is done
        final Future<RuntimeException> future = new Future<>();
        Executors.newSingleThreadExecutor().execute(() -> {
            Thread.currentThread().setName("market-data-cache");

            Looper.prepare();

            try {
                doInit(dataRequirement);

                // A null value in the future means success; a non-null value is the failure that
                // the waiting caller rethrows.
                mSerialExecutor.post(() -> future.set(null));
            } catch (Throwable e) {
                mSerialExecutor.post(() -> future.set(new RuntimeException(e)));
            }

            Looper.loop();
        });

        if (future.get() != null) {
            throw future.get();
        }
    }

    /**
     * Runs doInit on the calling thread and, unlike initSync, starts no thread of its own.
     */
    public void init(final MarketDataRequirement dataRequirement) {
        ensureNotInitialized();
        doInit(dataRequirement);
    }

    /**
     * Synchronized so that two concurrent init calls cannot both pass the check. The flag is set
     * before doInit runs, so it stays set even if doInit throws, and any later init call is
     * rejected.
     */
    private synchronized void ensureNotInitialized() {
        if (mInitialized) {
            throw new RuntimeException("MarketDataCache is already initialized");
        }

        mInitialized = true;
    }

    private void ensureInitialized() {
        if (!mInitialized) {
            throw new RuntimeException("MarketDataCache is not initialized");
        }
    }

    private void doInit(MarketDataRequirement dataRequirement) {
        log.info("MarketDataCache is initialized");
        mSerialExecutor = new SerialExecutor();
        mDataRequirement = dataRequirement;
    }

    /**
     * Throws before initialization. The session itself is created on mSerialExecutor, so its
     * creation is ordered with the other work run there.
     */
    public void setServerInfo(NodeInfo info) {
        ensureInitialized();
        mSerialExecutor.run(() -> createSession(info.getAddress()));
    }

    /**
     * Replaces any current session: the old one is closed and cached data is reset. A new JSON-RPC
     * client with an UpdateNotificationHandler then backs the new session, whose constructor
     * queues an ASSETS_AND_PAIRS request first. MarketDataClientSession also calls this method
     * when the server reports an invalid update id.
     */
    void createSession(String serverHost) {
        if (mSession != null) {
            mSession.close();
        }

        mDataManager.reset();

        JSONRPCClient rpcClient = new JSONRPCClient(serverHost, SERVER_PORT);
        rpcClient.addMessageHandler(new UpdateNotificationHandler(this));

        mSession = new MarketDataClientSession(this, rpcClient);

        log.info("Create new session to {}:{}", serverHost, SERVER_PORT);
    }

    /**
     * Runs callback with the pair on mSerialExecutor; for an unknown symbol the callback is never
     * called, so listener add and remove calls for that symbol are dropped without any error.
     */
    private void runOnPair(String symbol, Callback<Pair> callback) {
        mSerialExecutor.run(() -> {
            Pair pair = mDataManager.getPairs().get(symbol);
            if (pair != null) {
                callback.call(pair);
            }
        });
    }

    /**
     * Builds a result on mSerialExecutor and returns it, or returns null when the symbol has no
     * pair.
     */
    private <T> T getOnPair(String symbol, ResultBuilder<T, Pair> builder) {
        return mSerialExecutor.get(() -> {
            Pair pair = mDataManager.getPairs().get(symbol);
            if (pair != null) {
                return builder.build(pair);
            }

            return null;
        });
    }

    /**
     * Callback form of the getter above: callback is called once, either with the builder's result
     * or with null for an unknown symbol.
     */
    private <T> void getOnPair(String symbol, Callback<T> callback, ResultBuilder<T, Pair> builder) {
        mSerialExecutor.run(() -> {
            Pair pair = mDataManager.getPairs().get(symbol);
            if (pair != null) {
                callback.call(builder.build(pair));
            } else {
                callback.call(null);
            }
        });
    }

    /**
     * Restarts the session's request cycle; MarketDataClientSession.startRequest ignores the call
     * while a cycle is already running.
     */
    void onUpdateNotification() {
        mSession.startRequest();
    }

    /**
     * This method and the readers below it, through both getTrades forms, query mDataManager
     * directly on the caller's thread instead of going through mSerialExecutor.
     */
    public Asset getAsset(String symbol) {
        return mDataManager.getAssets().get(symbol);
    }

    public List<Asset> getAllAssets() {
        return mDataManager.getAssets().items();
    }

    public Pair getPair(String symbol) {
        return mDataManager.getPairs().get(symbol);
    }

    public List<Pair> getAllPairs() {
        return mDataManager.getPairs().items();
    }

    public OrderBook getOrderBook(String symbol, int priceScale, int maxLevels) {
        return mDataManager.getOrderBook(symbol, priceScale, maxLevels);
    }

    /**
     * Passes 0 as firstTradeId to the three-argument form.
     */
    public TradeList getTrades(String symbol, int maxItems) {
        return mDataManager.getTrades(symbol, maxItems, 0);
    }

    public TradeList getTrades(String symbol, int maxItems, long firstTradeId) {
        return mDataManager.getTrades(symbol, maxItems, firstTradeId);
    }

    public BarData getBarData(String symbol, final long timeInterval, final long from) {
        return getOnPair(symbol, pair -> pair.getBarDataBuilder().build(timeInterval, from));
    }

    public void getBarData(String symbol, final long timeInterval, final long from, Callback<BarData> callback) {
        getOnPair(symbol, callback, pair -> pair.getBarDataBuilder().build(timeInterval, from));
    }

    public Ticker getTicker(String symbol) {
        return getOnPair(symbol, pair -> pair.getTickerBuilder().build());
    }

    public void getTicker(String symbol, Callback<Ticker> callback) {
        getOnPair(symbol, callback, pair -> pair.getTickerBuilder().build());
    }

    /**
     * Builds one ticker per pair on mSerialExecutor; when there are no pairs, the list is empty.
     */
    public List<Ticker> getAllTickers() {
        return mSerialExecutor.get(() -> {
            List<Ticker> results = new ArrayList<>();
            for (Pair pair : mDataManager.getPairs()) {
                results.add(pair.getTickerBuilder().build());
            }

            return results;
        });
    }

    public Update getUpdate() {
        return mSerialExecutor.get(mDataManager::getUpdate);
    }

    /**
     * The listener is replaced on mSerialExecutor, in order with the other work queued there.
     */
    public void setListener(MarketDataListener listener) {
        mSerialExecutor.run(() -> mDataManager.setListener(listener));
    }

    public void addOrderBookListener(final String symbol, final int priceScale, final int levels, final Listener listener) {
        runOnPair(symbol, pair -> {
            pair.getOrderBookBuilder().addListener(priceScale, levels, listener);
        });
    }

    public void removeOrderBookListener(final String symbol, final int priceScale, final int levels, final Listener listener) {
        runOnPair(symbol, pair -> {
            pair.getOrderBookBuilder().removeListener(priceScale, levels, listener);
        });
    }

    public void addTradeListener(final String symbol, final Listener listener) {
        runOnPair(symbol, pair -> {
            pair.getTradeListBuilder().addListener(listener);
        });
    }

    public void removeTradeListener(final String symbol, final Listener listener) {
        runOnPair(symbol, pair -> {
            pair.getTradeListBuilder().removeListener(listener);
        });
    }

    public void addBarDataListener(final String symbol, final long timeInterval, final Listener listener) {
        runOnPair(symbol, pair -> {
            pair.getBarDataBuilder().addListener(timeInterval, listener);
        });
    }

    public void removeBarDataListener(final String symbol, final long timeInterval, final Listener listener) {
        runOnPair(symbol, pair -> {
            pair.getBarDataBuilder().removeListener(timeInterval, listener);
        });
    }

    public void addTickerListener(final String symbol, final Listener listener) {
        runOnPair(symbol, pair -> {
            pair.getTickerBuilder().addListener(listener);
        });
    }

    public void removeTickerListener(final String symbol, final Listener listener) {
        runOnPair(symbol, pair -> {
            pair.getTickerBuilder().removeListener(listener);
        });
    }
}
