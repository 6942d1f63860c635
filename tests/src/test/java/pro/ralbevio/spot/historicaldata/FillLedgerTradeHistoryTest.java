/*
 * Checks the fill, ledger and trade reads of the historical data client against rows written
 * through the storages that History opens. Each test takes fresh base ids from History.nextId and
 * writes rows with small offsets from them, so rows left by other tests or earlier runs never
 * match its filters. All timestamps sit a few seconds before sTime, and the expected lists are
 * given as offsets that assertIds turns back into full ids. Most reads go through the client
 * itself; History.app() is used for the after and before loads that the client does not expose.
 */
package pro.ralbevio.spot.historicaldata;

import static org.junit.jupiter.api.Assertions.*;
import static pro.ralbevio.spot.historicaldata.History.dec;

import com.alibaba.fastjson.JSON;

import io.bitzmart.trading.results.MOrderFilledImmediately;
import io.bitzmart.trading.results.OrderFilled;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.ToLongFunction;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pro.ralbevio.spot.common.results.Ledger;

class FillLedgerTradeHistoryTest {
    /**
     * Set once per class after History.start; every row is written between 3000 and 997 ms before
     * it, so a window such as sTime - 2500 to sTime + 1000 picks out only the newer rows.
     */
    static long sTime;

    @BeforeAll
    static void start() throws Throwable {
        // History.start returns at once after its first successful run, so each test class can
        // call it.
        History.start();
        sTime = System.currentTimeMillis();
    }

    /**
     * Checks both the count and the order: with base id and ids 3, 2 it expects exactly id + 3
     * then id + 2. The extractor lets one helper serve fills, ledgers and trades.
     */
    static <E> void assertIds(List<E> entries, ToLongFunction<E> id, long base, int... ids) {
        assertEquals(ids.length, entries.size());
        for (int i = 0; i < ids.length; i++) {
            assertEquals(base + ids[i], id.applyAsLong(entries.get(i)));
        }
    }

    @Test
    void fillsLatestAndByRange() throws Exception {
        // user and id come from separate nextId calls, 100 apart, so the offsets used below (up to
        // id + 16) stay inside this test's own block.
        long user = History.nextId();
        long id = History.nextId();
        Pair pair = History.newPair();
        Pair other = History.newPair();
        BigDecimal fee = BigDecimal.ONE;
        History.save(History.sFills, List.of(
                new SpotFill(pair, new OrderFilled(sTime - 3000, id + 1, user, pair.getId(), id + 11, id + 12, id + 1, 10000, 100000000, fee, 1)),
                new SpotFill(pair, new MOrderFilledImmediately(sTime - 2000, id + 2, user, pair.getId(), id + 12, id + 11, id + 1, 10000, -50000000, fee, 2)),
                new SpotFill(pair, new OrderFilled(sTime - 1000, id + 3, user, pair.getId(), id + 13, id + 14, id + 2, 10100, 100000000, fee, 1)),
                new SpotFill(other, new OrderFilled(sTime - 1000, id + 4, user, other.getId(), id + 15, id + 16, id + 3, 10100, 100000000, fee, 1))));
        // Newest first and limited to two, so the result is 3, 2; fill 4 is left out because it
        // belongs to the other pair.
        List<SpotFill> latest = History.sClient.getFills(user, pair.getId(), 2);
        assertIds(latest, SpotFill::getFillId, id, 3, 2);
        // Fill 2 is the MOrderFilledImmediately one and is the fill that reads back with taker 1.
        // Its partner order id, id + 11, is the sixth constructor argument, which is the same
        // value fill 1 carries as its own order.
        SpotFill taker = latest.get(1);
        assertEquals(1, taker.getTaker());
        assertEquals(0, latest.get(0).getTaker());
        assertEquals(0, dec("-0.5").compareTo(taker.getQuantity()));
        assertEquals(id + 11, taker.getPartnerOrderId());
        // The lower time bound sTime - 2500 drops fill 1, which was written at sTime - 3000.
        assertIds(History.sClient.getFills(user, pair.getId(), sTime - 2500, sTime + 1000, 0, 0, 10), SpotFill::getFillId, id, 3, 2);
        // Pair id 0 reads every pair, so fill 4 appears. It shares its time with fill 3 and comes
        // back first.
        assertIds(History.sClient.getFills(user, 0, sTime - 10000, sTime + 1000, 0, 0, 10), SpotFill::getFillId, id, 4, 3, 2, 1);
        // An upper id bound of id + 3 removes fill 3 itself as well as fill 4, so the bound is
        // exclusive.
        assertIds(History.sClient.getFills(user, 0, sTime - 10000, sTime + 1000, id + 3, 0, 10), SpotFill::getFillId, id, 2, 1);
        // zero dates leave the range open
        assertIds(History.sClient.getFills(user, pair.getId(), 0, 0, 0, 0, 10), SpotFill::getFillId, id, 3, 2, 1);
        // ascending after the lower id bound, so the limit keeps the fills right after it, in that order
        assertIds(History.sClient.getFills(user, 0, sTime - 10000, sTime + 1000, 0, id + 1, 2), SpotFill::getFillId, id, 2, 3);
        // Same ascending order as the lower id bound above: the fills after id + 1 are taken
        // oldest first. A start time one minute back covers all of them.
        assertIds(History.app().getFillsAfter(user, pair.getId(), id + 1, sTime - 60000, 2), SpotFill::getFillId, id, 2, 3);
        // before no date: up to now; before a date past the ninety days searched: none
        assertIds(History.app().getFillsBefore(user, pair.getId(), 0, 0, 10), SpotFill::getFillId, id, 3, 2, 1);
        // The long literal keeps 91 * 86400000 (7862400000) from overflowing int. With no ids
        // given, assertIds expects an empty list.
        assertIds(History.app().getFillsBefore(user, pair.getId(), 0, sTime - 91 * 86400000L, 10), SpotFill::getFillId, id);
    }

    @Test
    void ledgersOfOneAsset() throws Exception {
        long user = History.nextId();
        long id = History.nextId();
        // The fourth Ledger argument is 1 for the first three rows and 2 for the last, and
        // getLedgers filters on it. Ledgers 2 and 3 share a time and carry a symbol string plus
        // the numbers 5 and 6. Ledger 1 carries 77 and 0 instead.
        History.save(History.sLedgers, List.of(
                new SpotLedger(new Ledger(sTime - 3000, id + 1, user, 1, 1, dec("100"), dec("100"), 77, 0)),
                new SpotLedger(new Ledger(sTime - 2000, id + 2, user, 1, 2, dec("-10"), dec("90"), 5, 6), "H-USDT"),
                new SpotLedger(new Ledger(sTime - 2000, id + 3, user, 1, 3, dec("-0.1"), dec("89.9"), 5, 6), "H-USDT"),
                new SpotLedger(new Ledger(sTime - 1000, id + 4, user, 2, 1, dec("1"), dec("1"), 78, 0))));
        // Ledgers 2 and 3 have the same time and come back 3 first; ledger 4 is excluded by the
        // asset filter.
        assertIds(History.sClient.getLedgers(user, 1, 2), SpotLedger::getLedgerId, id, 3, 2);
        // A limit of 0 returns all three matching rows, so zero means no limit here.
        List<SpotLedger> all = History.sClient.getLedgers(user, 1, 0);
        assertIds(all, SpotLedger::getLedgerId, id, 3, 2, 1);
        // stripTrailingZeros makes the text independent of the scale the amount and balance were
        // stored with, so ledger 3 reads as type 3, -0.1 and 89.9.
        assertEquals("3 -0.1 89.9", all.get(0).getType() + " " + all.get(0).getAmount().stripTrailingZeros() + " "
                + all.get(0).getBalance().stripTrailingZeros());
        // Both sides are parsed, so key order and spacing in the stored data do not matter. The
        // symbol, 5 and 6 of ledger 2 come back as symbol, trade_id and order_id.
        assertEquals(JSON.parseObject("{\"symbol\":\"H-USDT\",\"trade_id\":5,\"order_id\":6}"), JSON.parseObject(all.get(1).getData()));
        // Ledger 1 has no symbol, and its data holds only transfer_id 77; its trailing 0 adds no
        // key.
        assertEquals(JSON.parseObject("{\"transfer_id\":77}"), JSON.parseObject(all.get(2).getData()));
        // As with fills, the ledgers after id + 1 come back oldest first, and the limit of 2 keeps
        // ledgers 2 and 3.
        assertIds(History.app().getLedgersAfter(user, 1, id + 1, sTime - 60000, 2), SpotLedger::getLedgerId, id, 2, 3);
    }

    @Test
    void tradesOfOnePair() {
        long id = History.nextId();
        Pair pair = History.newPair();
        // Each trade is saved in its own call, so index runs before every write. Trade i has trade
        // id id + i, time sTime - 1000 + i and price 10000 + i, and no fee.
        for (int i = 1; i <= 3; i++) {
            History.save(History.sTrades, List.of(new SpotTrade(pair, new MOrderFilledImmediately(sTime - 1000 + i, id + 20 + i,
                    1, pair.getId(), id + 30 + i, id + 40 + i, id + i, 10000 + i, -100000000, null, 2))));
        }
        // The latest two, newest first: trades 3 and 2.
        List<SpotTrade> trades = History.sClient.getTrades(pair.getId(), 2);
        assertIds(trades, SpotTrade::getTradeId, id, 3, 2);
        // Trade 3's price of 10003 reads as "100.03" at quote scale 2, and its quantity of
        // -100000000 reads as "-1.00000000" at base scale 8, keeping all eight places. The side
        // reads as sell, and the time is sTime - 997.
        assertEquals(JSON.parseObject("{\"trade_id\":" + (id + 3) + ",\"price\":\"100.03\",\"qty\":\"-1.00000000\",\"side\":\"sell\","
                + "\"time\":" + (sTime - 997) + "}"), JSON.parseObject(trades.get(0).getData()));
    }
}
