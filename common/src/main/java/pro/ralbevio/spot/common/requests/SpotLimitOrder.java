/*
 * Accepted limit order: passes the request's raw price, visible quantity, time-in-force and
 * post-only flag to LimitOrder.
 */
package pro.ralbevio.spot.common.requests;

import io.bitzmart.trading.requests.LimitOrder;

public class SpotLimitOrder extends LimitOrder {
    public SpotLimitOrder(MLimitOrder order, long eventId, long time) {
        super(order, eventId, time, order.price, order.visibleQty, order.timeInForce, order.postOnly);
    }
}
