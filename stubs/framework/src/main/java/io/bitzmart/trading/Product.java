// Stand-in for the framework's io.bitzmart.trading.Product: a traded pair and its raw-unit conversions.
package io.bitzmart.trading;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Raw units: a price is an integer count of 10^-quoteScale, a quantity of 10^-baseScale, funds
 * (quote asset) of 10^-quoteScale.
 */
public class Product extends Entity {
    private final int mBaseScale;
    private final int mQuoteScale;
    private final BigDecimal mQuoteIncrement;

    public Product(ProductConfig config) {
        mId = config.mId;
        mSymbol = config.mSymbol;
        mBaseScale = config.mBaseScale;
        mQuoteScale = config.mQuoteScale;
        mQuoteIncrement = config.mQuoteIncrement;
    }

    public int getBaseScale() {
        return mBaseScale;
    }

    public int getQuoteScale() {
        return mQuoteScale;
    }

    public BigDecimal getQuoteIncrement() {
        return mQuoteIncrement;
    }

    public BigDecimal toPrice(long raw) {
        return BigDecimal.valueOf(raw, mQuoteScale);
    }

    public BigDecimal toQuantity(long raw) {
        return BigDecimal.valueOf(raw, mBaseScale);
    }

    public BigDecimal toQuantity(BigInteger raw) {
        return new BigDecimal(raw, mBaseScale);
    }

    public BigDecimal toFunds(long raw) {
        return BigDecimal.valueOf(raw, mQuoteScale);
    }

    /** The raw price; null gives 0, finer digits than the scale throw ArithmeticException. */
    public long toRawPrice(BigDecimal price) {
        return toRaw(price, mQuoteScale);
    }

    public long toRawQuantity(BigDecimal quantity) {
        return toRaw(quantity, mBaseScale);
    }

    public long toRawFunds(BigDecimal funds) {
        return toRaw(funds, mQuoteScale);
    }

    private static long toRaw(BigDecimal value, int scale) {
        return value == null ? 0 : value.movePointRight(scale).longValueExact();
    }
}
