/*
 * Round-trip test of MarketData: every list is filled, the whole is written with toJSONString and
 * read back with parseJSON, and each list of the copy is compared with expected JSON text. The
 * helpers build framework fill and order-book events to feed the order book, its update batch, the
 * trade history and the 1m bars. The test then checks a ticker field set late, a BarData copy, an
 * empty MarketData and an update batch after commitUpdate.
 */
package pro.ralbevio.spot.marketdata.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.bitzmart.event.TimerCommand;
import io.bitzmart.trading.results.OrderFilled;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import pro.ralbevio.spot.common.PairConfig;

class MarketDataTest {
    static final String S = "BTC-USDT";

    /**
     * The first argument is tradeId * 1000, which appears as the second column of the trade JSON
     * (trade 2 gives 2000). A negative quantity picks 2 as the last argument and 1 otherwise, and
     * the expected JSON lists such a fill unsigned, as [2,2000,101,3,2].
     */
    static OrderFilled fill(long tradeId, long price, long quantity) {
        return new OrderFilled(tradeId * 1000, 1, 1, 1, 1, 2, tradeId, price, quantity, BigDecimal.ZERO, quantity > 0 ? 1 : 2);
    }

    /**
     * Fully qualified because this package has its own OrderBookUpdate, the batch built below.
     */
    static io.bitzmart.trading.events.OrderBookUpdate level(long id, int side, long price, long amount) {
        return new io.bitzmart.trading.events.OrderBookUpdate(id, side, price, amount);
    }

    /**
     * Asserts that the list holds exactly one entry, so each check also proves the round trip
     * neither dropped nor duplicated one.
     */
    static <T> T first(DataList<T> list) {
        assertEquals(1, list.size());
        return list.iterator().next();
    }

    @Test
    void everyListComesBackFromItsJson() {
        MarketData d = new MarketData(7);
        d.addedAssets.add(new Asset(1, "BTC"));
        d.removedAssets.add(3);
        PairConfig pair = PairConfig.parseJSON("{\"id\":1,\"symbol\":\"BTC-USDT\",\"base\":\"BTC\",\"quote\":\"USDT\","
                + "\"baseScale\":8,\"quoteScale\":8,\"quoteIncrement\":\"0.01\"}");
        d.addedPairs.add(pair);
        d.removedPairs.add(4);

        OrderBook book = new OrderBook(S);
        book.on(level(5, 1, 100, 2));
        book.on(level(6, -1, 101, 3));
        d.orderBooks.add(book);
        // A level of the snapshot that goes is reported with 0; one that comes and goes within the
        // batch is not reported at all.
        OrderBookUpdate update = new OrderBookUpdate(book);
        // In the expected JSON, f and l are the ids of the first and last level applied, 7 and 10,
        // even though level 10 leaves no trace.
        update.on(level(7, 1, 100, 0));
        update.on(level(8, 1, 99, 4));
        update.on(level(9, -1, 102, 1));
        update.on(level(10, -1, 102, 0));
        d.orderBookUpdates.add(update);

        // With 2 as the second argument, only the last two of the three fills survive: trades 2
        // and 3 in kept.
        TradeHistory trades = new TradeHistory(S, 2);
        trades.on(fill(1, 100, 5));
        trades.on(fill(2, 101, -3));
        trades.on(fill(3, 102, 1));
        d.trades.add(trades);
        // The same history in both lists gives the same JSON for each.
        d.tradeUpdates.add(trades);

        BarData bars = new BarData(S, 5);
        BarDataItemList m1 = bars.get(BarData._1m);
        m1.add(new BarDataItem(new TimerCommand(60000), 100));
        // Both fills land in the bar at 60000. That gives high 105, low 103, close 103, volume 4 +
        // 1 = 5 and amount 105 * 4 + 103 * 1 = 523, as expected below.
        m1.onOrderFilled(fill(1, 105, -4));
        m1.onOrderFilled(fill(2, 103, 1));
        m1.add(new BarDataItem(new TimerCommand(120000), 103));
        // Marks the bars so far as sent, so the update list starts at the newest of them, 120000,
        // and holds two 1m bars, not three.
        m1.clearNewItems();
        m1.add(new BarDataItem(new TimerCommand(180000), 103));
        d.barData.add(bars);
        d.barDataUpdates.add(bars);

        Ticker ticker = new Ticker();
        ticker.symbol = S;
        ticker.last = new BigDecimal("1.50");
        ticker.askQty = new BigDecimal("0.0001");
        ticker.tradeCount = 3;
        ticker.firstTradeId = 1;
        d.tickers.add(ticker);

        MarketData r = MarketData.parseJSON(d.toJSONString());
        assertEquals(7, r.updateId);
        assertFalse(r.isEmpty());
        assertEquals("{\"i\":1,\"s\":\"BTC\"}", first(r.addedAssets).toJSONString());
        assertEquals(3, first(r.removedAssets));
        assertEquals(pair.toJSONString(), first(r.addedPairs).toJSONString());
        assertEquals(4, first(r.removedPairs));
        assertEquals("{\"s\":\"BTC-USDT\",\"i\":6,\"b\":[[100,2]],\"a\":[[101,3]]}", first(r.orderBooks).toJSONString());
        assertEquals("{\"s\":\"BTC-USDT\",\"f\":7,\"l\":10,\"b\":[[99,4],[100,0]],\"a\":[]}",
                first(r.orderBookUpdates).toJSONString());
        String kept = "{\"s\":\"BTC-USDT\",\"e\":[[2,2000,101,3,2],[3,3000,102,1,1]]}";
        assertEquals(kept, first(r.trades).toJSONString());
        assertEquals(kept, first(r.tradeUpdates).toJSONString());
        // The first bar: opened by its first fill, volume and amount without the sign.
        assertEquals("{\"t\":60000,\"e\":[[60000,105,105,103,103,5,523,1,2],"
                + "[120000,103,103,103,103,0,0,0,0],[180000,103,103,103,103,0,0,0,0]]}",
                first(r.barData).get(BarData._1m).jsonAllItems.toString());
        assertTrue(first(r.barData).get(BarData._1M).isEmpty());
        // Updates carry only 1m bars, from the newest one sent before on.
        BarData sent = first(r.barDataUpdates);
        assertEquals(2, sent.get(BarData._1m).size());
        assertEquals(120000, sent.get(BarData._1m).getFirst().time);
        assertTrue(sent.get(BarData._5m).isEmpty());
        assertEquals(ticker.toJSONString(), first(r.tickers).toJSONString());
        // A field set after the JSON was built shows in the next JSON.
        ticker.volume = BigDecimal.TEN;
        assertTrue(ticker.toJSONString().contains("\"v\":10,"), ticker.toJSONString());
        // A copy holds the bars of every interval.
        BarData copy = new BarData(bars);
        for (BarDataItemList list : bars.lists())
            assertEquals(list.jsonAllItems.toString(), copy.get(list.mTimeInterval).jsonAllItems.toString());

        MarketData empty = MarketData.parseJSON(new MarketData(8).toJSONString());
        assertEquals(8, empty.updateId);
        assertTrue(empty.isEmpty());

        // After a commit the next batch chains on: ids start again and the levels it added count as
        // known.
        update.commitUpdate();
        assertFalse(update.isUpdated());
        // Level 99 came in the committed batch, so removing it now gives [99,0], with f and l both
        // 11.
        update.on(level(11, 1, 99, 0));
        assertEquals("{\"s\":\"BTC-USDT\",\"f\":11,\"l\":11,\"b\":[[99,0]],\"a\":[]}", update.toJSONString());
    }
}
