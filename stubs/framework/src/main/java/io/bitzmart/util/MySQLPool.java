// Stand-in for the framework's io.bitzmart.util.MySQLPool: reuses MySQLClients across threads.
package io.bitzmart.util;

import java.util.concurrent.ConcurrentLinkedDeque;

/** Thread-safe. obtain() gives an idle client or a new one; the caller calls connect() before use. */
public class MySQLPool {
    private final MySQLConfig mConfig;
    private final ConcurrentLinkedDeque<MySQLClient> mIdle = new ConcurrentLinkedDeque<>();

    public MySQLPool(MySQLConfig config) {
        mConfig = config;
    }

    public MySQLClient obtain() {
        MySQLClient client = mIdle.pollFirst();
        return client != null ? client : new MySQLClient(mConfig);
    }

    public void recycle(MySQLClient client) {
        mIdle.offerFirst(client);
    }
}
