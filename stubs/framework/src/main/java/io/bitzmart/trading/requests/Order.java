// Stand-in for the framework's io.bitzmart.trading.requests.Order: an order accepted by the event logger.
package io.bitzmart.trading.requests;

public abstract class Order {
    private final long mOrderId;
    private final long mUserId;
    private final int mProductId;
    private final long mEventId;
    private final String mClientOrderId;
    private final long mQuantity;
    private final int mSelfTradePrevention;
    private final long mTime;

    /** The order id is the request id. */
    protected Order(MOrder order, long eventId, long time) {
        mOrderId = order.getRequestId();
        mUserId = order.userId;
        mProductId = order.productId;
        mEventId = eventId;
        mClientOrderId = order.clientOrderId;
        mQuantity = order.quantity;
        mSelfTradePrevention = order.selfTradePrevention;
        mTime = time;
    }

    public long getOrderId() {
        return mOrderId;
    }

    public long getUserId() {
        return mUserId;
    }

    public int getProductId() {
        return mProductId;
    }

    public long getEventId() {
        return mEventId;
    }

    public String getClientOrderId() {
        return mClientOrderId;
    }

    /** Raw, signed: positive buys, negative sells. */
    public long getQuantity() {
        return mQuantity;
    }

    public int getSelfTradePrevention() {
        return mSelfTradePrevention;
    }

    public long getTime() {
        return mTime;
    }
}
