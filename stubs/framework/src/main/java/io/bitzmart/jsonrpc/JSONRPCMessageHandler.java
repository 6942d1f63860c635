// Stand-in for the framework's io.bitzmart.jsonrpc.JSONRPCMessageHandler: handles incoming notifications of one method.
package io.bitzmart.jsonrpc;

import io.bitzmart.rpc.Session;

public abstract class JSONRPCMessageHandler<M extends JSONRPCNotification> {

    /** The method name this handler takes. */
    public abstract String getMessageType();

    public abstract M createMessage();

    public abstract void handleMessage(Session session, M message);

    void dispatch(Session session, String params) {
        M message = createMessage();
        try {
            message.decodeParams(params);
        } catch (Throwable e) {
            throw new RuntimeException("Cannot decode the '" + getMessageType() + "' notification", e);
        }
        handleMessage(session, message);
    }
}
