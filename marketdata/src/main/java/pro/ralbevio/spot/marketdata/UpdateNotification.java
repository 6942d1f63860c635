/*
 * A JSON-RPC notification with the method name "update" whose parameters always encode as an empty
 * object and are ignored when decoded.
 */
package pro.ralbevio.spot.marketdata;

import io.bitzmart.jsonrpc.JSONRPCNotification;

public class UpdateNotification extends JSONRPCNotification {

    public static final String METHOD = "update";

    public UpdateNotification() {
        super(METHOD);
    }

    @Override
    protected String encodeParams() {
        return "{}";
    }

    @Override
    protected void decodeParams(String params) {
    }
}
