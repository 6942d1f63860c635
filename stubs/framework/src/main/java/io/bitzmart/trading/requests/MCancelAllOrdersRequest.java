// Stand-in for the framework's io.bitzmart.trading.requests.MCancelAllOrdersRequest: cancels a user's orders.
package io.bitzmart.trading.requests;

import io.bitzmart.event.MRequest;
import io.bitzmart.trading.Product;

public class MCancelAllOrdersRequest extends MRequest {
    public long userId;
    /** 0: every product. */
    public int productId;

    /** For decoding. */
    protected MCancelAllOrdersRequest() {
    }

    public MCancelAllOrdersRequest(MCancelAllOrdersRequestHR request) {
        userId = request.userId;
    }

    public MCancelAllOrdersRequest(MCancelAllOrdersRequestHR request, Product product) {
        this(request);
        productId = product.getId();
    }
}
