/*
 * Handles the "update" notification method by calling onUpdateNotification on the UserDataCache
 * given at construction, once for each message, ignoring the session and message contents.
 */
package pro.ralbevio.spot.userdata;

import io.bitzmart.jsonrpc.JSONRPCMessageHandler;
import io.bitzmart.rpc.Session;

class UpdateNotificationHandler extends JSONRPCMessageHandler<UpdateNotification> {

    private final UserDataCache mCache;

    UpdateNotificationHandler(UserDataCache cache)
    {
        mCache = cache;
    }

    @Override
    public String getMessageType()
    {
        return UpdateNotification.METHOD;
    }

    @Override
    public UpdateNotification createMessage()
    {
        return new UpdateNotification();
    }

    @Override
    public void handleMessage(Session session, UpdateNotification message)
    {
        mCache.onUpdateNotification();
    }
}
