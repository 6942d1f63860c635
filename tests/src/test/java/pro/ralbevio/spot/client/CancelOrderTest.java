/*
 * Places orders on fresh pairs, then cancels them one at a time and in bulk and reads back what is
 * left. Single cancels name the order by order id or by client order id, and each returns the
 * cancelled order. Bulk cancels are scoped by pair symbol, with an empty symbol covering every
 * pair, and must not touch another user's orders.
 */
package pro.ralbevio.spot.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pro.ralbevio.spot.client.Trading.hr;
import static pro.ralbevio.spot.client.Trading.limit;

import io.bitzmart.trading.requests.MCancelAllOrdersRequestHR;
import io.bitzmart.trading.requests.MCancelOrderRequest;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import pro.ralbevio.spot.common.PairConfig;
import pro.ralbevio.spot.common.requests.MStopOrderHR;
import pro.ralbevio.spot.tests.Fixture;
import pro.ralbevio.spot.userdata.Order;

/** cancelOrder by order id and by client order id, cancelAllOrders on one pair and on all pairs. */
class CancelOrderTest {

    /**
     * Pass 0 as orderId to have the order found by clientOrderId, as the first test does.
     */
    static MCancelOrderRequest cancel(long user, long orderId, String clientOrderId) {
        MCancelOrderRequest request = new MCancelOrderRequest();
        request.userId = user;
        request.orderId = orderId;
        request.clientOrderId = clientOrderId;
        return request;
    }

    /**
     * An empty symbol cancels the user's orders on all pairs.
     */
    static MCancelAllOrdersRequestHR cancelAll(long user, String symbol) {
        MCancelAllOrdersRequestHR request = new MCancelAllOrdersRequestHR();
        request.userId = user;
        request.productSymbol = symbol;
        return request;
    }

    @Test
    void cancelByOrderIdAndByClientOrderIdReturnsTheCancelledOrder() throws Throwable {
        NeexSpotClient client = Fixture.client();
        PairConfig pair = Fixture.addPair();
        long user = Fixture.next();
        // Waits until the client knows the new pair before any order is placed on it.
        Trading.await(() -> client.getPair(pair.getSymbol()), p -> true);
        Order first = client.placeOrder(limit(pair, user, "first", "1", "10"));
        // Both orders are buys, so they never match each other and both stay open.
        Order second = client.placeOrder(limit(pair, user, "second", "1", "11"));

        Order cancelled = client.cancelOrder(cancel(user, first.getOrderId(), ""));
        assertEquals(first.getOrderId(), cancelled.getOrderId());
        // Status 2 is what a cancelled order is expected to report in both cancels here.
        assertEquals(2, cancelled.getStatus());
        // No order id: the client order id names the order, and the result is looked up by it.
        cancelled = client.cancelOrder(cancel(user, 0, "second"));
        assertEquals(second.getOrderId(), cancelled.getOrderId());
        assertEquals(2, cancelled.getStatus());
        assertTrue(client.getActiveOrders(user).isEmpty());
    }

    @Test
    void cancelAllOnOnePairThenOnAllPairs() throws Throwable {
        NeexSpotClient client = Fixture.client();
        PairConfig one = Fixture.addPair(), other = Fixture.addPair();
        long user = Fixture.next(), otherUser = Fixture.next();
        Trading.await(() -> client.getPair(other.getSymbol()), p -> true);
        client.placeOrder(limit(one, user, "", "1", "10"));
        // The stop sell with trigger 9 is also an open order on this pair, so the cancel on this
        // pair must remove it too.
        MStopOrderHR stop = hr(new MStopOrderHR(), one, user, "", "-1");
        stop.triggerPrice = new BigDecimal("9");
        client.placeOrder(stop);
        long kept = client.placeOrder(limit(other, user, "", "-1", "20")).getOrderId();
        // Another user's buy at the same price; both buys rest, since nothing sells at 10.
        long othersOrder = client.placeOrder(limit(one, otherUser, "", "1", "10")).getOrderId();

        assertEquals(0, client.cancelAllOrders(cancelAll(user, one.getSymbol())));
        // Only the sell on the other pair is left after the first cancel-all.
        assertEquals(List.of(kept), client.getActiveOrders(user).stream().map(Order::getOrderId).toList());
        assertEquals(0, client.cancelAllOrders(cancelAll(user, "")));
        assertTrue(client.getActiveOrders(user).isEmpty());
        // Another user's order on the pair stays.
        assertEquals(0, client.getOrder(otherUser, othersOrder).getStatus());
    }
}
