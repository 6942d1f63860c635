/*
 * Stop request: a market request plus a trigger price in raw price units. toOrder wraps it, with
 * the event id and time, in a SpotStopOrder.
 */
package pro.ralbevio.spot.common.requests;

import io.bitzmart.trading.Product;
import io.bitzmart.trading.requests.Order;

public class MStopOrder extends MMarketOrder {
    public long triggerPrice;

    /** For decoding. */
    protected MStopOrder() {
    }

    public MStopOrder(MStopOrderHR order, Product pair) {
        super(order, pair);
        triggerPrice = pair.toRawPrice(order.triggerPrice);
    }

    @Override
    public Order toOrder(long eventId, long time) {
        return new SpotStopOrder(this, eventId, time);
    }
}
