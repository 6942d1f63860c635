/*
 * Checks the table ids, SQL condition and limit that each storage's load methods pass to
 * loadAllDataEntries. Each storage is an anonymous subclass whose loadAllDataEntries calls its
 * callback at once with "tables query limit" instead of running anything, and captured() returns
 * that string. indexed() gives every storage the same index over T0, so each assertion only
 * depends on the request's bounds and order. The static block has to run before the instance
 * fields are built, because building a storage binds a Handler to the current thread.
 */
package pro.ralbevio.spot.historicaldata;

import static org.junit.jupiter.api.Assertions.*;

import io.bitzmart.os.Looper;
import io.bitzmart.util.Callback;
import io.bitzmart.util.Holder;

import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import pro.ralbevio.spot.historicaldata.request.QuerySpotOrderRequest;

/** The tables and SQL each storage's loads hand to loadAllDataEntries (captured, not run). */
class StorageQueryTest {
    static final long H = DataTableIndex.INTERVAL;
    // table 0 two hours ago, table 1 from an hour ago to the end of the current hour
    static final long T0 = DataTableIndex.getLastIndexTime(System.currentTimeMillis()) - 2 * H;
    /**
     * Expected in the SQL when loadAllBefore gets -1 as its id bound, as in fillFilters.
     */
    static final long M = Long.MAX_VALUE;

    /**
     * T0 maps to table 0, while T0 + H and T0 + 2H both map to table 1, so table 1 spans two
     * intervals. The storage itself is returned so this can sit in a field initializer.
     */
    static <S extends DataStorage<?>> S indexed(S storage) {
        storage.mTableIndex.add(T0, 0);
        storage.mTableIndex.add(T0 + H, 1);
        storage.mTableIndex.add(T0 + 2 * H, 1);
        return storage;
    }

    /**
     * The overrides call back synchronously, so the Holder is already set when get() runs. If a
     * load never called back, the result would be null.
     */
    static String captured(Consumer<Callback<Object>> load) {
        Holder<Object> result = new Holder<>(null);
        load.accept(result::set);
        return (String) result.get();
    }

    static {
        Looper.prepare(); // a storage binds a Handler to its thread
    }

    /**
     * The null passed to the constructor and the ignored comparator play no part in the captured
     * text.
     */
    final SettledOrderStorage mOrders = indexed(new SettledOrderStorage(null) {
        @Override
        public void loadAllDataEntries(List<Long> t, String q, int l, Comparator<SpotOrder> c, Callback<Object> cb) {
            cb.call(t + " " + q + " " + l);
        }
    });
    final FillStorage mFills = indexed(new FillStorage(null) {
        @Override
        public void loadAllDataEntries(List<Long> t, String q, int l, Comparator<SpotFill> c, Callback<Object> cb) {
            cb.call(t + " " + q + " " + l);
        }
    });
    final TradeStorage mTrades = indexed(new TradeStorage(null) {
        @Override
        public void loadAllDataEntries(List<Long> t, String q, int l, Comparator<SpotTrade> c, Callback<Object> cb) {
            cb.call(t + " " + q + " " + l);
        }
    });

    /**
     * beforeTime is the lower bound: it shows up as `time` > T0. The window ends at T0 + 3H, past
     * the last index entry.
     */
    static QuerySpotOrderRequest request(long beforeId, long afterId, int status, String type) {
        QuerySpotOrderRequest r = new QuerySpotOrderRequest();
        r.userId = 5;
        r.beforeTime = T0;
        r.endTime = T0 + 3 * H;
        r.beforeId = beforeId;
        r.afterId = afterId;
        r.status = status;
        r.type = type;
        r.limit = 10;
        return r;
    }

    @Test
    void settledOrderFilters() {
        String time = " AND `time` > " + T0 + "  AND `time` < " + (T0 + 3 * H) + " ";
        // Every filter is set here: afterId 2 gives `event_id`> 2 and ascending order, beforeId 8
        // gives `event_id`< 8, status 3 is kept, and "Limit" maps to its type list.
        QuerySpotOrderRequest all = request(8, 2, 3, "Limit");
        all.pairId = 7;
        all.setOrderId(9);
        // ascending after a lower id bound: the tables too, oldest first
        assertEquals("[0, 1] `user_id`=5  AND `order_id`= 9  AND `pair_id`= 7  AND `event_id`> 2  AND `event_id`< 8 "
                + " AND `status` = 3  AND `type` in ( 128,132,129 )" + time + " ORDER BY `event_id` ASC 10",
                captured(cb -> mOrders.loadAllForQuerySpotOrderParam(all, cb)));
        // With afterId 0 and status 0 those conditions are left out. The order falls back to
        // descending, with the newest table first. The lower-case "market" is accepted as well.
        assertEquals("[1, 0] `user_id`=5  AND `event_id`< 8  AND `type` in ( 64,68,65 )" + time + " ORDER BY `event_id` DESC 10",
                captured(cb -> mOrders.loadAllForQuerySpotOrderParam(request(8, 0, 0, "market"), cb)));
        // When every id bound is 0 only the user and time conditions remain, and the limit 0 is
        // passed through unchanged.
        assertEquals("[1, 0] `user_id`=5 " + time + " ORDER BY `event_id` DESC 0",
                captured(cb -> mOrders.loadAll(5, 0, T0, T0 + 3 * H, 0, 0, 0, cb)));
        // A type with no mapping throws before any load is attempted.
        assertEquals("unsupported orderType stop", assertThrows(RuntimeException.class,
                () -> mOrders.loadAllForQuerySpotOrderParam(request(0, 0, 0, "stop"), cb -> { })).getMessage());
    }

    @Test
    void fillFilters() {
        String time = " AND `time` > " + T0 + "  AND `time` < " + (T0 + 3 * H) + " ";
        // pairId 7 adds its condition, and afterId 2 makes the order ascending with the tables
        // oldest first.
        assertEquals("[0, 1] `user_id`= 5  AND `pair_id`= 7  AND `fill_id`> 2  AND `fill_id`< 8 " + time + " ORDER BY `fill_id` ASC 4",
                captured(cb -> mFills.loadAll(5, 7, T0, T0 + 3 * H, 8, 2, 4, cb)));
        // pairId 0 drops the pair condition.
        assertEquals("[1, 0] `user_id`= 5  AND `fill_id`< 8 " + time + " ORDER BY `fill_id` DESC 4",
                captured(cb -> mFills.loadAll(5, 0, T0, T0 + 3 * H, 8, 0, 4, cb)));
        // before a time before the first table: no table
        assertEquals("[] `user_id`=5 AND `pair_id`=7 AND `fill_id`<" + M + " ORDER BY `fill_id` DESC 4",
                captured(cb -> mFills.loadAllBefore(5, 7, -1, T0 - 2 * H, 4, cb)));
        // loadAllAfter from T0 takes both tables oldest first. Its ORDER BY carries no direction
        // word.
        assertEquals("[0, 1] `user_id`=5 AND `pair_id`=7 AND `fill_id`>3 ORDER BY `fill_id` 4",
                captured(cb -> mFills.loadAllAfter(5, 7, 3, T0, 4, cb)));
    }

    @Test
    void tradeFilters() {
        // T0 + H - 1000 still lies inside table 0's interval, so only table 0 is searched.
        assertEquals("[0] `pair_id`=7 AND `trade_id`<9 ORDER BY `trade_id` DESC 4",
                captured(cb -> mTrades.loadAllBefore(7, 9, T0 + H - 1000, 4, cb)));
        assertEquals("[0, 1] `pair_id`=7 AND `trade_id`>3 ORDER BY `trade_id` 4",
                captured(cb -> mTrades.loadAllAfter(7, 3, T0, 4, cb)));
    }
}
