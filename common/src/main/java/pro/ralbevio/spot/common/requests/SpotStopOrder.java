/*
 * Accepted stop order: a market order that keeps the request's raw trigger price for its getter.
 */
package pro.ralbevio.spot.common.requests;

public class SpotStopOrder extends SpotMarketOrder {
    private final long mTriggerPrice;

    public SpotStopOrder(MStopOrder order, long eventId, long time) {
        super(order, eventId, time);
        mTriggerPrice = order.triggerPrice;
    }

    public long getTriggerPrice() {
        return mTriggerPrice;
    }
}
