/*
 * A parameterless JSON-RPC "update" notification: its params are always encoded as an empty
 * object, and any received params are ignored.
 */
package pro.ralbevio.spot.userdata;

import io.bitzmart.jsonrpc.JSONRPCNotification;

public class UpdateNotification extends JSONRPCNotification {

    public static final String METHOD = "update";

    public UpdateNotification()
    {
        super(METHOD);
    }

    @Override
    protected String encodeParams()
    {
        return "{}";
    }

    @Override
    protected void decodeParams(String json)
    {
    }
}
