/*
 * Stop-limit request: a limit request plus a trigger price, converted to raw units like the limit
 * price. toOrder passes both on to a SpotStopLimitOrder.
 */
package pro.ralbevio.spot.common.requests;

import io.bitzmart.trading.Product;
import io.bitzmart.trading.requests.Order;

public class MStopLimitOrder extends MLimitOrder {
    public long triggerPrice;

    /** For decoding. */
    protected MStopLimitOrder() {
    }

    public MStopLimitOrder(MStopLimitOrderHR order, Product pair) {
        super(order, pair);
        triggerPrice = pair.toRawPrice(order.triggerPrice);
    }

    @Override
    public Order toOrder(long eventId, long time) {
        return new SpotStopLimitOrder(this, eventId, time);
    }
}
