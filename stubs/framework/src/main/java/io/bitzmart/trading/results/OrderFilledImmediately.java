// Stand-in for the framework's io.bitzmart.trading.results.OrderFilledImmediately: the fill of the incoming (taker) order.
package io.bitzmart.trading.results;

import java.math.BigDecimal;

/** One per trade; create it as an MOrderFilledImmediately. */
public abstract class OrderFilledImmediately extends OrderFilled {
    protected OrderFilledImmediately(long time, long orderResultId, long userId, int productId, long orderId,
            long otherOrderId, long tradeId, long price, long quantity, BigDecimal fee, int side) {
        super(time, orderResultId, userId, productId, orderId, otherOrderId, tradeId, price, quantity, fee, side);
    }
}
