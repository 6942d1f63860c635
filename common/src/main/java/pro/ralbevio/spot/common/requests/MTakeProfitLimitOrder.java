/*
 * Take-profit-limit request: a limit request plus a trigger price converted with the pair's raw
 * price scale. toOrder turns it into a SpotTakeProfitLimitOrder that carries that trigger.
 */
package pro.ralbevio.spot.common.requests;

import io.bitzmart.trading.Product;
import io.bitzmart.trading.requests.Order;

public class MTakeProfitLimitOrder extends MLimitOrder {
    public long triggerPrice;

    /** For decoding. */
    protected MTakeProfitLimitOrder() {
    }

    public MTakeProfitLimitOrder(MTakeProfitLimitOrderHR order, Product pair) {
        super(order, pair);
        triggerPrice = pair.toRawPrice(order.triggerPrice);
    }

    @Override
    public Order toOrder(long eventId, long time) {
        return new SpotTakeProfitLimitOrder(this, eventId, time);
    }
}
