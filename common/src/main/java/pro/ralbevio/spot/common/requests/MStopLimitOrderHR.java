/*
 * Readable stop-limit request: a limit request with a trigger price.
 */
package pro.ralbevio.spot.common.requests;

import java.math.BigDecimal;

public class MStopLimitOrderHR extends MLimitOrderHR {
    public BigDecimal triggerPrice;
}
