/*
 * Subscribes listeners through the data client's market data cache and checks what they are
 * handed. First come the pair added and removed callbacks. Then, for the order book, trades, bar
 * data and ticker, each listener gets a full snapshot on its first update and only the differences
 * after that. Items are not pushed to listeners: drain pulls updates from the cache and files each
 * item under every listener it names in mReceived, and last and awaitTicker poll drain until the
 * expected count or ticker state is reached. Each step's assertions rely on the asks and trades
 * left by the step before it, so the order of placements matters.
 */
package pro.ralbevio.spot.data;

import static org.junit.jupiter.api.Assertions.*;
import static pro.ralbevio.spot.data.NeexSpotDataClientTest.limit;
import static pro.ralbevio.spot.data.NeexSpotDataClientTest.market;
import static pro.ralbevio.spot.data.NeexSpotDataClientTest.same;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import pro.ralbevio.spot.client.NeexSpotClient;
import pro.ralbevio.spot.common.PairConfig;
import pro.ralbevio.spot.marketdata.BarData;
import pro.ralbevio.spot.marketdata.Listener;
import pro.ralbevio.spot.marketdata.MarketDataCache;
import pro.ralbevio.spot.marketdata.MarketDataListener;
import pro.ralbevio.spot.marketdata.OrderBook;
import pro.ralbevio.spot.marketdata.Pair;
import pro.ralbevio.spot.marketdata.Ticker;
import pro.ralbevio.spot.marketdata.TradeList;
import pro.ralbevio.spot.marketdata.Update;
import pro.ralbevio.spot.tests.Fixture;

/** Subscriptions to the data client's market data cache: pairs, and each kind of data by listener. */
class MarketDataSubscriptionTest {
    /** What each listener was handed, in order. */
    private final Map<Listener, List<Object>> mReceived = new ConcurrentHashMap<>();

    /** Drains the cache's updates as a caller does, handing each item to the listeners it names. */
    private void drain(MarketDataCache cache) {
        // Pulls updates until getUpdate returns null. Within each update, order books, trades,
        // bars and tickers are handled in that order, and an item naming several listeners is
        // recorded for each of them.
        for (Update u = cache.getUpdate(); u != null; u = cache.getUpdate()) {
            for (List<? extends Update.Item<?>> items : List.of(u.getOrderBooks(), u.getTrades(), u.getBarData(), u.getTickers())) {
                for (Update.Item<?> item : items) {
                    item.getListeners().forEach(l -> mReceived.computeIfAbsent(l, k -> new CopyOnWriteArrayList<>()).add(item.getData()));
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T last(MarketDataCache cache, Listener listener, int count) throws InterruptedException {
        assertTrue(Fixture.await(() -> {
            drain(cache);
            return mReceived.getOrDefault(listener, List.of()).size() >= count;
        }), "item " + count + " for " + listener.getUser());
        List<Object> items = mReceived.get(listener);
        assertEquals(count, items.size(), "items for " + listener.getUser());
        return (T) items.get(count - 1);
    }

    @Test
    void listenersGetASnapshotThenDifferences() throws Throwable {
        NeexSpotDataClient data = Fixture.data();
        NeexSpotClient client = Fixture.client();
        MarketDataCache cache = data.getMarketDataCache();
        PairConfig pair = Fixture.addPair();
        String symbol = pair.getSymbol();
        long seller = Fixture.next(), buyer = Fixture.next();
        // Both clients must know the pair before any order is placed or the cache listener is set.
        assertTrue(Fixture.await(() -> client.getPair(symbol) != null && data.getPair(symbol) != null));

        Set<String> added = ConcurrentHashMap.newKeySet(), removed = ConcurrentHashMap.newKeySet();
        AtomicInteger updates = new AtomicInteger();
        cache.setListener(new MarketDataListener() {
            public void onPairAdded(Pair p) {
                added.add(p.getSymbol());
            }

            public void onPairRemoved(Pair p) {
                removed.add(p.getSymbol());
            }

            public void onUpdate() {
                updates.incrementAndGet();
            }
        });
        // This pair existed before setListener and is still reported to it. A second pair is then
        // added and removed to see both callbacks.
        assertTrue(Fixture.await(() -> added.contains(symbol)));
        PairConfig gone = Fixture.addPair();
        assertTrue(Fixture.await(() -> added.contains(gone.getSymbol())));
        Fixture.admin().removePair(gone.getSymbol());
        assertTrue(Fixture.await(() -> removed.contains(gone.getSymbol())));

        // Before the listeners: two asks and one trade
        client.placeOrder(limit(pair, seller, "", "-2", "10"));
        client.placeOrder(limit(pair, seller, "", "-1", "11"));
        client.placeOrder(market(pair, buyer, "1"));
        // The trade is awaited in the data client before the listeners are added, so it belongs in
        // their first snapshots.
        assertTrue(Fixture.await(() -> data.getTrades(symbol, 10) != null && data.getTrades(symbol, 10).size() == 1));
        Listener book = new Listener("book"), trades = new Listener("trades"), bars = new Listener("bars"), ticker = new Listener("ticker");
        // The book listener is registered for the range 0 to 5, and removing it later takes the
        // same arguments.
        cache.addOrderBookListener(symbol, 0, 5, book);
        cache.addTradeListener(symbol, trades);
        cache.addBarDataListener(symbol, BarData._1m, bars);
        cache.addTickerListener(symbol, ticker);

        // A new ask: the new listeners get full snapshots
        client.placeOrder(limit(pair, seller, "", "-1", "12"));
        OrderBook full = last(cache, book, 1);
        assertEquals(List.of("10", "11", "12"), full.getAsks().stream().map(l -> l.price.stripTrailingZeros().toPlainString()).toList());
        assertEquals(1, this.<TradeList>last(cache, trades, 1).size());
        BarData bars1 = last(cache, bars, 1);
        assertTrue(bars1.size() == 1 && bars1.get(0).tradeCount == 1);
        // The cache listener's onUpdate has been called at least once by now.
        assertTrue(updates.get() > 0);

        // A trade: differences only
        client.placeOrder(market(pair, buyer, "1"));
        OrderBook diff = last(cache, book, 2);
        // The book difference holds only the changed level: price 10 with amount 0, now empty.
        assertTrue(diff.getAsks().size() == 1 && same("10", diff.getAsks().get(0).price) && same("0", diff.getAsks().get(0).amount));
        TradeList newTrades = last(cache, trades, 2);
        // The trade difference holds only the new trade, whose id is 2.
        assertTrue(newTrades.size() == 1 && newTrades.get(0).tradeId == 2);
        BarData bars2 = last(cache, bars, 2);
        // The assertion requires the first bar of the update to start at the same time as before
        // and the last bar to close at the new trade price of 10.
        assertTrue(bars2.get(0).time == bars1.get(0).time && same("10", bars2.get(bars2.size() - 1).close));
        // The ticker is awaited by its trade count rather than by a number of items, since how
        // many ticker items arrive is not fixed. With the 10 level empty, the best ask is 11.
        assertTrue(awaitTicker(cache, ticker, 2) && same("11", last(ticker).askPrice));

        // Removed listeners get nothing more; a ticker listener on its own still hears of changes
        cache.removeOrderBookListener(symbol, 0, 5, book);
        cache.removeTradeListener(symbol, trades);
        cache.removeBarDataListener(symbol, BarData._1m, bars);
        client.placeOrder(market(pair, buyer, "1"));
        // The third buy takes 1 at 11, so the last price is 11 and the trade count is 3. Only the
        // ticker listener is still subscribed.
        assertTrue(awaitTicker(cache, ticker, 3) && same("11", last(ticker).last));
        cache.removeTickerListener(symbol, ticker);
        // The ticker's count is taken as it stands because it varies. The other three stay at the
        // two items already checked.
        Map<Listener, Integer> counts = Map.of(book, 2, trades, 2, bars, 2, ticker, mReceived.get(ticker).size());
        Listener other = new Listener("other");
        // A fresh trade listener added before the fourth buy gets a single snapshot holding all
        // four trades. Listeners removed earlier must not have gained any items.
        cache.addTradeListener(symbol, other);
        client.placeOrder(market(pair, buyer, "1"));
        assertEquals(4, this.<TradeList>last(cache, other, 1).size());
        counts.forEach((l, n) -> assertEquals(n, mReceived.get(l).size(), "items for " + l.getUser()));
    }

    /**
     * Returns the latest item handed to the ticker listener. Callers check containsKey first,
     * since get returns null for a listener that has no items yet.
     */
    private Ticker last(Listener ticker) {
        List<Object> items = mReceived.get(ticker);
        return (Ticker) items.get(items.size() - 1);
    }

    /**
     * Polls drain until the ticker's latest item reports the given trade count. It returns false
     * on timeout instead of failing, so the caller can combine it with further checks.
     */
    private boolean awaitTicker(MarketDataCache cache, Listener ticker, int tradeCount) throws InterruptedException {
        return Fixture.await(() -> {
            drain(cache);
            return mReceived.containsKey(ticker) && last(ticker).tradeCount == tradeCount;
        });
    }
}
