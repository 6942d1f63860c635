// Stand-in for the exchange's market data server neex-spot-marketdataserver: serves MarketDataCache sessions from the market feed.
package pro.ralbevio.spot.standin;

import io.bitzmart.event.TimerCommand;
import io.bitzmart.jsonrpc.JSONRPCError;
import io.bitzmart.jsonrpc.JSONRPCServer;
import io.bitzmart.os.Handler;
import io.bitzmart.rpc.Session;
import io.bitzmart.trading.DecimalUtils;
import io.bitzmart.trading.Product;
import io.bitzmart.trading.events.OrderBookUpdate;
import io.bitzmart.trading.results.OrderFilled;
import io.bitzmart.util.TimeUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import pro.ralbevio.spot.common.PairConfig;
import pro.ralbevio.spot.marketdata.UpdateNotification;
import pro.ralbevio.spot.marketdata.UpdateRequest;
import pro.ralbevio.spot.marketdata.rpc.Asset;
import pro.ralbevio.spot.marketdata.rpc.BarData;
import pro.ralbevio.spot.marketdata.rpc.BarDataItem;
import pro.ralbevio.spot.marketdata.rpc.BarDataItemList;
import pro.ralbevio.spot.marketdata.rpc.DataType;
import pro.ralbevio.spot.marketdata.rpc.MarketData;
import pro.ralbevio.spot.marketdata.rpc.OrderBook;
import pro.ralbevio.spot.marketdata.rpc.PriceLevel;
import pro.ralbevio.spot.marketdata.rpc.Ticker;
import pro.ralbevio.spot.marketdata.rpc.Trade;
import pro.ralbevio.spot.marketdata.rpc.TradeHistory;

/**
 * Speaks the protocol of MarketDataClientSession. Create and start it on a Looper thread: requests,
 * session closes and the MarketListener calls are all handled there.
 */
public class MarketDataServer implements MarketListener {
    private static final int MAX_TRADES = 1000;
    private static final int MAX_BARS = 300;

    /** One pair's market, built from the feed. */
    private static class Market {
        final PairConfig config;
        final Product product;
        final OrderBook book;
        final TradeHistory trades;
        final BarData bars;
        /** One bar holding every trade since start: the ticker's figures. */
        final BarDataItemList total = new BarDataItemList(0, 1);
        long lastTradeId;
        long lastQty;
        long barVersion;
        long tickerVersion;

        Market(PairConfig config) {
            this.config = config;
            product = new Product(config);
            book = new OrderBook(config.getSymbol());
            trades = new TradeHistory(config.getSymbol(), MAX_TRADES);
            bars = new BarData(config.getSymbol(), MAX_BARS);
            total.add(new BarDataItem(0, 0, 0, 0, 0, BigInteger.ZERO, BigInteger.ZERO, 0, 0));
        }

        /** Built anew each time. Best bid and ask from the book. */
        Ticker ticker() {
            BarDataItem e = total.getLast();
            Ticker t = new Ticker();
            t.symbol = config.getSymbol();
            if (e.tradeCount > 0) {
                t.open = product.toPrice(e.open);
                t.high = product.toPrice(e.high);
                t.low = product.toPrice(e.low);
                t.last = product.toPrice(e.close);
                t.lastQty = product.toQuantity(lastQty);
                t.volume = product.toQuantity(e.volume);
                t.amount = DecimalUtils.toDecimal(e.amount, product.getBaseScale() + product.getQuoteScale());
                t.tradeCount = e.tradeCount;
                t.firstTradeId = e.firstTradeId;
            }
            PriceLevel bid = book.getBidBook().getTopLevel();
            PriceLevel ask = book.getAskBook().getTopLevel();
            if (bid != null) {
                t.bidPrice = product.toPrice(bid.price);
                t.bidQty = product.toQuantity(bid.amount);
            }
            if (ask != null) {
                t.askPrice = product.toPrice(ask.price);
                t.askQty = product.toQuantity(ask.amount);
            }
            return t;
        }
    }

    /** What one session holds of a pair it subscribed to; -1 = that data is not subscribed. */
    private static class Sub {
        pro.ralbevio.spot.marketdata.rpc.OrderBookUpdate book;
        long tradeId = -1;
        long barVersion = -1;
        long barTime;
        long tickerVersion = -1;
    }

    /** One connection: the assets and pairs it was told of and its subscriptions by pair id. */
    private static class Client {
        long nextUpdateId = 1;
        final Set<Integer> assets = new HashSet<>();
        final Map<Integer, Market> pairs = new HashMap<>();
        final Map<Integer, Sub> subs = new HashMap<>();
        boolean notify;
    }

    private final Handler mHandler = new Handler();
    private final JSONRPCServer mServer;
    private final Map<Integer, String> mAssets = new LinkedHashMap<>();
    private final Map<Integer, Market> mMarkets = new LinkedHashMap<>();
    private final Map<Session, Client> mClients = new HashMap<>();
    private boolean mNotifyPosted;

    public MarketDataServer(int port) {
        mServer = new JSONRPCServer(port, this::handleRequest, mClients::remove);
    }

    public void start() throws IOException {
        mServer.start();
    }

    private String handleRequest(Session session, String method, String params) throws JSONRPCError {
        if (!UpdateRequest.METHOD.equals(method)) {
            throw new JSONRPCError(-32601, "Unknown method '" + method + "'");
        }
        UpdateRequest.Parameter p = JSON.parseObject(params, UpdateRequest.Parameter.class);
        Client c = mClients.computeIfAbsent(session, s -> new Client());
        if (p.updateId != c.nextUpdateId) {
            throw new JSONRPCError(UpdateRequest.ERROR_INVALID_UPDATE_ID, Long.toString(c.nextUpdateId));
        }
        if (p.dataType < 0 || p.dataType > DataType.LAST) {
            throw new JSONRPCError(UpdateRequest.ERROR_UNKNOWN_DATA_TYPE, "Unknown data type " + p.dataType);
        }
        MarketData data = new MarketData(p.updateId);
        if (p.dataType == 0) {
            addChanges(c, data);
        } else if (p.dataType == DataType.ASSETS_AND_PAIRS) {
            mAssets.forEach((id, symbol) -> data.addedAssets.add(new Asset(id, symbol)));
            mMarkets.values().forEach(m -> data.addedPairs.add(m.config));
            c.assets.addAll(mAssets.keySet());
            c.pairs.putAll(mMarkets);
        } else {
            Market m = mMarkets.values().stream().filter(e -> e.config.getSymbol().equals(p.symbol)).findFirst().orElse(null);
            Integer known = c.pairs.entrySet().stream().filter(e -> e.getValue().config.getSymbol().equals(p.symbol))
                    .map(Map.Entry::getKey).findFirst().orElse(null);
            if (m != null) {
                addSnapshot(c, m, p.dataType, data);
            } else if (known != null) {
                // A pair removed since the session was told of it: tell the removal, not an error
                data.removedPairs.add(known);
                c.pairs.remove(known);
                c.subs.remove(known);
            } else {
                throw new JSONRPCError(UpdateRequest.ERROR_UNKNOWN_SYMBOL, "Unknown symbol '" + p.symbol + "'");
            }
        }
        c.nextUpdateId++;
        String result = data.toJSONString();
        for (pro.ralbevio.spot.marketdata.rpc.OrderBookUpdate u : data.orderBookUpdates) {
            u.commitUpdate();
        }
        return result;
    }

    private void addSnapshot(Client c, Market m, int dataType, MarketData data) {
        if (c.pairs.put(m.config.getId(), m) != m) {
            c.subs.remove(m.config.getId()); // subscriptions of an earlier pair of that id
        }
        Sub s = c.subs.computeIfAbsent(m.config.getId(), k -> new Sub());
        switch (dataType) {
            case DataType.ORDER_BOOK -> {
                data.orderBooks.add(m.book);
                s.book = new pro.ralbevio.spot.marketdata.rpc.OrderBookUpdate(m.book);
            }
            case DataType.TRADE_HISTORY -> {
                data.trades.add(m.trades);
                s.tradeId = m.lastTradeId;
            }
            case DataType.BAR_DATA -> {
                data.barData.add(m.bars);
                BarDataItemList list = m.bars.get(BarData._1m);
                s.barTime = list.isEmpty() ? 0 : list.getLast().time;
                s.barVersion = m.barVersion;
            }
            default -> {
                data.tickers.add(m.ticker());
                s.tickerVersion = m.tickerVersion;
            }
        }
    }

    /** What changed for the session since its last answer. */
    private void addChanges(Client c, MarketData data) {
        mAssets.forEach((id, symbol) -> {
            if (c.assets.add(id)) {
                data.addedAssets.add(new Asset(id, symbol));
            }
        });
        c.assets.removeIf(id -> {
            if (mAssets.containsKey(id)) {
                return false;
            }
            data.removedAssets.add(id);
            return true;
        });
        mMarkets.forEach((id, m) -> {
            if (c.pairs.putIfAbsent(id, m) == null) {
                data.addedPairs.add(m.config);
            }
        });
        // A pair removed, or removed and added again (told as added in the next answer)
        c.pairs.entrySet().removeIf(e -> {
            if (mMarkets.get(e.getKey()) == e.getValue()) {
                return false;
            }
            data.removedPairs.add(e.getKey());
            c.subs.remove(e.getKey());
            return true;
        });
        c.subs.forEach((id, s) -> {
            Market m = mMarkets.get(id);
            if (s.book != null && s.book.isUpdated()) {
                data.orderBookUpdates.add(s.book);
            }
            if (s.tradeId >= 0 && m.lastTradeId > s.tradeId) {
                TradeHistory trades = new TradeHistory(m.config.getSymbol(), MAX_TRADES);
                for (Trade t : m.trades) {
                    if (t.tradeId > s.tradeId) {
                        trades.add(t);
                    }
                }
                data.tradeUpdates.add(trades);
                s.tradeId = m.lastTradeId;
            }
            if (s.barVersion >= 0 && s.barVersion != m.barVersion) {
                // The 1m bars from the last one sent on: it may have changed since
                BarDataItemList list = m.bars.get(BarData._1m);
                BarData bars = new BarData(m.config.getSymbol(), list.size());
                for (BarDataItem e : list) {
                    if (e.time >= s.barTime) {
                        bars.get(BarData._1m).add(e);
                    }
                }
                data.barDataUpdates.add(bars);
                s.barTime = list.getLast().time;
                s.barVersion = m.barVersion;
            }
            if (s.tickerVersion >= 0 && s.tickerVersion != m.tickerVersion) {
                data.tickers.add(m.ticker());
                s.tickerVersion = m.tickerVersion;
            }
        });
    }

    @Override
    public void onAssetAdded(int assetId, String symbol) {
        mAssets.put(assetId, symbol);
        changed(null);
    }

    @Override
    public void onAssetRemoved(int assetId) {
        mAssets.remove(assetId);
        changed(null);
    }

    @Override
    public void onPairAdded(PairConfig pair) {
        mMarkets.put(pair.getId(), new Market(pair));
        changed(null);
    }

    @Override
    public void onPairRemoved(int pairId) {
        mMarkets.remove(pairId);
        changed(null);
    }

    @Override
    public void onOrderBookUpdate(int pairId, OrderBookUpdate update) {
        Market m = mMarkets.get(pairId);
        if (m == null) {
            return;
        }
        PriceLevel bid = m.book.getBidBook().getTopLevel();
        PriceLevel ask = m.book.getAskBook().getTopLevel();
        m.book.on(update);
        for (Client c : mClients.values()) {
            Sub s = c.subs.get(pairId);
            if (s != null && s.book != null) {
                s.book.on(update);
            }
        }
        if (bid != m.book.getBidBook().getTopLevel() || ask != m.book.getAskBook().getTopLevel()) {
            m.tickerVersion++;
        }
        changed(m);
    }

    @Override
    public void onTrade(int pairId, OrderFilled takerFill) {
        Market m = mMarkets.get(pairId);
        if (m == null) {
            return;
        }
        m.trades.on(takerFill);
        m.lastTradeId = takerFill.getTradeId();
        m.lastQty = Math.abs(takerFill.getQuantity());
        m.total.onOrderFilled(takerFill);
        for (BarDataItemList list : m.bars.lists()) {
            addTrade(list, takerFill);
        }
        m.barVersion++;
        m.tickerVersion++;
        changed(m);
    }

    /**
     * Adds the fill to the bar of its interval (keyed by the interval's start). Intervals without
     * trades since the last bar get empty bars at its close, since the client derives every
     * interval from contiguous 1m bars.
     */
    private static void addTrade(BarDataItemList list, OrderFilled fill) {
        long interval = list.mTimeInterval;
        long start = interval > 0 ? TimeUtils.lastTimeout(fill.getTime(), interval) : TimeUtils.month(fill.getTime());
        if (list.isEmpty()) {
            list.add(new BarDataItem(fill, start));
        } else {
            long time = list.getLast().time;
            long close = list.getLast().close;
            if (interval > 0) {
                time = Math.max(time, start - MAX_BARS * interval);
            }
            while ((time = interval > 0 ? time + interval : TimeUtils.nextMonth(time)) <= start) {
                list.add(new BarDataItem(new TimerCommand(time), close));
            }
        }
        list.onOrderFilled(fill);
    }

    /** Marks the sessions a change concerns (null: all) and notifies them once the current work is done. */
    private void changed(Market m) {
        for (Client c : mClients.values()) {
            c.notify |= m == null || c.subs.containsKey(m.config.getId());
        }
        if (!mNotifyPosted) {
            mNotifyPosted = true;
            mHandler.post(() -> {
                mNotifyPosted = false;
                mClients.forEach((session, c) -> {
                    if (c.notify) {
                        c.notify = false;
                        new UpdateNotification().send(session);
                    }
                });
            });
        }
    }
}
