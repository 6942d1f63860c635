// Stand-in for the framework's io.bitzmart.trading.ProductConfig: what a Product is built from.
package io.bitzmart.trading;

import java.math.BigDecimal;

public class ProductConfig {
    protected int mId;
    protected String mSymbol;
    protected String mBase;
    protected String mQuote;
    /** Raw units: a quantity counts 10^-baseScale, a price and funds 10^-quoteScale. */
    protected int mBaseScale;
    protected int mQuoteScale;
    /** Price tick. */
    protected BigDecimal mQuoteIncrement;

    public int getId() {
        return mId;
    }

    public String getSymbol() {
        return mSymbol;
    }

    public String getBase() {
        return mBase;
    }

    public String getQuote() {
        return mQuote;
    }
}
