// Stand-in for the framework's io.bitzmart.trading.requests.LimitOrder: an order with a limit price.
package io.bitzmart.trading.requests;

public abstract class LimitOrder extends Order {
    private final long mPrice;
    private final long mVisibleQty;
    private final int mTimeInForce;
    private final boolean mPostOnly;

    /** Raw price and visible quantity; time in force 0 gtc, 1 gtt, 2 ioc, 3 fok. */
    protected LimitOrder(MOrder order, long eventId, long time, long price, long visibleQty, int timeInForce,
            boolean postOnly) {
        super(order, eventId, time);
        mPrice = price;
        mVisibleQty = visibleQty;
        mTimeInForce = timeInForce;
        mPostOnly = postOnly;
    }

    public long getPrice() {
        return mPrice;
    }

    public long getVisibleQty() {
        return mVisibleQty;
    }

    public int getTimeInForce() {
        return mTimeInForce;
    }

    public boolean isPostOnly() {
        return mPostOnly;
    }
}
