// Stand-in for the framework's io.bitzmart.rpc.Session: one connection between a client and a server.
package io.bitzmart.rpc;

public abstract class Session {

    /**
     * Sends a notification to the other end (the way a server notifies one client). params is
     * JSON text; a failed send closes the session.
     */
    public abstract void sendNotification(String method, String params);
}
