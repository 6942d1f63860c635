package pro.ralbevio.spot.common.requests;

import io.bitzmart.trading.Product;
import io.bitzmart.trading.requests.MOrder;
import io.bitzmart.trading.requests.Order;

/**
 * The M*Order kinds are the M*OrderHR kinds in raw units of their pair; fields are public for the
 * JSON encoding and the event logger.
 */
public class MMarketOrder extends MOrder {
    public long funds;

    /** For decoding. */
    protected MMarketOrder() {
    }

    public MMarketOrder(MMarketOrderHR order, Product pair) {
        super(order, pair);
        funds = pair.toRawFunds(order.funds);
    }

    @Override
    public Order toOrder(long eventId, long time) {
        return new SpotMarketOrder(this, eventId, time);
    }
}
