/*
 * Passes JSON-RPC notifications of type UpdateNotification.METHOD to the cache: createMessage
 * supplies the object the framework fills, and handleMessage ignores its content and the session
 * and only calls the cache's onUpdateNotification.
 */
package pro.ralbevio.spot.marketdata;

import io.bitzmart.jsonrpc.JSONRPCMessageHandler;
import io.bitzmart.rpc.Session;

class UpdateNotificationHandler extends JSONRPCMessageHandler<UpdateNotification> {
    private final MarketDataCache mCache;

    UpdateNotificationHandler(MarketDataCache cache) {
        mCache = cache;
    }

    @Override
    public String getMessageType() {
        return UpdateNotification.METHOD;
    }

    @Override
    public UpdateNotification createMessage() {
        return new UpdateNotification();
    }

    @Override
    public void handleMessage(Session session, UpdateNotification message) {
        mCache.onUpdateNotification();
    }
}
