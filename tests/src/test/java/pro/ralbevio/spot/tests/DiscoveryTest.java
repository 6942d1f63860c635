/*
 * Checks how the clients reach the servers through the node server. Each client's init must throw,
 * rather than hang, when no node server is listening. When another connection registers both data
 * servers and then closes, every client's known node lists grow by one for each server and then
 * shrink back.
 */
package pro.ralbevio.spot.tests;

import static org.junit.jupiter.api.Assertions.*;

import io.bitzmart.jsonrpc.JSONRPCClient;
import io.bitzmart.jsonrpc.JSONRPCRequest;
import io.bitzmart.jsonrpc.JSONRPCResult;
import io.bitzmart.node.LocalNode;
import io.bitzmart.node.NodeApplication;
import io.bitzmart.os.Looper;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

import pro.ralbevio.spot.client.NeexSpotClient;
import pro.ralbevio.spot.data.NeexSpotDataClient;
import pro.ralbevio.spot.historicaldata.NeexSpotHistoricalDataClient;

/** How the clients find the servers through the node server: a start that fails, servers that leave together. */
class DiscoveryTest {
    static final String MARKET_DATA_SERVER = "neex-spot-marketdataserver";
    static final String USER_DATA_SERVER = "neex-spot-userdataserver";

    /**
     * Binds an ephemeral port and closes it at once, so at that moment nothing listens on the
     * returned port.
     */
    static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void initThrowsWhenTheNodeServerCannotBeReached() {
        // The preemptive timeout turns a hanging init into a failure instead of a stuck run.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            assertThrows(RuntimeException.class, () -> new NeexSpotClient().setAdminServerInfo(Fixture.HOST, closedPort()).init());
            assertThrows(RuntimeException.class,
                    () -> new NeexSpotDataClient().setAdminServerInfo(Fixture.HOST, closedPort()).requireUserData().init());
            assertThrows(RuntimeException.class, () -> new NeexSpotHistoricalDataClient().setAdminServerInfo(Fixture.HOST, closedPort()).init());
        });
    }

    /**
     * Reads the private mApplication field and asks it for the LocalNode registered under name.
     */
    static LocalNode node(Object client, String name) throws Exception {
        Field field = client.getClass().getDeclaredField("mApplication");
        field.setAccessible(true);
        return ((NodeApplication<?, ?>) field.get(client)).getLocalNode(name);
    }

    /** The number of nodes of each data server that each client knows. */
    static boolean count(List<LocalNode> nodes, int count) {
        return nodes.stream().allMatch(n -> List.of(MARKET_DATA_SERVER, USER_DATA_SERVER).stream()
                .allMatch(name -> n.getNodeInfo(name, count - 1) != null && n.getNodeInfo(name, count) == null));
    }

    /** Another process registers both data servers, then goes: one change names both. */
    @Test
    void serversThatLeaveTogetherAreAllLookedUpAgain() throws Throwable {
        // One node from the shared trading client and one from the shared data client.
        List<LocalNode> nodes = List.of(node(Fixture.client(), "neex-spot-client"), node(Fixture.data(), "neex-spot-data"));
        // Looper.prepare has to run before the JSONRPCClient is created on this thread.
        Looper.prepare(); // an RPC client posts notifications to its thread's Looper; this one requires nothing
        JSONRPCClient other = new JSONRPCClient(Fixture.HOST, Fixture.PORT);
        other.connect();
        for (String name : List.of(MARKET_DATA_SERVER, USER_DATA_SERVER)) {
            // Sends a bare register call for each server name; the result is ignored and no params
            // are decoded.
            new JSONRPCRequest<String>("register") {
                protected String encodeParams() {
                    return "{\"region\":\"neex-spot\",\"name\":\"" + name + "\"}";
                }

                protected void decodeParams(String params) {
                }

                public String decodeResult(JSONRPCResult result) {
                    return null;
                }
            }.send(other, 5000);
        }
        // Each client now knows two nodes of each server: the one it had before plus this
        // connection's.
        assertTrue(Fixture.await(() -> count(nodes, 2)));
        // Closing the connection drops both registrations, and each count falls back to one.
        other.close();
        assertTrue(Fixture.await(() -> count(nodes, 1)));
    }
}
