/*
 * Tests TradeListBuilder with its second argument set to 10. It covers dropping repeated ids,
 * evicting the oldest trades, slicing by count and start id, and what each listener receives per
 * buildUpdate round. history makes runs of consecutive trades, and take groups the received lists
 * by listener.
 */
package pro.ralbevio.spot.marketdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static pro.ralbevio.spot.marketdata.OrderBookBuilderTest.PRODUCT;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import pro.ralbevio.spot.marketdata.rpc.TradeHistory;

class TradeListBuilderTest {
    /**
     * Trade id runs from `from` to `to` inclusive, with time id * 1000 and price 100 + id.
     */
    static TradeHistory history(long from, long to) {
        TradeHistory h = new TradeHistory("X-Y", 100);
        for (long id = from; id <= to; id++)
            h.add(new pro.ralbevio.spot.marketdata.rpc.Trade(id, id * 1000, 100 + id, 1, 1));
        return h;
    }

    static List<Long> ids(TradeList list) {
        List<Long> ids = new ArrayList<>();
        for (Trade e : list)
            ids.add(e.tradeId);
        return ids;
    }

    @Test
    void slicesByCountAndStartId() {
        TradeListBuilder b = new TradeListBuilder(PRODUCT, 10);
        b.update(history(1, 3));
        // Repeated ids are dropped; past the capacity the oldest go.
        b.update(history(2, 8));
        assertEquals(List.of(1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L), ids(b.build()));
        b.update(history(9, 12));
        TradeList all = b.build();
        // Adding 9 to 12 to ids 1 to 8 makes twelve trades; the oldest two are evicted, leaving
        // ten.
        assertEquals(List.of(3L, 4L, 5L, 6L, 7L, 8L, 9L, 10L, 11L, 12L), ids(all));

        // build(count, start): with start 0 it returns the newest 3, and with start 11 it returns
        // at most 4 trades from id 11 onward.
        assertEquals(List.of(10L, 11L, 12L), ids(b.build(3, 0)));
        assertEquals(List.of(11L, 12L), ids(b.build(4, 11)));
        assertEquals(List.of(5L, 6L, 7L, 8L, 9L, 10L, 11L, 12L), ids(b.build(10, 5)));

        assertEquals(List.of(10L, 11L, 12L), ids(new TradeList(all, 3, 0)));
        assertEquals(List.of(5L, 6L, 7L), ids(new TradeList(all, 3, 5)));
        // Start id 1 lies before the oldest kept trade, so the slice begins at 3. Id 13 lies past
        // the newest, so the slice is empty.
        assertEquals(List.of(3L, 4L, 5L), ids(new TradeList(all, 3, 1)));
        assertEquals(List.of(), ids(new TradeList(all, 3, 13)));
    }

    @Test
    void listenersGetTheBufferThenOnlyNewTrades() {
        TradeListBuilder b = new TradeListBuilder(PRODUCT, 10);
        Listener l1 = new Listener(1), l2 = new Listener(2);
        // Listening before any trade: an empty list, then the first trades.
        b.addListener(l1);
        // A new listener gets an item even when the buffer is empty.
        assertEquals(Map.of(l1, List.of(List.of())), take(b));
        b.update(history(1, 3));
        assertEquals(Map.of(l1, List.of(List.of(1L, 2L, 3L))), take(b));

        // Trades that came while nobody listened reach a later listener once, in its snapshot.
        b.removeListener(l1);
        b.update(history(4, 5));
        b.addListener(l2);
        assertEquals(Map.of(l2, List.of(List.of(1L, 2L, 3L, 4L, 5L))), take(b));
        b.update(history(6, 6));
        b.addListener(l1);
        // l2 gets only the trade that arrived since its snapshot, while l1 gets the whole buffer
        // as its snapshot.
        assertEquals(Map.of(l2, List.of(List.of(6L)), l1, List.of(List.of(1L, 2L, 3L, 4L, 5L, 6L))), take(b));
        b.update(history(7, 7));
        assertEquals(Map.of(l1, List.of(List.of(7L)), l2, List.of(List.of(7L))), take(b));

        // A refresh sends the whole new list to everyone, once.
        b.refresh(history(20, 21));
        assertEquals(Map.of(l1, List.of(List.of(20L, 21L)), l2, List.of(List.of(20L, 21L))), take(b));
    }

    /** What each listener receives from one round. */
    static Map<Listener, List<List<Long>>> take(TradeListBuilder b) {
        Update u = new Update();
        b.buildUpdate(u);
        Map<Listener, List<List<Long>>> result = new HashMap<>();
        for (Update.Item<TradeList> e : u.getTrades())
            for (Listener l : e.getListeners())
                result.computeIfAbsent(l, k -> new ArrayList<>()).add(ids(e.getData()));
        return result;
    }
}
