/*
 * Defines side codes and maps a signed quantity to one: positive gives BUY, zero or negative gives
 * SELL.
 */
package pro.ralbevio.spot.historicaldata;

import java.math.BigDecimal;

public class OrderSide
{
    public static final int BUY = 1;
    public static final int SELL = 2;

    public static int convertQty(BigDecimal qty){
        if (qty.compareTo(BigDecimal.ZERO) > 0){
            return BUY;
        } else {
            return SELL;
        }
    }
}
