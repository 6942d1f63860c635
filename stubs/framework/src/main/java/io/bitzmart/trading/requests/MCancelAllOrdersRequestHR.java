// Stand-in for the framework's io.bitzmart.trading.requests.MCancelAllOrdersRequestHR: cancel-all as a caller fills it in.
package io.bitzmart.trading.requests;

public class MCancelAllOrdersRequestHR {
    public long userId;
    /** Blank: every pair. */
    public String productSymbol;

    public String getProductSymbol() {
        return productSymbol;
    }
}
