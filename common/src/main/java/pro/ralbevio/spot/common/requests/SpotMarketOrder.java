package pro.ralbevio.spot.common.requests;

import io.bitzmart.trading.requests.MarketOrder;

/**
 * The Spot*Order kinds are the orders the event logger accepted (the order id is the request id).
 * The trigger kinds extend the market or limit kind, never each other (see historicaldata OrderType).
 */
public class SpotMarketOrder extends MarketOrder {
    public SpotMarketOrder(MMarketOrder order, long eventId, long time) {
        super(order, eventId, time, order.funds);
    }
}
