// Stand-in for the framework's io.bitzmart.trading.results.OrderFilled: one side of a trade, for one order.
package io.bitzmart.trading.results;

import java.math.BigDecimal;

public class OrderFilled {
    private final long mTime;
    private final long mOrderResultId;
    private final long mUserId;
    private final int mProductId;
    private final long mOrderId;
    private final long mOtherOrderId;
    private final long mTradeId;
    private final long mPrice;
    private final long mQuantity;
    private final BigDecimal mFee;
    private final int mSide;

    /**
     * Raw price and quantity; the quantity is signed (positive buys, negative sells) and side is
     * 1 buy, 2 sell. otherOrderId is the order on the other side of the trade.
     */
    public OrderFilled(long time, long orderResultId, long userId, int productId, long orderId, long otherOrderId,
            long tradeId, long price, long quantity, BigDecimal fee, int side) {
        mTime = time;
        mOrderResultId = orderResultId;
        mUserId = userId;
        mProductId = productId;
        mOrderId = orderId;
        mOtherOrderId = otherOrderId;
        mTradeId = tradeId;
        mPrice = price;
        mQuantity = quantity;
        mFee = fee;
        mSide = side;
    }

    public long getTime() {
        return mTime;
    }

    public long getOrderResultId() {
        return mOrderResultId;
    }

    public long getUserId() {
        return mUserId;
    }

    public int getProductId() {
        return mProductId;
    }

    public long getOrderId() {
        return mOrderId;
    }

    public long getOtherOrderId() {
        return mOtherOrderId;
    }

    public long getTradeId() {
        return mTradeId;
    }

    public long getPrice() {
        return mPrice;
    }

    public long getQuantity() {
        return mQuantity;
    }

    public BigDecimal getFee() {
        return mFee;
    }

    public int getSide() {
        return mSide;
    }
}
