/*
 * Readable take-profit-limit request: a limit request with a trigger price.
 */
package pro.ralbevio.spot.common.requests;

import java.math.BigDecimal;

public class MTakeProfitLimitOrderHR extends MLimitOrderHR {
    public BigDecimal triggerPrice;
}
