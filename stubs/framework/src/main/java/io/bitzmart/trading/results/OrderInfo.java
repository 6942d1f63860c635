// Stand-in for the framework's io.bitzmart.trading.results.OrderInfo: the state of an order after a change.
package io.bitzmart.trading.results;

import java.math.BigDecimal;

public class OrderInfo {
    private final long mOrderResultId;
    private final int mStatus;
    private final int mReason;
    private final BigDecimal mExecutedQty;
    private final BigDecimal mExecutedCost;
    private final BigDecimal mFee;
    private final long mTime;

    /** status 0 open, 1 rejected, 2 cancelled, 3 filled; decimal executed quantity, cost and fee. */
    public OrderInfo(long orderResultId, int status, int reason, BigDecimal executedQty, BigDecimal executedCost,
            BigDecimal fee, long time) {
        mOrderResultId = orderResultId;
        mStatus = status;
        mReason = reason;
        mExecutedQty = executedQty;
        mExecutedCost = executedCost;
        mFee = fee;
        mTime = time;
    }

    public long getOrderResultId() {
        return mOrderResultId;
    }

    public int getStatus() {
        return mStatus;
    }

    public int getReason() {
        return mReason;
    }

    public BigDecimal getExecutedQty() {
        return mExecutedQty;
    }

    public BigDecimal getExecutedCost() {
        return mExecutedCost;
    }

    public BigDecimal getFee() {
        return mFee;
    }

    public long getTime() {
        return mTime;
    }
}
