/*
 * Checks OrderBook.diff. Levels found only in the earlier book come back with amount 0. Changed
 * and new levels keep the current amount, and unchanged ones are left out. The name and update id
 * come from the receiver. of and fill build books from flat price and amount arrays.
 */
package pro.ralbevio.spot.marketdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static pro.ralbevio.spot.marketdata.OrderBookBuilderTest.PRODUCT;
import static pro.ralbevio.spot.marketdata.OrderBookBuilderTest.book;

import java.util.List;

import org.junit.jupiter.api.Test;

class OrderBookTest {
    static OrderBook of(String name, long updateId, long[] bids, long[] asks) {
        OrderBook b = new OrderBook(name, updateId);
        fill(b.getBids(), bids);
        fill(b.getAsks(), asks);
        return b;
    }

    static void fill(List<PriceLevel> side, long[] pairs) {
        for (int i = 0; i < pairs.length; i += 2)
            side.add(new PriceLevel(PRODUCT, pairs[i], pairs[i + 1]));
    }

    @Test
    void diffKeepsChangedAndNewLevelsAndZeroesTheVanishedOnes() {
        // For example, bid 100:5 is the same in both and is dropped, 97 changes from 3 to 1, and
        // 98 disappeared so it comes back as 98:0.
        OrderBook now = of("n", 9, new long[] {100, 5, 99, 2, 97, 1, 96, 1}, new long[] {101, 1, 103, 2});
        OrderBook before = of("old", 8, new long[] {100, 5, 98, 1, 97, 3}, new long[] {101, 2, 102, 1, 103, 2, 104, 1});
        OrderBook d = now.diff(before);
        assertEquals("99:2,98:0,97:1,96:1 | 101:1,102:0,104:0", book(d));
        assertEquals("n", d.getName());
        assertEquals(9, d.getUpdateId());

        assertEquals(" | ", book(now.diff(now)));
        // An empty book against the earlier one zeroes every earlier level, on both sides.
        assertEquals("100:0,98:0,97:0 | 101:0,102:0,103:0,104:0", book(of("n", 9, new long[0], new long[0]).diff(before)));
    }
}
