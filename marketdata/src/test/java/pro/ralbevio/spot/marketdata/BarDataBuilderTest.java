package pro.ralbevio.spot.marketdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pro.ralbevio.spot.marketdata.OrderBookBuilderTest.PRODUCT;

import java.math.BigInteger;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BarDataBuilderTest {
    static final long M = BarData._1m;

    /** A 1m bar; the amount is volume times close, enough to follow the sums. */
    static pro.ralbevio.spot.marketdata.rpc.BarDataItem minute(long time, long o, long h, long l, long c, long v, long first, long count) {
        return new pro.ralbevio.spot.marketdata.rpc.BarDataItem(time, o, h, l, c,
                BigInteger.valueOf(v), BigInteger.valueOf(v * c), first, count);
    }

    static pro.ralbevio.spot.marketdata.rpc.BarData minutes(pro.ralbevio.spot.marketdata.rpc.BarDataItem... items) {
        pro.ralbevio.spot.marketdata.rpc.BarData data = new pro.ralbevio.spot.marketdata.rpc.BarData("X-Y", 10);
        for (pro.ralbevio.spot.marketdata.rpc.BarDataItem e : items)
            data.get(M).add(e);
        return data;
    }

    /** "time-offset o/h/l/c v amount first count" per bar, times relative to base in minutes. */
    static List<String> bars(BarDataBuilder b, long interval, long from, long base) {
        List<String> result = new ArrayList<>();
        for (BarDataItem e : b.build(interval, from))
            result.add((e.time - base) / M + " " + e.open + "/" + e.high + "/" + e.low + "/" + e.close + " "
                    + e.volume + " " + e.amount + " " + e.firstTradeId + " " + e.tradeCount);
        return result;
    }

    @Test
    void newMinutesMergeIntoEveryIntervalAndAGapAsksForARefresh() {
        long t = Instant.parse("2024-01-01T10:00:00Z").toEpochMilli();
        BarDataBuilder b = new BarDataBuilder(PRODUCT);
        b.refresh(minutes());
        assertTrue(b.update(minutes(
                minute(t + 3 * M, 100, 110, 95, 105, 2, 1, 2),
                minute(t + 4 * M, 105, 120, 104, 106, 3, 3, 3),
                minute(t + 5 * M, 106, 107, 90, 91, 1, 6, 1))));
        assertEquals(3, b.build(M, 0).size());
        assertEquals(List.of("0 100/120/95/106 5 528 1 5", "5 106/107/90/91 1 91 6 1"), bars(b, BarData._5m, 0, t));
        assertEquals(List.of("0 100/120/90/91 6 619 1 6"), bars(b, BarData._1h, 0, t));

        // The last minute comes again with more trades: its old share is replaced, not added twice.
        assertTrue(b.update(minutes(
                minute(t + 5 * M, 106, 108, 89, 92, 4, 6, 3),
                minute(t + 6 * M, 92, 92, 92, 92, 1, 9, 1))));
        assertEquals(List.of("0 100/120/95/106 5 528 1 5", "5 106/108/89/92 5 460 6 4"), bars(b, BarData._5m, 0, t));
        assertEquals(List.of("0 100/120/89/92 10 988 1 9"), bars(b, BarData._1d, 0, t - 10 * 60 * M));
        // from selects the bar holding that time and the later ones.
        assertEquals(3, b.build(M, t + 4 * M + 1).size());

        // A batch that does not start at the last minute is a gap: reported once, then updates are
        // dropped until the next snapshot.
        assertFalse(b.update(minutes(minute(t + 8 * M, 1, 1, 1, 1, 1, 20, 1))));
        assertTrue(b.update(minutes(minute(t + 6 * M, 1, 1, 1, 1, 1, 9, 1))));
        assertEquals("6 92/92/92/92 1 92 9 1", bars(b, M, t + 6 * M, t).get(0));
        b.refresh(minutes());
        assertTrue(b.update(minutes(minute(t + 8 * M, 1, 1, 1, 1, 1, 20, 1))));
        assertEquals(List.of("8 1/1/1/1 1 1 20 1"), bars(b, M, 0, t));
    }

    @Test
    void monthBarsFollowTheCalendar() {
        long t = Instant.parse("2024-03-31T23:58:00Z").toEpochMilli();
        long april = Instant.parse("2024-04-01T00:00:00Z").toEpochMilli();
        BarDataBuilder b = new BarDataBuilder(PRODUCT);
        b.refresh(minutes());
        b.update(minutes(minute(t, 10, 10, 10, 10, 1, 1, 1), minute(t + M, 11, 11, 11, 11, 1, 2, 1),
                minute(april, 12, 12, 12, 12, 1, 3, 1), minute(april + M, 13, 13, 13, 13, 1, 4, 1)));
        long march = Instant.parse("2024-03-01T00:00:00Z").toEpochMilli();
        assertEquals(List.of("0 10/11/10/11 2 21 1 2", (april - march) / M + " 12/13/12/13 2 25 3 2"),
                bars(b, BarData._1M, 0, march));
        assertEquals(2, b.build(BarData._1d, 0).size());
        // Weeks count from the epoch (Thursdays), so this one spans the month change.
        assertEquals(List.of("0 10/13/10/13 4 46 1 4"),
                bars(b, BarData._1w, 0, Instant.parse("2024-03-28T00:00:00Z").toEpochMilli()));
    }
}
