package pro.ralbevio.spot.common.requests;

import io.bitzmart.trading.requests.MOrderHR;

import java.math.BigDecimal;

/** Size by quantity, or by funds (quote amount, signed like the quantity) with the quantity left null. */
public class MMarketOrderHR extends MOrderHR {
    public BigDecimal funds;
}
