/*
 * Runs a JSON-RPC server on the cache's port and a MarketDataCache client on one thread that then
 * loops. It checks that the cache drops a connection whose update ids are rejected. The server
 * answers every call from the first session with ERROR_INVALID_UPDATE_ID. Later sessions get an
 * empty MarketData that echoes the requested updateId. The test passes once the server reports a
 * closed session within ten seconds.
 */
package pro.ralbevio.spot.marketdata;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.alibaba.fastjson.JSON;

import io.bitzmart.jsonrpc.JSONRPCError;
import io.bitzmart.jsonrpc.JSONRPCServer;
import io.bitzmart.node.NodeInfo;
import io.bitzmart.os.Future;
import io.bitzmart.os.Looper;
import io.bitzmart.rpc.Session;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import pro.ralbevio.spot.marketdata.rpc.MarketData;

/** The cache's session against a server of the test's own on the market data port. */
class MarketDataClientSessionTest {
    @Test
    void aRejectedUpdateIdStartsANewSessionAndClosesTheOldConnection() {
        // Set by the server's close handler; the test waits on it.
        Future<Session> closed = new Future<>();
        // Set to null after setup succeeds, or to the exception setup threw.
        Future<Throwable> started = new Future<>();
        // The server and the cache are built on the same thread that later loops, so the work they
        // post runs there.
        Thread thread = new Thread(() -> {
            Looper.prepare();
            try {
                // The first connection's update ids are rejected, later ones get empty answers.
                List<Session> sessions = new ArrayList<>();
                new JSONRPCServer(MarketDataCache.SERVER_PORT, (session, method, params) -> {
                    if (sessions.isEmpty())
                        sessions.add(session);
                    // Sessions are compared by identity: only the very first session is rejected.
                    if (session == sessions.get(0))
                        throw new JSONRPCError(UpdateRequest.ERROR_INVALID_UPDATE_ID, "5");
                    return new MarketData(JSON.parseObject(params).getLongValue("updateId")).toJSONString();
                }, closed::set).start();
                MarketDataCache cache = new MarketDataCache();
                cache.init(new MarketDataRequirement());
                cache.setServerInfo(new NodeInfo("neex-spot", "neex-spot-marketdataserver", "127.0.0.1", MarketDataCache.SERVER_PORT));
                started.set(null);
            } catch (Throwable e) {
                started.set(e);
            }
            Looper.loop();
        }, "market-data-session-test");
        // As a daemon, the looping thread cannot keep the JVM alive after the test.
        thread.setDaemon(true);
        thread.start();
        // A setup failure shows up here as the thrown exception instead of as a timeout.
        assertNull(started.get());
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> closed.get());
    }
}
