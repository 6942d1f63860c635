// Stand-in for the framework's io.bitzmart.jsonrpc.JSONRPCNotification: a message without answer.
package io.bitzmart.jsonrpc;

import io.bitzmart.rpc.Session;

public abstract class JSONRPCNotification {
    private final String mMethod;

    public JSONRPCNotification(String method) {
        mMethod = method;
    }

    /** params as JSON text. */
    protected abstract String encodeParams();

    protected abstract void decodeParams(String params) throws Throwable;

    /** Sends this notification over the session (a server notifying one client). */
    public void send(Session session) {
        session.sendNotification(mMethod, encodeParams());
    }
}
