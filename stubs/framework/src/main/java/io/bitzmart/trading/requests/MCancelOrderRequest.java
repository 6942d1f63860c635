// Stand-in for the framework's io.bitzmart.trading.requests.MCancelOrderRequest: cancels one order of a user.
package io.bitzmart.trading.requests;

import io.bitzmart.event.MRequest;

public class MCancelOrderRequest extends MRequest {
    public long userId;
    /** When > 0 the order is found by id, else by client order id. */
    public long orderId;
    public String clientOrderId;

    public long getUserId() {
        return userId;
    }

    public long getOrderId() {
        return orderId;
    }

    public String getClientOrderId() {
        return clientOrderId;
    }
}
