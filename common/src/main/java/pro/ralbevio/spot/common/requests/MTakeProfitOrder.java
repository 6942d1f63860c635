/*
 * Take-profit request: a market request plus a trigger price in raw units. toOrder builds a
 * SpotTakeProfitOrder from it with the given event id and time.
 */
package pro.ralbevio.spot.common.requests;

import io.bitzmart.trading.Product;
import io.bitzmart.trading.requests.Order;

public class MTakeProfitOrder extends MMarketOrder {
    public long triggerPrice;

    /** For decoding. */
    protected MTakeProfitOrder() {
    }

    public MTakeProfitOrder(MTakeProfitOrderHR order, Product pair) {
        super(order, pair);
        triggerPrice = pair.toRawPrice(order.triggerPrice);
    }

    @Override
    public Order toOrder(long eventId, long time) {
        return new SpotTakeProfitOrder(this, eventId, time);
    }
}
