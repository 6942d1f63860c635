// Stand-in for the framework's io.bitzmart.trading.requests.MOrderHR: an order as a caller fills it in, in decimals.
package io.bitzmart.trading.requests;

import java.math.BigDecimal;

public abstract class MOrderHR {
    public String productSymbol;
    public long userId;
    public String clientOrderId = "";
    /** Signed: positive buys, negative sells. */
    public BigDecimal quantity;
    /** 0 none, 1 dc, 2 co, 3 cn, 4 cb. */
    public int selfTradePrevention;

    public String getProductSymbol() {
        return productSymbol;
    }

    public long getUserId() {
        return userId;
    }
}
