/*
 * Keeps the market-data model of assets, pairs and per-pair order books and trades. doUpdate
 * applies each MarketData message in a fixed order to inner collections: additions first, then
 * snapshots and incremental data, then removals. It then publishes fresh copies of whichever
 * collections changed into volatile fields, and those copies are what getAssets, getPairs,
 * getOrderBook and getTrades read. Pairs whose builders changed go on a queue. The listener hears
 * onUpdate when that queue stops being empty, and getUpdate hands out one queued pair's Update per
 * call.
 */
package pro.ralbevio.spot.marketdata;

import io.bitzmart.trading.EntitySet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.ralbevio.spot.common.PairConfig;
import pro.ralbevio.spot.marketdata.rpc.DataType;
import pro.ralbevio.spot.marketdata.rpc.MarketData;
import pro.ralbevio.spot.marketdata.rpc.OrderBookUpdate;
import pro.ralbevio.spot.marketdata.rpc.TradeHistory;

public class MarketDataManager {

    private static final Logger log = LoggerFactory.getLogger(MarketDataManager.class);

    /**
     * Supplies the session that sends and cancels data requests, and the requirement naming which
     * data types each pair is requested with.
     */
    private final MarketDataCache mCache;

    // Assets
    private boolean mAssetUpdated;
    /**
     * Changed only inside doUpdate; mAssetUpdated records that mCachedAssets must be replaced by a
     * copy of this set at the end of that call.
     */
    private final EntitySet<Asset> mAssets = new EntitySet<>();
    /**
     * This class only ever replaces this reference and never changes the set behind it, so a
     * reader holding an older copy keeps a consistent view.
     */
    private volatile EntitySet<Asset> mCachedAssets = new EntitySet<>();

    // Pairs
    private boolean mPairUpdated;
    private final EntitySet<Pair> mPairs = new EntitySet<>();
    private volatile EntitySet<Pair> mCachedPairs = new EntitySet<>();

    // Order books
    private boolean mOrderBookUpdated;
    /**
     * Maps a pair id to a group built from that pair's order-book builder; the entry is replaced
     * on each snapshot or accepted increment and dropped when the pair goes.
     */
    private final Map<Integer, OrderBookGroup> mInnerOrderBooks = new HashMap<>();
    private volatile Map<Integer, OrderBookGroup> mCachedOrderBooks = new HashMap<>();

    // Trades
    private boolean mTradeUpdated;
    /**
     * Maps a pair id to the trade list last built by that pair's builder.
     */
    private final Map<Integer, TradeList> mInnerTrades = new HashMap<>();
    private volatile Map<Integer, TradeList> mCachedTrades = new HashMap<>();

    /**
     * Pairs waiting for getUpdate; a pair's updated flag keeps it in the queue at most once until
     * it is polled.
     */
    private final Queue<Pair> mUpdatedPairs = new LinkedList<>();

    /**
     * A no-op listener, so callbacks need no null checks; setListener also compares against it to
     * tell whether a real listener has been set yet.
     */
    private final MarketDataListener mDefaultListener = new MarketDataListener() {};
    private MarketDataListener mListener = mDefaultListener;

    MarketDataManager(MarketDataCache cache) {
        mCache = cache;
    }

    /**
     * Marks everything disabled. The next doUpdate re-enables whatever its added lists name and
     * removes the rest in addAssets and addPairs, as a removal would.
     */
    void reset() {

        // Assets
        for (Asset e : mAssets) {
            e.setDisabled();
        }

        // Pairs
        for (Pair e : mPairs) {
            e.setDisabled();
        }
    }

    void setListener(MarketDataListener listener) {
        // Only the first listener is taken and later calls are ignored. It is told of every pair
        // already known, so it starts with the same pairs as one set before any data arrived.
        if (mListener == mDefaultListener) {
            mListener = listener;

            for (Pair e : mPairs) {
                mListener.onPairAdded(e);
            }
        }
    }

    /**
     * Returns null when nothing is queued. Otherwise it takes the oldest queued pair and clears
     * its flag, so a later change can queue that pair again, then fills one Update from the pair's
     * four builders.
     */
    Update getUpdate() {

        if (mUpdatedPairs.isEmpty()) {
            return null;
        }
        Pair pair = mUpdatedPairs.poll();
        pair.clearUpdated();

        Update update = new Update();

        pair.getOrderBookBuilder().buildUpdate(update);
        pair.getTradeListBuilder().buildUpdate(update);
        pair.getBarDataBuilder().buildUpdate(update);
        pair.getTickerBuilder().buildUpdate(update);

        return update;
    }

    private void addUpdatedPair(Pair pair) {
        if (!pair.isUpdated()) {
            pair.setUpdated();
            mUpdatedPairs.add(pair);

            // Only the step from empty to one entry notifies. For example, three pairs changed in
            // one message give a single onUpdate but three non-null getUpdate results.
            if (mUpdatedPairs.size() == 1) {
                mListener.onUpdate();
            }
        }
    }

    /**
     * Additions run first so that data in the same message can find newly added pairs by symbol.
     * Removals run after the data, so a pair that is both updated and removed in one message ends
     * up removed. Copies are published only after every step, so each published collection
     * reflects the whole message.
     */
    void doUpdate(MarketData data) {

        // Assets
        addAssets(data);

        // Pairs
        addPairs(data);

        // Data
        refreshOrderBook(data);
        updateOrderBook(data);
        refreshTradeHistory(data);
        updateTradeHistory(data);
        refreshBarData(data);
        updateBarData(data);
        updateTicker(data);

        // Pairs
        removePairs(data);

        // Assets
        removeAssets(data);

        // Assets
        if (mAssetUpdated) {
            mAssetUpdated = false;
            mCachedAssets = new EntitySet<>(mAssets);
        }

        // Pairs
        if (mPairUpdated) {
            mPairUpdated = false;
            mCachedPairs = new EntitySet<>(mPairs);
        }

        // Order books
        if (mOrderBookUpdated) {
            mOrderBookUpdated = false;
            mCachedOrderBooks = new HashMap<>(mInnerOrderBooks);
        }

        // Trades
        if (mTradeUpdated) {
            mTradeUpdated = false;
            mCachedTrades = new HashMap<>(mInnerTrades);
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // Assets
    // ////////////////////////////////////////////////////////////////////////
    EntitySet<Asset> getAssets() {
        return mCachedAssets;
    }

    private void addAssets(MarketData data) {

        // A known id is only re-enabled, which undoes reset's mark; the symbol it arrives with is
        // not applied to the existing asset.
        for (pro.ralbevio.spot.marketdata.rpc.Asset rpcAsset : data.addedAssets) {
            Asset asset = mAssets.get(rpcAsset.id);

            if (asset != null) {

                // re-enable
                asset.clearDisabled();
                continue;
            }

            asset = new Asset(rpcAsset.id, rpcAsset.symbol);

            // A failure is logged and the loop goes on with the next asset. If only the listener
            // threw, the asset stays in mAssets.
            try {

                mAssets.add(asset);

                mAssetUpdated = true;

                mListener.onAssetAdded(asset);

                log.info("Add asset '{}'", rpcAsset.symbol);
            } catch (Throwable e) {

                log.error("Cannot add asset '{}' due to", rpcAsset.symbol, e);
            }
        }

        // Delete disabled assets
        List<Asset> disabledAssets = new ArrayList<>();
        // Collected in one pass and removed in a second, so mAssets is not changed while it is
        // being iterated; only assets that reset disabled and that were not re-announced above are
        // found here.
        for (Asset e : mAssets) {
            if (e.isDisabled()) {
                disabledAssets.add(e);
            }
        }

        for (Asset e : disabledAssets) {
            mAssets.remove(e);

            mAssetUpdated = true;

            // Cancel all data requests
            mCache.getSession().cancelAllRequests(e.getSymbol());

            mListener.onAssetRemoved(e);
        }
    }

    /**
     * Ids that are not present are ignored, so removing an asset twice does nothing the second
     * time.
     */
    private void removeAssets(MarketData data) {

        for (Integer id : data.removedAssets) {
            Asset asset = mAssets.remove(id.intValue());

            if (asset != null) {

                mAssetUpdated = true;

                // Cancel all data requests
                mCache.getSession().cancelAllRequests(asset.getSymbol());

                mListener.onAssetRemoved(asset);

                log.info("Remove asset '{}'", asset.getSymbol());
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // Pairs
    // ////////////////////////////////////////////////////////////////////////
    EntitySet<Pair> getPairs() {
        return mCachedPairs;
    }

    /**
     * Requests for every required data type are sent for new and re-enabled pairs alike, so a
     * reset followed by re-announcement sends them again. A pair that fails to construct or add
     * gets no requests; one whose listener call fails still gets them.
     */
    private void addPairs(MarketData data) {

        for (PairConfig e : data.addedPairs) {
            Pair pair = mPairs.get(e.getId());

            if (pair != null) {

                // re-enable
                pair.clearDisabled();
            } else {

                try {
                    pair = new Pair(e);

                    mPairs.add(pair);

                    mPairUpdated = true;

                    mListener.onPairAdded(pair);

                    log.info("Add pair '{}'", pair.getSymbol());
                } catch (Throwable ex) {

                    log.error("Cannot add pair '{}' due to", e.getSymbol(), ex);

                    if (mPairs.get(e.getId()) == null) {
                        continue;
                    }
                }
            }

            // Add data requirement
            MarketDataRequirement req = mCache.getDataRequirement();

            MarketDataClientSession session = mCache.getSession();
            // Sends one request per required type; a requirement for order book and ticker, for
            // example, sends two requests for every new or re-enabled pair.
            for (Integer dataType : req.getDataTypes()) {

                log.info("Require {} of pair '{}'", DataType.nameOf(dataType), pair.getSymbol());

                session.sendRequest(dataType, pair.getSymbol());
            }
        }

        // Delete disabled pairs
        List<Pair> disabledPairs = new ArrayList<>();
        for (Pair e : mPairs) {
            if (e.isDisabled()) {
                disabledPairs.add(e);
            }
        }

        for (Pair e : disabledPairs) {
            mPairs.remove(e);

            mPairUpdated = true;

            // Its data goes too, so a pair added again with this id starts without it
            mInnerOrderBooks.remove(e.getId());
            mInnerTrades.remove(e.getId());
            mOrderBookUpdated = true;
            mTradeUpdated = true;

            // Cancel all data requests
            mCache.getSession().cancelAllRequests(e.getSymbol());

            mListener.onPairRemoved(e);
        }
    }

    private void removePairs(MarketData data) {

        for (Integer id : data.removedPairs) {
            Pair pair = mPairs.remove(id.intValue());

            if (pair != null) {
                mPairUpdated = true;

                // Its data goes too, so a pair added again with this id starts without it
                mInnerOrderBooks.remove(pair.getId());
                mInnerTrades.remove(pair.getId());
                mOrderBookUpdated = true;
                mTradeUpdated = true;

                // Cancel all data requests
                mCache.getSession().cancelAllRequests(pair.getSymbol());

                mListener.onPairRemoved(pair);

                log.info("Remove pair '{}'", pair.getSymbol());
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // Order Book
    // ////////////////////////////////////////////////////////////////////////
    OrderBook getOrderBook(String symbol, int priceScale, int maxLevels) {

        // Reads only the published copies, so it sees state as of the last completed doUpdate. It
        // returns null for an unknown symbol or for a pair with no order book yet.
        Pair pair = mCachedPairs.get(symbol);
        if (pair != null) {
            OrderBookGroup group = mCachedOrderBooks.get(pair.getId());
            if (group != null) {
                return group.get(priceScale, maxLevels);
            }
        }
        return null;
    }

    /**
     * A snapshot always republishes the pair's group and marks order books changed, even when the
     * builder reports no change; only a reported change queues the pair.
     */
    private void refreshOrderBook(MarketData data) {

        for (pro.ralbevio.spot.marketdata.rpc.OrderBook e : data.orderBooks) {

            Pair pair = mPairs.get(e.getSymbol());

            OrderBookBuilder builder = pair.getOrderBookBuilder();
            builder.refresh(e);

            mOrderBookUpdated = true;
            mInnerOrderBooks.put(pair.getId(), new OrderBookGroup(builder));

            if (builder.isUpdated()) {
                addUpdatedPair(pair);
            }
        }
    }

    private void updateOrderBook(MarketData data) {

        for (OrderBookUpdate e : data.orderBookUpdates) {

            Pair pair = mPairs.get(e.getSymbol());

            OrderBookBuilder builder = pair.getOrderBookBuilder();

            // A false return means the increment was not applied: nothing is republished and the
            // full order book is requested for the symbol again.
            if (builder.update(e)) {

                mOrderBookUpdated = true;
                mInnerOrderBooks.put(pair.getId(), new OrderBookGroup(builder));

                if (builder.isUpdated()) {
                    addUpdatedPair(pair);
                }
            } else {

                // Require a snapshot (order book data type)
                mCache.getSession().sendRequest(DataType.ORDER_BOOK, e.getSymbol());
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // Trades
    // ////////////////////////////////////////////////////////////////////////
    TradeList getTrades(String symbol, int maxItems, long firstTradeId) {

        // Gives the caller a new TradeList built from the published one with maxItems and
        // firstTradeId, rather than the shared list; null when the symbol or its trades are
        // unknown.
        Pair pair = mCachedPairs.get(symbol);
        if (pair != null) {
            TradeList list = mCachedTrades.get(pair.getId());
            if (list != null) {
                return new TradeList(list, maxItems, firstTradeId);
            }
        }
        return null;
    }

    /**
     * Snapshots and increments alike republish a freshly built list for the pair, whether or not
     * the builder reports a change.
     */
    private void refreshTradeHistory(MarketData data) {

        for (TradeHistory e : data.trades) {

            Pair pair = mPairs.get(e.getSymbol());
            TradeListBuilder builder = pair.getTradeListBuilder();

            builder.refresh(e);

            mTradeUpdated = true;
            mInnerTrades.put(pair.getId(), builder.build());

            if (builder.isUpdated()) {
                addUpdatedPair(pair);
            }
        }
    }

    private void updateTradeHistory(MarketData data) {

        for (TradeHistory e : data.tradeUpdates) {

            Pair pair = mPairs.get(e.getSymbol());
            TradeListBuilder builder = pair.getTradeListBuilder();

            builder.update(e);

            mTradeUpdated = true;
            mInnerTrades.put(pair.getId(), builder.build());

            if (builder.isUpdated()) {
                addUpdatedPair(pair);
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // Bar Data
    // ////////////////////////////////////////////////////////////////////////
    private void refreshBarData(MarketData data) {

        for (pro.ralbevio.spot.marketdata.rpc.BarData e : data.barData) {

            Pair pair = mPairs.get(e.getSymbol());
            BarDataBuilder builder = pair.getBarDataBuilder();

            builder.refresh(e);

            if (builder.isUpdated()) {
                addUpdatedPair(pair);
            }
        }
    }

    private void updateBarData(MarketData data) {

        for (pro.ralbevio.spot.marketdata.rpc.BarData e : data.barDataUpdates) {

            Pair pair = mPairs.get(e.getSymbol());
            BarDataBuilder builder = pair.getBarDataBuilder();

            // As with order books, a rejected increment leads to a fresh request for the symbol's
            // bar data instead of a queued change.
            if (builder.update(e)) {
                if (builder.isUpdated()) {
                    addUpdatedPair(pair);
                }
            } else {

                // Require a snapshot (bar data type)
                mCache.getSession().sendRequest(DataType.BAR_DATA, e.getSymbol());
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // Ticker
    // ////////////////////////////////////////////////////////////////////////
    private void updateTicker(MarketData data) {

        for (pro.ralbevio.spot.marketdata.rpc.Ticker e : data.tickers) {

            // A ticker change queues the pair only while someone listens to the ticker.
            Pair pair = mPairs.get(e.symbol);
            pair.getTickerBuilder().update(e);
            if (pair.getTickerBuilder().hasListeners()) {
                addUpdatedPair(pair);
            }
        }
    }
}
