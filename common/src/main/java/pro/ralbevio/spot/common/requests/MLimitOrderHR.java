package pro.ralbevio.spot.common.requests;

import io.bitzmart.trading.requests.MOrderHR;

import java.math.BigDecimal;

public class MLimitOrderHR extends MOrderHR {
    public BigDecimal price;
    /** Null: the whole quantity is visible. */
    public BigDecimal visibleQty;
    /** 0 gtc, 1 gtt, 2 ioc, 3 fok. */
    public int timeInForce;
    public boolean postOnly;
}
