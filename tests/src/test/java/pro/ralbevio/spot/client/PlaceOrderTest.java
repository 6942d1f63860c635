/*
 * Places every order kind through the trading client on a freshly added pair. For each one it
 * checks that the returned object has the matching userdata class and echoes every field that was
 * set. It then checks that two crossing limit orders from different users both fill, each with its
 * own fee. Both tests wait until the client reports the new pair before placing anything.
 * assertPlaced holds the checks that all kinds share, and the fields specific to each kind are
 * checked after it.
 */
package pro.ralbevio.spot.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pro.ralbevio.spot.client.Trading.assertDec;
import static pro.ralbevio.spot.client.Trading.hr;
import static pro.ralbevio.spot.client.Trading.limit;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import pro.ralbevio.spot.common.PairConfig;
import pro.ralbevio.spot.common.requests.MLimitOrderHR;
import pro.ralbevio.spot.common.requests.MMarketOrderHR;
import pro.ralbevio.spot.common.requests.MStopLimitOrderHR;
import pro.ralbevio.spot.common.requests.MStopOrderHR;
import pro.ralbevio.spot.common.requests.MTakeProfitLimitOrderHR;
import pro.ralbevio.spot.common.requests.MTakeProfitOrderHR;
import pro.ralbevio.spot.common.requests.MTrailingStopOrderHR;
import pro.ralbevio.spot.tests.Fixture;
import pro.ralbevio.spot.userdata.LimitOrder;
import pro.ralbevio.spot.userdata.MarketOrder;
import pro.ralbevio.spot.userdata.Order;
import pro.ralbevio.spot.userdata.StopLimitOrder;
import pro.ralbevio.spot.userdata.StopOrder;
import pro.ralbevio.spot.userdata.TakeProfitLimitOrder;
import pro.ralbevio.spot.userdata.TakeProfitOrder;
import pro.ralbevio.spot.userdata.TrailingStopOrder;

/** placeOrder: each kind comes back as its userdata class with the values given; crossing limits fill. */
class PlaceOrderTest {

    /**
     * Checks the fields all returned orders share: the exact runtime class (a subclass fails), an
     * order id above zero, the user, the pair's id and symbol, and the client order id. It
     * compares the quantity by value, so scale does not matter, and checks the status code.
     */
    static void assertPlaced(Class<?> kind, PairConfig pair, long user, String clientOrderId, String qty, int status, Order o) {
        assertEquals(kind, o.getClass());
        assertTrue(o.getOrderId() > 0);
        assertEquals(user, o.getUserId());
        assertEquals(pair.getId(), o.getProductId());
        assertEquals(pair.getSymbol(), o.getProductSymbol());
        assertEquals(clientOrderId, o.getClientOrderId());
        assertDec(qty, o.getQuantity());
        assertEquals(status, o.getStatus());
    }

    @Test
    void everyKindReturnsItsOrderWithTheValuesGiven() throws Throwable {
        NeexSpotClient client = Fixture.client();
        PairConfig pair = Fixture.addPair();
        long user = Fixture.next();
        // The check accepts any value, so this only waits until getPair stops returning null, that
        // is, until the client has received the new pair.
        Trading.await(() -> client.getPair(pair.getSymbol()), p -> true);

        // Nothing rests on the pair: the market order's remainder is cancelled, the rest stay open.
        Order market = client.placeOrder(hr(new MMarketOrderHR(), pair, user, "m", "1.5"));
        // Status 2 is what this market order gets with nothing on the pair to match, unlike the 0
        // asserted for each order below that stays open.
        assertPlaced(MarketOrder.class, pair, user, "m", "1.5", 2, market);

        // A negative quantity is a sell, as the crossing test shows with -2 for the sell and 2 for
        // the buy. The optional limit fields are set on the built request before placing, so the
        // echo of each can be checked.
        MLimitOrderHR limitHR = limit(pair, user, "l", "-2", "101.25");
        limitHR.visibleQty = new BigDecimal("0.5");
        limitHR.timeInForce = 1;
        limitHR.postOnly = true;
        // The cast runs before assertPlaced, so a wrong class shows up as a ClassCastException
        // here rather than as an assertion failure.
        LimitOrder limit = (LimitOrder) client.placeOrder(limitHR);
        assertPlaced(LimitOrder.class, pair, user, "l", "-2", 0, limit);
        assertDec("101.25", limit.getPrice());
        assertDec("0.5", limit.getVisibleQty());
        assertEquals(1, limit.getTimeInForce());
        assertTrue(limit.isPostOnly());

        MStopOrderHR stopHR = hr(new MStopOrderHR(), pair, user, "s", "-1");
        stopHR.triggerPrice = new BigDecimal("90");
        StopOrder stop = (StopOrder) client.placeOrder(stopHR);
        assertPlaced(StopOrder.class, pair, user, "s", "-1", 0, stop);
        assertDec("90", stop.getTriggerPrice());

        MStopLimitOrderHR stopLimitHR = hr(new MStopLimitOrderHR(), pair, user, "sl", "-1");
        // A stop-limit takes both a limit price and a trigger price. Distinct values, 89.5 and
        // 90.5, make a swap of the two visible in the checks below.
        stopLimitHR.price = new BigDecimal("89.5");
        stopLimitHR.triggerPrice = new BigDecimal("90.5");
        StopLimitOrder stopLimit = (StopLimitOrder) client.placeOrder(stopLimitHR);
        assertPlaced(StopLimitOrder.class, pair, user, "sl", "-1", 0, stopLimit);
        assertDec("89.5", stopLimit.getPrice());
        assertDec("90.5", stopLimit.getTriggerPrice());

        MTakeProfitOrderHR takeProfitHR = hr(new MTakeProfitOrderHR(), pair, user, "tp", "0.25");
        takeProfitHR.triggerPrice = new BigDecimal("80");
        TakeProfitOrder takeProfit = (TakeProfitOrder) client.placeOrder(takeProfitHR);
        assertPlaced(TakeProfitOrder.class, pair, user, "tp", "0.25", 0, takeProfit);
        assertDec("80", takeProfit.getTriggerPrice());

        MTakeProfitLimitOrderHR takeProfitLimitHR = hr(new MTakeProfitLimitOrderHR(), pair, user, "tpl", "0.75");
        // As with the stop-limit, distinct price 80.5 and trigger 80.25 let the checks tell the
        // two fields apart.
        takeProfitLimitHR.price = new BigDecimal("80.5");
        takeProfitLimitHR.triggerPrice = new BigDecimal("80.25");
        TakeProfitLimitOrder takeProfitLimit = (TakeProfitLimitOrder) client.placeOrder(takeProfitLimitHR);
        assertPlaced(TakeProfitLimitOrder.class, pair, user, "tpl", "0.75", 0, takeProfitLimit);
        assertDec("80.5", takeProfitLimit.getPrice());
        assertDec("80.25", takeProfitLimit.getTriggerPrice());

        MTrailingStopOrderHR trailingHR = hr(new MTrailingStopOrderHR(), pair, user, "ts", "-3");
        // A trailing stop carries a trailing value instead of a trigger price.
        trailingHR.trailingValue = new BigDecimal("2.5");
        TrailingStopOrder trailing = (TrailingStopOrder) client.placeOrder(trailingHR);
        assertPlaced(TrailingStopOrder.class, pair, user, "ts", "-3", 0, trailing);
        assertDec("2.5", trailing.getTrailingValue());
    }

    @Test
    void crossingLimitOrdersOfTwoUsersFillBothWithTheirFees() throws Throwable {
        NeexSpotClient client = Fixture.client();
        PairConfig pair = Fixture.addPair();
        long maker = Fixture.next(), taker = Fixture.next();
        // Fees are set for each user and pair before any order. According to the comment below,
        // the first rate, 0.002, is charged to the taker and the second, 0.001, to the maker.
        Fixture.admin().updateFeeSettings(Fixture.next(), maker, pair.getId(), new BigDecimal("0.002"), new BigDecimal("0.001"));
        Fixture.admin().updateFeeSettings(Fixture.next(), taker, pair.getId(), new BigDecimal("0.002"), new BigDecimal("0.001"));
        Trading.await(() -> client.getPair(pair.getSymbol()), p -> true);

        // The sell is placed first and rests with status 0, which makes the seller the maker and
        // the later buyer the taker.
        Order sell = client.placeOrder(limit(pair, maker, "sell", "-2", "100"));
        assertEquals(0, sell.getStatus());
        // Crosses at the resting price: cost 200, taker fee 0.002 of it, maker fee 0.001.
        Order buy = client.placeOrder(limit(pair, taker, "buy", "2", "101"));
        // The buy at 101 meets the resting ask at 100, so both fill completely (status 3) at 100.
        // The executed cost is 2 × 100 = 200 and the buyer's fee is 200 × 0.002 = 0.4.
        assertEquals(3, buy.getStatus());
        assertDec("2", buy.getExecutedQty());
        assertDec("200", buy.getExecutedCost());
        assertDec("0.4", buy.getFee());
        // The order returned when the sell was placed showed status 0, so the maker's order is
        // fetched again to see the fill: the same cost of 200 and a fee of 200 × 0.001 = 0.2.
        sell = client.getOrder(maker, sell.getOrderId());
        assertEquals(3, sell.getStatus());
        assertDec("2", sell.getExecutedQty());
        assertDec("200", sell.getExecutedCost());
        assertDec("0.2", sell.getFee());
    }
}
