/*
 * Accepted take-profit order: a market order that holds the request's raw trigger price, read
 * through getTriggerPrice.
 */
package pro.ralbevio.spot.common.requests;

public class SpotTakeProfitOrder extends SpotMarketOrder {
    private final long mTriggerPrice;

    public SpotTakeProfitOrder(MTakeProfitOrder order, long eventId, long time) {
        super(order, eventId, time);
        mTriggerPrice = order.triggerPrice;
    }

    public long getTriggerPrice() {
        return mTriggerPrice;
    }
}
