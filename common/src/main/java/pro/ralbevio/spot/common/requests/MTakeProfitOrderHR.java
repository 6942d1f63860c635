/*
 * Readable take-profit request: a market request with a trigger price.
 */
package pro.ralbevio.spot.common.requests;

import java.math.BigDecimal;

public class MTakeProfitOrderHR extends MMarketOrderHR {
    public BigDecimal triggerPrice;
}
