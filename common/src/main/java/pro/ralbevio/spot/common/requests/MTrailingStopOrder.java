/*
 * Trailing-stop request: a market request plus the trailing distance. The distance is a price
 * difference, so it is converted with the pair's raw price scale. toOrder makes a
 * SpotTrailingStopOrder.
 */
package pro.ralbevio.spot.common.requests;

import io.bitzmart.trading.Product;
import io.bitzmart.trading.requests.Order;

public class MTrailingStopOrder extends MMarketOrder {
    public long trailingValue;

    /** For decoding. */
    protected MTrailingStopOrder() {
    }

    public MTrailingStopOrder(MTrailingStopOrderHR order, Product pair) {
        super(order, pair);
        trailingValue = pair.toRawPrice(order.trailingValue);
    }

    @Override
    public Order toOrder(long eventId, long time) {
        return new SpotTrailingStopOrder(this, eventId, time);
    }
}
