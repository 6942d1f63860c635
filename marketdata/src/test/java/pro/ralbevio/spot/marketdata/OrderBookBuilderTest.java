/*
 * Tests OrderBookBuilder on the X-Y product. It covers aggregation into rounded price buckets,
 * chaining of update ids with gap handling, and the per-listener items that buildUpdate queues.
 * snapshot and diff build the rpc messages from JSON. book writes any book as "bids | asks" in raw
 * units. The product and book helpers are shared by the other market data tests.
 */
package pro.ralbevio.spot.marketdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import io.bitzmart.trading.Product;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import pro.ralbevio.spot.common.PairConfig;
import pro.ralbevio.spot.marketdata.rpc.OrderBookUpdate;

class OrderBookBuilderTest {
    /**
     * With scales 0 and an increment of 1, raw units are the prices and amounts exactly as
     * written.
     */
    static final Product PRODUCT = new Product(PairConfig.parseJSON(
            "{\"id\":1,\"symbol\":\"X-Y\",\"base\":\"X\",\"quote\":\"Y\",\"baseScale\":0,\"quoteScale\":0,\"quoteIncrement\":\"1\"}"));

    static pro.ralbevio.spot.marketdata.rpc.OrderBook snapshot(long id, String bids, String asks) {
        return pro.ralbevio.spot.marketdata.rpc.OrderBook.parseFrom(JSON.parseObject(
                "{\"s\":\"X-Y\",\"i\":" + id + ",\"b\":" + bids + ",\"a\":" + asks + "}"));
    }

    static OrderBookUpdate diff(long first, long last, String bids, String asks) {
        return OrderBookUpdate.parseFrom(JSON.parseObject(
                "{\"s\":\"X-Y\",\"f\":" + first + ",\"l\":" + last + ",\"b\":" + bids + ",\"a\":" + asks + "}"));
    }

    /** "price:amount,..." in list order, from the raw units. */
    static String levels(List<PriceLevel> side) {
        return side.stream().map(e -> e.priceLong + ":" + e.amountLong).collect(Collectors.joining(","));
    }

    static String book(OrderBook b) {
        return levels(b.getBids()) + " | " + levels(b.getAsks());
    }

    @Test
    void aggregatesIntoRoundedBucketsAndRemovesEmptiedOnes() {
        // Scale 1 rounds to 100, scale 2 to 1000; bids round down, asks up.
        OrderBookBuilder b = new OrderBookBuilder(PRODUCT, 2, 2);
        // Worked example at scale 1. The bids 12345:5 and 12399:2 round down into 12300:7, and
        // 12250:1 into 12200:1. The asks 12401:3 and 12500:4 round up into 12500:7, and 13001 into
        // 13100.
        b.refresh(snapshot(100, "[[12345,5],[12399,2],[12250,1]]", "[[12401,3],[12500,4],[13001,1]]"));
        assertEquals("12399:2,12345:5,12250:1 | 12401:3,12500:4,13001:1", book(b.build(0, 10)));
        assertEquals("12300:7,12200:1 | 12500:7,13100:1", book(b.build(1, 10)));
        assertEquals("12000:8 | 13000:7,14000:1", book(b.build(2, 10)));
        // The second argument caps the levels per side.
        assertEquals("12300:7 | 12500:7", book(b.build(1, 1)));

        // A changed raw level moves its bucket by the difference; a removed one takes its share out.
        assertTrue(b.update(diff(101, 103, "[[12345,8],[12399,0]]", "[[12450,2],[12500,0]]")));
        // Ids 101 to 103 follow snapshot 100. Bucket 12300 becomes 7 + 3 (12345 goes from 5 to 8)
        // - 2 (12399 removed) = 8. Ask bucket 12500 becomes 7 + 2 (new 12450) - 4 (12500 removed)
        // = 5.
        assertEquals("12345:8,12250:1 | 12401:3,12450:2,13001:1", book(b.build(0, 10)));
        assertEquals("12300:8,12200:1 | 12500:5,13100:1", book(b.build(1, 10)));
        assertEquals("12000:9 | 13000:5,14000:1", book(b.build(2, 10)));

        assertTrue(b.update(diff(104, 104, "[[12345,0],[12250,0]]", "[]")));
        // Once both bid levels are gone, their buckets at every scale vanish instead of staying at
        // 0.
        assertEquals(" | 12500:5,13100:1", book(b.build(1, 10)));
        assertEquals(" | 13000:5,14000:1", book(b.build(2, 10)));
    }

    @Test
    void updatesMustChainAndAGapWaitsForARefresh() {
        OrderBookBuilder b = new OrderBookBuilder(PRODUCT, 0, 0);
        // Before the first snapshot updates are dropped without asking for one.
        assertTrue(b.update(diff(1, 1, "[[10,1]]", "[]")));
        assertEquals(" | ", book(b.build(0, 10)));

        b.refresh(snapshot(100, "[[10,1]]", "[]"));
        assertTrue(b.update(diff(101, 105, "[[11,1]]", "[]")));
        // The book's update id follows the last id of the chained diff.
        assertEquals(105, b.build(0, 10).getUpdateId());
        // 107 skips 106: the gap is reported once, then updates are dropped until a refresh.
        assertFalse(b.update(diff(107, 107, "[[12,1]]", "[]")));
        // Returns true, but level 13 does not reach the book.
        assertTrue(b.update(diff(106, 106, "[[13,1]]", "[]")));
        assertEquals("11:1,10:1 | ", book(b.build(0, 10)));

        // A refresh accepts any new id, and chaining restarts from 200.
        b.refresh(snapshot(200, "[[20,1]]", "[]"));
        assertTrue(b.update(diff(201, 201, "[[21,1]]", "[]")));
        assertEquals("21:1,20:1 | ", book(b.build(0, 10)));
    }

    @Test
    void listenersGetASnapshotThenDifferences() {
        OrderBookBuilder b = new OrderBookBuilder(PRODUCT, 0, 0);
        b.refresh(snapshot(100, "[[100,1],[99,2],[98,3]]", "[[101,1]]"));
        Listener l1 = new Listener(1), l2 = new Listener(2);

        b.addListener(0, 2, l1);
        Update u = take(b);
        assertEquals(1, u.getOrderBooks().size());
        assertItem(u.getOrderBooks().get(0), "100:1,99:2 | 101:1", l1);

        b.update(diff(101, 101, "[[100,5]]", "[]"));
        u = take(b);
        assertEquals(1, u.getOrderBooks().size());
        assertItem(u.getOrderBooks().get(0), "100:5 | ", l1);

        // Below the listened depth: nothing to send.
        b.update(diff(102, 102, "[[98,4]]", "[]"));
        assertTrue(take(b).getOrderBooks().isEmpty());

        // A new listener gets the whole book, the old one nothing.
        b.addListener(0, 2, l2);
        u = take(b);
        assertEquals(1, u.getOrderBooks().size());
        assertItem(u.getOrderBooks().get(0), "100:5,99:2 | 101:1", l2);

        // A level leaving the view is sent with amount 0, the one moving in with its amount.
        b.update(diff(103, 103, "[[100,0]]", "[]"));
        u = take(b);
        assertEquals(1, u.getOrderBooks().size());
        // Removing 100 pulls 98 into the top two bids. Both listeners now share one item.
        assertItem(u.getOrderBooks().get(0), "100:0,98:4 | ", l1, l2);

        // After a gap and its refresh every listener gets the whole book again.
        assertFalse(b.update(diff(105, 105, "[[97,1]]", "[]")));
        b.refresh(snapshot(110, "[[90,1]]", "[]"));
        u = take(b);
        assertEquals(1, u.getOrderBooks().size());
        assertItem(u.getOrderBooks().get(0), "90:1 | ", l1, l2);
        assertEquals(110, u.getOrderBooks().get(0).getData().getUpdateId());
    }

    static Update take(OrderBookBuilder b) {
        Update u = new Update();
        b.buildUpdate(u);
        return u;
    }

    static void assertItem(Update.Item<OrderBook> item, String levels, Listener... listeners) {
        assertEquals(levels, book(item.getData()));
        // Listeners are compared as sets, so their order in the item does not matter.
        assertEquals(Set.of(listeners), Set.copyOf(item.getListeners()));
    }
}
