package pro.ralbevio.spot.common.requests;

import java.math.BigDecimal;

public class MTrailingStopOrderHR extends MMarketOrderHR {
    /** Price distance the trigger trails the market by. */
    public BigDecimal trailingValue;
}
