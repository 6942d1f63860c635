/*
 * Accepted take-profit-limit order: a limit order that keeps the request's raw trigger price, read
 * through getTriggerPrice.
 */
package pro.ralbevio.spot.common.requests;

public class SpotTakeProfitLimitOrder extends SpotLimitOrder {
    private final long mTriggerPrice;

    public SpotTakeProfitLimitOrder(MTakeProfitLimitOrder order, long eventId, long time) {
        super(order, eventId, time);
        mTriggerPrice = order.triggerPrice;
    }

    public long getTriggerPrice() {
        return mTriggerPrice;
    }
}
