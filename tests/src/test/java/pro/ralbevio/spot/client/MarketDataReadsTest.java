/*
 * Builds a small book on a fresh pair, crosses it with one buy and checks every market data read
 * against the numbers that follow from it. The reads go through Trading.await, since the market
 * data reaches the client after the orders are placed. The book holds asks of 1 at 100 and 2 at
 * 100.03, and bids of 1 at 99.5 and 1 at 99.4. A buy of 1.5 at 100.05 then trades 1 at 100 and 0.5
 * at 100.03.
 */
package pro.ralbevio.spot.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pro.ralbevio.spot.client.Trading.assertDec;
import static pro.ralbevio.spot.client.Trading.limit;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import pro.ralbevio.spot.common.PairConfig;
import pro.ralbevio.spot.marketdata.BarData;
import pro.ralbevio.spot.marketdata.BarDataItem;
import pro.ralbevio.spot.marketdata.OrderBook;
import pro.ralbevio.spot.marketdata.Ticker;
import pro.ralbevio.spot.marketdata.TradeList;
import pro.ralbevio.spot.tests.Fixture;

/** The market data reads of the trading client reflect the assets and pairs added and the orders placed. */
class MarketDataReadsTest {

    /**
     * Sums volume over all bars, so the total is right however many bars the trades fall into.
     */
    static BigDecimal volume(BarData bars) {
        BigDecimal sum = BigDecimal.ZERO;
        for (BarDataItem e : bars) {
            sum = sum.add(e.volume);
        }
        return sum;
    }

    @Test
    void readsReflectTheAddedPairAndTheOrdersPlaced() throws Throwable {
        NeexSpotClient client = Fixture.client();
        PairConfig pair = Fixture.addPair();
        String symbol = pair.getSymbol();
        long seller = Fixture.next(), buyer = Fixture.next();

        assertEquals(pair.getId(), Trading.await(() -> client.getPair(symbol), p -> true).getId());
        assertEquals(pair.getBase(), client.getAsset(pair.getBase()).getSymbol());
        assertTrue(client.getAllAsset().stream().anyMatch(a -> a.getSymbol().equals(pair.getQuote())));
        assertTrue(client.getAllPairs().stream().anyMatch(p -> p.getSymbol().equals(symbol)));

        client.placeOrder(limit(pair, seller, "", "-1", "100"));
        client.placeOrder(limit(pair, seller, "", "-2", "100.03"));
        client.placeOrder(limit(pair, buyer, "", "1", "99.5"));
        client.placeOrder(limit(pair, buyer, "", "1", "99.4"));
        // Takes 1 at 100 and 0.5 at 100.03.
        client.placeOrder(limit(pair, buyer, "", "1.5", "100.05"));

        // After the take, the ask at 100 is gone and 100.03 keeps 2 - 0.5 = 1.5; the awaited
        // condition checks exactly that end state.
        OrderBook raw = Trading.await(() -> client.getOrderBook(symbol, 0, 10), b -> b.getBids().size() == 2 && b.getAsks().size() == 1
                && b.getAsks().get(0).amount.compareTo(new BigDecimal("1.5")) == 0);
        assertDec("100.03", raw.getAsks().get(0).price);
        assertDec("99.5", raw.getBids().get(0).price);
        assertDec("99.4", raw.getBids().get(1).price);
        // A depth of 1 keeps only the best level on each side.
        assertEquals(1, client.getOrderBook(symbol, 0, 1).getBids().size());
        // Scale 3 of an increment of 0.01 steps by 1: bids round down, asks up.
        OrderBook whole = client.getOrderBook(symbol, 3, 10);
        // 99.5 and 99.4 both round down to 99, giving one bid level of 1 + 1 = 2, while the ask at
        // 100.03 rounds up to 101.
        assertEquals(1, whole.getBids().size());
        assertDec("99", whole.getBids().get(0).price);
        assertDec("2", whole.getBids().get(0).amount);
        assertDec("101", whole.getAsks().get(0).price);
        assertDec("1.5", whole.getAsks().get(0).amount);

        // Trades come oldest first, and the ids are consecutive within the pair.
        TradeList trades = Trading.await(() -> client.getTrades(symbol, 10), t -> t.size() == 2);
        assertDec("100", trades.get(0).price);
        assertDec("1", trades.get(0).amount);
        assertDec("100.03", trades.get(1).price);
        assertDec("0.5", trades.get(1).amount);
        long secondId = trades.get(1).tradeId;
        assertEquals(secondId, trades.get(0).tradeId + 1);
        // A count of 1 yields the latest trade.
        assertEquals(secondId, client.getTrades(symbol, 1).get(0).tradeId);
        // The starting trade id is included in the result.
        TradeList fromSecond = client.getTrades(symbol, 10, secondId);
        assertEquals(1, fromSecond.size());
        assertEquals(secondId, fromSecond.get(0).tradeId);

        // The trades may fall into two bars when a minute turns between them.
        BarData minutes = Trading.await(() -> client.getBarData(symbol, BarData._1m, 0), b -> volume(b).compareTo(new BigDecimal("1.5")) == 0);
        BarDataItem last = minutes.get(minutes.size() - 1);
        assertDec("100.03", last.close);
        // A start time equal to a bar's time includes that bar, and here it is the only one.
        BarData fromLast = client.getBarData(symbol, BarData._1m, last.time);
        assertEquals(1, fromLast.size());
        assertEquals(last.time, fromLast.get(0).time);
        assertDec("1.5", volume(client.getBarData(symbol, BarData._5m, 0)));

        // amount is the traded quote: 1 * 100 + 0.5 * 100.03 = 150.015. Open and low are the first
        // trade at 100, while high, last and lastQty come from the second trade.
        Ticker ticker = Trading.await(() -> client.getTicker(symbol), t -> t.tradeCount == 2);
        assertDec("100", ticker.open);
        assertDec("100.03", ticker.high);
        assertDec("100", ticker.low);
        assertDec("100.03", ticker.last);
        assertDec("0.5", ticker.lastQty);
        assertDec("1.5", ticker.volume);
        assertDec("150.015", ticker.amount);
        assertEquals(trades.get(0).tradeId, ticker.firstTradeId);
        // The best bid is 99.5 with 1, and the best ask is 100.03 with the 1.5 left over.
        assertDec("99.5", ticker.bidPrice);
        assertDec("1", ticker.bidQty);
        assertDec("100.03", ticker.askPrice);
        assertDec("1.5", ticker.askQty);
        assertTrue(client.getAllTickers().stream().anyMatch(t -> t.symbol.equals(symbol) && t.tradeCount == 2));
    }
}
