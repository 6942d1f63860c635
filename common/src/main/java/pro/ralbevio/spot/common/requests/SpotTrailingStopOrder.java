/*
 * Accepted trailing-stop order: a market order that holds the request's raw trailing distance,
 * read through getTrailingValue.
 */
package pro.ralbevio.spot.common.requests;

public class SpotTrailingStopOrder extends SpotMarketOrder {
    private final long mTrailingValue;

    public SpotTrailingStopOrder(MTrailingStopOrder order, long eventId, long time) {
        super(order, eventId, time);
        mTrailingValue = order.trailingValue;
    }

    public long getTrailingValue() {
        return mTrailingValue;
    }
}
