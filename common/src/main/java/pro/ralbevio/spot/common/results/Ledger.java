/*
 * Immutable record of one balance change. The constructor takes every value once and the getters
 * only hand them back, so an entry never changes after it is built.
 */
package pro.ralbevio.spot.common.results;

import java.math.BigDecimal;

/**
 * One balance change. Types 1 transfer, 2 trade, 3 fee, 4 rebate; relativeId1 is the transfer id
 * (type 1) or the trade id, relativeId2 the order id (types 2 to 4).
 */
public class Ledger {
    private final long mTime;
    private final long mLedgerId;
    private final long mUserId;
    private final int mAssetId;
    private final int mLedgerType;
    private final BigDecimal mAmount;
    private final BigDecimal mAfterAmount;
    /**
     * These two ids mean different things by mLedgerType: relativeId1 is a transfer id for type 1
     * and a trade id otherwise, and relativeId2 is only an order id for types 2 to 4.
     */
    private final long mRelativeId1;
    private final long mRelativeId2;

    public Ledger(long time, long ledgerId, long userId, int assetId, int ledgerType, BigDecimal amount,
            BigDecimal afterAmount, long relativeId1, long relativeId2) {
        mTime = time;
        mLedgerId = ledgerId;
        mUserId = userId;
        mAssetId = assetId;
        mLedgerType = ledgerType;
        // The amount is the change itself and the after amount is the balance it produced; the
        // constructor does not check one against the other.
        mAmount = amount;
        mAfterAmount = afterAmount;
        mRelativeId1 = relativeId1;
        mRelativeId2 = relativeId2;
    }

    public long getTime() {
        return mTime;
    }

    public long getLedgerId() {
        return mLedgerId;
    }

    public long getUserId() {
        return mUserId;
    }

    public int getAssetId() {
        return mAssetId;
    }

    public int getLedgerType() {
        return mLedgerType;
    }

    public BigDecimal getAmount() {
        return mAmount;
    }

    /** The balance after the change. */
    public BigDecimal getAfterAmount() {
        return mAfterAmount;
    }

    public long getRelativeId1() {
        return mRelativeId1;
    }

    public long getRelativeId2() {
        return mRelativeId2;
    }
}
