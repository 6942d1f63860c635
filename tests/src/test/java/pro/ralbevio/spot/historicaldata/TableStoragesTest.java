/*
 * Covers storages that take the database config directly and run on the test thread rather than
 * through History.run. These are PairStorage, BarDataStorage and the application's
 * UnfilledOrderStorage, and the rows they write are checked with History.query. The last test runs
 * the client's main with a timeout.
 */
package pro.ralbevio.spot.historicaldata;

import static org.junit.jupiter.api.Assertions.*;
import static pro.ralbevio.spot.historicaldata.History.dec;
import static pro.ralbevio.spot.historicaldata.History.query;

import io.bitzmart.util.TimeUtils;

import java.math.BigInteger;
import java.time.Duration;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pro.ralbevio.spot.common.requests.*;
import pro.ralbevio.spot.marketdata.rpc.BarDataItem;

/** The storages of one plain table, and the client's main. */
class TableStoragesTest {
    @BeforeAll
    static void start() throws Throwable {
        History.start();
    }

    @Test
    void pairsSavedLoadedAndDeleted() throws Exception {
        // init has to run before saveAll.
        PairStorage storage = new PairStorage(History.sConfig);
        storage.init();
        Pair a = History.newPair();
        Pair b = History.newPair();
        storage.saveAll(List.of(a, b));
        // Configs are compared as JSON text, and contains is used because the table can also hold
        // pairs from other tests and runs.
        List<String> pairs = storage.loadAll().stream().map(p -> p.getConfig().toJSONString()).toList();
        assertTrue(pairs.contains(a.getConfig().toJSONString()) && pairs.contains(b.getConfig().toJSONString()));
        // Deletes by a set of ids; the reload afterwards must hold neither pair.
        storage.deleteAll(Set.of(a.getId(), b.getId()));
        assertTrue(storage.loadAll().stream().noneMatch(p -> p.getId() == a.getId() || p.getId() == b.getId()));
    }

    @Test
    void barsUpToFiveMinutesGoToTheDailyTable() throws Exception {
        Pair pair = History.newPair();
        // The bar time is now rounded by TimeUtils.lastTimeout with a one-hour step.
        long time = TimeUtils.lastTimeout(System.currentTimeMillis(), 3600000L);
        BarDataItem item = new BarDataItem(time, 10000, 10100, 9900, 10050, BigInteger.valueOf(200000000),
                BigInteger.valueOf(2010000000000L), 1, 2);
        // The same bar at the 1-minute, 5-minute and 1-hour intervals.
        List<SpotBarData> bars = List.of(new SpotBarData(pair, 60000L, item), new SpotBarData(pair, 300000L, item),
                new SpotBarData(pair, 3600000L, item));
        BarDataStorage storage = new BarDataStorage(History.sConfig);
        storage.saveAllEntries(bars);
        // Each interval still appears only once in the queries below.
        storage.saveAllEntries(bars); // saved again: the duplicates are skipped
        String sql = "SELECT `time_interval` FROM `%s` WHERE `pair_id`=? ORDER BY 1";
        // The 60000 and 300000 bars land in the table named by TimeUtils.day(time), and the
        // 3600000 bar lands in the plain table. ORDER BY 1 fixes the order of the result.
        assertEquals(List.of("60000", "300000"), query(String.format(sql, "neex_spot_bardata_" + TimeUtils.day(time)), pair.getId()));
        assertEquals(List.of("3600000"), query(String.format(sql, "neex_spot_bardata"), pair.getId()));
        String data = query("SELECT `data` FROM `neex_spot_bardata` WHERE `pair_id`=?", pair.getId()).get(0);
        // The stored amount of 2010000000000 reads back from the data JSON as 201.
        assertEquals(0, dec("201").compareTo(com.alibaba.fastjson.JSON.parseObject(data).getBigDecimal("amount")));
    }

    /** The application's own UnfilledOrderStorage, created and initialized with the others. */
    @Test
    void unfilledOrdersOfTheApplication() throws Exception {
        // Taken from the client's application, so it is the instance the client initialized.
        UnfilledOrderStorage storage = History.app().getUnfilledOrderStorage();
        Pair pair = History.newPair();
        long user = History.nextId();
        long id = History.nextId();
        long time = System.currentTimeMillis();
        MStopOrderHR stop = History.hr(new MStopOrderHR(), user, "-1");
        stop.triggerPrice = dec("95");
        // Two stop orders with status 0, built from the same request and settled at time - 1000
        // and at time.
        storage.saveAll(List.of(History.settled(pair, new MStopOrder(stop, pair), id + 1, id + 1, id + 1, 0, time - 1000),
                History.settled(pair, new MStopOrder(stop, pair), id + 2, id + 2, id + 2, 0, time)));
        // Only order id + 2 survives deleteBefore(time); its data holds just the trigger price,
        // formatted as "95.00".
        storage.deleteBefore(time);
        assertEquals(List.of((id + 2) + "{\"trigger_price\":\"95.00\"}"),
                query("SELECT CONCAT(`order_id`, `data`) FROM `neex_spot_unfilled_order` WHERE `user_id`=?", user));
    }

    @Test
    void mainStartsAgainstTheStandInAndMariaDB() {
        // The preemptive timeout runs main on another thread and fails the test if it has not
        // returned within 30 s.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> NeexSpotHistoricalDataClient.main(new String[0]));
    }
}
