/*
 * Drives the admin and trading clients on a new pair, then checks that the data client's reads
 * show the result: pair and asset lookups, the order book, trades with and without a starting
 * trade id, bars, a balance, single orders and active orders. A second data client set up with
 * admin server info alone then returns null from every read. The static builders and same are
 * shared by the other data tests.
 */
package pro.ralbevio.spot.data;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import pro.ralbevio.spot.client.NeexSpotClient;
import pro.ralbevio.spot.common.PairConfig;
import pro.ralbevio.spot.common.requests.MLimitOrderHR;
import pro.ralbevio.spot.common.requests.MMarketOrderHR;
import pro.ralbevio.spot.marketdata.BarData;
import pro.ralbevio.spot.marketdata.OrderBook;
import pro.ralbevio.spot.marketdata.TradeList;
import pro.ralbevio.spot.tests.Fixture;
import pro.ralbevio.spot.userdata.Order;

/** Reads of the data client: what the admin and trading clients did, and null without the requirement. */
public class NeexSpotDataClientTest {

    /**
     * Unlike Trading.limit, the quantity is always parsed, so a null qty throws.
     */
    public static MLimitOrderHR limit(PairConfig pair, long user, String clientOrderId, String qty, String price) {
        MLimitOrderHR o = new MLimitOrderHR();
        o.productSymbol = pair.getSymbol();
        o.userId = user;
        o.clientOrderId = clientOrderId;
        o.quantity = new BigDecimal(qty);
        o.price = new BigDecimal(price);
        return o;
    }

    public static MMarketOrderHR market(PairConfig pair, long user, String qty) {
        MMarketOrderHR o = new MMarketOrderHR();
        o.productSymbol = pair.getSymbol();
        o.userId = user;
        o.quantity = new BigDecimal(qty);
        return o;
    }

    /**
     * Compares by value ignoring scale, and answers false for null instead of failing, so it can
     * sit inside await conditions.
     */
    public static boolean same(String expected, BigDecimal actual) {
        return actual != null && new BigDecimal(expected).compareTo(actual) == 0;
    }

    @Test
    void readsWhatAdminAndTradingDid() throws Throwable {
        NeexSpotDataClient data = Fixture.data();
        NeexSpotClient client = Fixture.client();
        PairConfig pair = Fixture.addPair();
        String symbol = pair.getSymbol();
        long seller = Fixture.next(), buyer = Fixture.next();
        // The data client learns of the pair asynchronously, so the reads wait until both clients
        // have it.
        assertTrue(Fixture.await(() -> client.getPair(symbol) != null && data.getPair(symbol) != null));
        assertEquals(pair.getId(), data.getPair(symbol).getId());
        assertTrue(data.getAllPairs().stream().anyMatch(p -> p.getSymbol().equals(symbol)));
        int quoteId = data.getAsset(pair.getQuote()).getId();
        assertEquals(pair.getBase(), data.getAsset(pair.getBase()).getSymbol());

        Fixture.admin().transfer(Fixture.next(), buyer, pair.getQuote(), new BigDecimal("100"));
        // Asks of 2 at 10 and 1 at 11 are placed, then a market buy of 1 takes 1 at 10, paid from
        // the buyer's 100 quote.
        Order first = client.placeOrder(limit(pair, seller, "s" + seller, "-2", "10"));
        client.placeOrder(limit(pair, seller, "", "-1", "11"));
        client.placeOrder(market(pair, buyer, "1"));

        assertTrue(Fixture.await(() -> {
            // The book is awaited until the 10 level shows its remaining 1, which shows the trade
            // has reached the data client.
            OrderBook book = data.getOrderBook(symbol, 0, 10);
            return book != null && book.getAsks().size() == 2 && same("1", book.getAsks().get(0).amount);
        }));
        // A depth of 1 keeps only the best ask, at 10. There are no bids because no buy order was
        // left resting.
        OrderBook book = data.getOrderBook(symbol, 0, 1);
        assertTrue(same("10", book.getAsks().get(0).price) && book.getAsks().size() == 1 && book.getBids().isEmpty());
        assertTrue(Fixture.await(() -> data.getTrades(symbol, 10) != null && data.getTrades(symbol, 10).size() == 1));
        TradeList trades = data.getTrades(symbol, 10);
        assertTrue(same("10", trades.get(0).price) && same("1", trades.get(0).amount));
        // With a trade id as the third argument, the result starts at that trade: its own id
        // returns that one trade and the next id returns none.
        assertEquals(1, data.getTrades(symbol, 10, trades.get(0).tradeId).size());
        assertTrue(data.getTrades(symbol, 10, trades.get(0).tradeId + 1).isEmpty());
        assertTrue(Fixture.await(() -> data.getBarData(symbol, BarData._1m, 0).size() == 1));
        // The 1h bar is read without waiting, once the 1m bar has appeared, and holds the same
        // single trade: volume 1, close 10.
        BarData bars = data.getBarData(symbol, BarData._1h, 0);
        assertTrue(same("1", bars.get(0).volume) && same("10", bars.get(0).close) && bars.get(0).tradeCount == 1);

        // The buyer's quote balance is 100 - 1 × 10 = 90, with no fee settings made in this test.
        assertTrue(Fixture.await(() -> data.getAccount(buyer, quoteId) != null && same("90", data.getAccount(buyer, quoteId).getAvailable())));
        Order order = data.getOrder(seller, first.getOrderId());
        // The first ask is half filled, with 1 of 2 executed and status 0, and the seller still
        // has two open asks.
        assertTrue(same("1", order.getExecutedQty()) && order.getStatus() == 0);
        assertEquals(first.getOrderId(), data.getOrder(seller, "s" + seller).getOrderId());
        assertEquals(2, data.getActiveOrders(seller).size());

        // This client gets only the admin server info before init. Each read then returns null
        // rather than throwing.
        NeexSpotDataClient bare = new NeexSpotDataClient().setAdminServerInfo(Fixture.HOST, Fixture.PORT).init();
        assertNull(bare.getAsset(pair.getBase()));
        assertNull(bare.getPair(symbol));
        assertNull(bare.getAllPairs());
        assertNull(bare.getOrderBook(symbol, 0, 10));
        assertNull(bare.getTrades(symbol, 10));
        assertNull(bare.getTrades(symbol, 10, 1));
        assertNull(bare.getBarData(symbol, BarData._1m, 0));
        assertNull(bare.getAccount(buyer, quoteId));
        assertNull(bare.getOrder(seller, first.getOrderId()));
        assertNull(bare.getOrder(seller, "s" + seller));
        assertNull(bare.getActiveOrders(seller));
    }
}
