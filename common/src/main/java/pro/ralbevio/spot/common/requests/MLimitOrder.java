/*
 * Limit order request in raw units. The constructor converts the readable price and visible
 * quantity with the pair's raw price and quantity scales, and copies time-in-force and post-only
 * unchanged. toOrder turns the request into an accepted SpotLimitOrder.
 */
package pro.ralbevio.spot.common.requests;

import io.bitzmart.trading.Product;
import io.bitzmart.trading.requests.MOrder;
import io.bitzmart.trading.requests.Order;

public class MLimitOrder extends MOrder {
    public long price;
    public long visibleQty;
    public int timeInForce;
    public boolean postOnly;

    /** For decoding. */
    protected MLimitOrder() {
    }

    public MLimitOrder(MLimitOrderHR order, Product pair) {
        super(order, pair);
        price = pair.toRawPrice(order.price);
        visibleQty = pair.toRawQuantity(order.visibleQty);
        timeInForce = order.timeInForce;
        postOnly = order.postOnly;
    }

    @Override
    public Order toOrder(long eventId, long time) {
        return new SpotLimitOrder(this, eventId, time);
    }
}
