// Stand-in for the framework's io.bitzmart.trading.requests.MOrder: an order request in raw units of its product.
package io.bitzmart.trading.requests;

import io.bitzmart.event.MRequest;
import io.bitzmart.trading.Product;

public abstract class MOrder extends MRequest {
    public long userId;
    public int productId;
    public String clientOrderId;
    /** Raw, signed: positive buys, negative sells. */
    public long quantity;
    public int selfTradePrevention;

    /** For decoding. */
    protected MOrder() {
    }

    protected MOrder(MOrderHR order, Product product) {
        userId = order.userId;
        productId = product.getId();
        clientOrderId = order.clientOrderId;
        quantity = product.toRawQuantity(order.quantity);
        selfTradePrevention = order.selfTradePrevention;
    }

    /** The decoded order, with the event id and time the event logger gives it. */
    public abstract Order toOrder(long eventId, long time);
}
