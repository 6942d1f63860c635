// Stand-in for the framework's io.bitzmart.trading.requests.MarketOrder: an order at any price.
package io.bitzmart.trading.requests;

public abstract class MarketOrder extends Order {
    private final long mFunds;

    /** Raw funds (quote units), signed like the quantity; 0 when the quantity sets the size. */
    protected MarketOrder(MOrder order, long eventId, long time, long funds) {
        super(order, eventId, time);
        mFunds = funds;
    }

    public long getFunds() {
        return mFunds;
    }
}
