// Stand-in for the framework's io.bitzmart.trading.results.MOrderFilledImmediately: a taker fill as the matcher reports it.
package io.bitzmart.trading.results;

import java.math.BigDecimal;

public class MOrderFilledImmediately extends OrderFilledImmediately {
    /** Arguments as OrderFilled's. */
    public MOrderFilledImmediately(long time, long orderResultId, long userId, int productId, long orderId,
            long otherOrderId, long tradeId, long price, long quantity, BigDecimal fee, int side) {
        super(time, orderResultId, userId, productId, orderId, otherOrderId, tradeId, price, quantity, fee, side);
    }
}
