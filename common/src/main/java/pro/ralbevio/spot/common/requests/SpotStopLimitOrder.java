/*
 * Accepted stop-limit order: a limit order that keeps the request's raw trigger price for its
 * getter.
 */
package pro.ralbevio.spot.common.requests;

public class SpotStopLimitOrder extends SpotLimitOrder {
    private final long mTriggerPrice;

    public SpotStopLimitOrder(MStopLimitOrder order, long eventId, long time) {
        super(order, eventId, time);
        mTriggerPrice = order.triggerPrice;
    }

    public long getTriggerPrice() {
        return mTriggerPrice;
    }
}
