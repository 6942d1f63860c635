// Stand-in for the framework's io.bitzmart.trading.events.OrderBookUpdate: one price level's new amount.
package io.bitzmart.trading.events;

public class OrderBookUpdate {
    private final long mUpdateId;
    private final int mSide;
    private final long mPrice;
    private final long mQuantity;

    /** side > 0 bid, else ask; raw price and the level's new raw amount, 0 when removed. */
    public OrderBookUpdate(long updateId, int side, long price, long quantity) {
        mUpdateId = updateId;
        mSide = side;
        mPrice = price;
        mQuantity = quantity;
    }

    public long getUpdateId() {
        return mUpdateId;
    }

    public int getSide() {
        return mSide;
    }

    public long getPrice() {
        return mPrice;
    }

    public long getQuantity() {
        return mQuantity;
    }
}
