package pro.ralbevio.spot.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.bitzmart.event.QRequest;
import io.bitzmart.node.NodeInfo;
import io.bitzmart.os.Future;
import io.bitzmart.qrpc.QRPCServer;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class EventLoggerTest {
    static NeexSpotClientApp sApp;
    static EventLogger sLogger;

    /** The app's thread runs the event logger and, as its peer, a QRPC server on a free port. */
    @BeforeAll
    static void start() throws Exception {
        int deadPort;
        try (ServerSocket s = new ServerSocket(0)) {
            deadPort = s.getLocalPort();
        }
        Future<Throwable> ready = new Future<>();
        Thread thread = new Thread(() -> {
            try {
                sApp = new NeexSpotClientApp();
                // No node server answers there: init only prepares this thread's Looper and handler.
                sApp.setAdminServerInfo("127.0.0.1", deadPort);
                sApp.init();
                // The status byte is the number a request carries; a negative one drops the connection.
                QRPCServer server = new QRPCServer(0, e -> {
                    int status = Integer.parseInt(e.getData());
                    if (status < 0)
                        throw new IllegalStateException("dropped on purpose");
                    return status;
                });
                sLogger = new EventLogger(sApp);
                sLogger.setRemoteNodeInfo(new NodeInfo("neex-spot", "neex-spot-eventlogger", "127.0.0.1", server.getPort()));
                ready.set(null);
            } catch (Throwable e) {
                ready.set(e);
                return;
            }
            sApp.run();
        }, "client-app");
        thread.setDaemon(true);
        thread.start();
        assertNull(ready.get());
    }

    /** Queues the requests in one go on the app's thread, as the client does. */
    static List<RequestHolder> send(List<String> data) {
        List<RequestHolder> holders = new ArrayList<>();
        for (String e : data) {
            RequestHolder holder = new RequestHolder();
            holder.setRequest(new QRequest("test", e));
            holders.add(holder);
        }
        sApp.getHandler().post(() -> holders.forEach(sLogger::sendRequest));
        return holders;
    }

    @Test
    void everyRequestOfABatchGetsItsOwnReplyByte() {
        // More than one batch holds, so the rest goes in a second one.
        List<String> data = new ArrayList<>();
        for (int i = 0; i < 300; i++)
            data.add(String.valueOf(i % 120));
        List<RequestHolder> holders = send(data);
        for (int i = 0; i < holders.size(); i++)
            assertEquals((byte) (i % 120), holders.get(i).getResponse(), "request " + i);
    }

    @Test
    void aFailedSendGivesEveryRequestOfItsBatchNotSavedException() {
        for (RequestHolder holder : send(List.of("1", "-1", "2")))
            assertInstanceOf(NotSavedException.class, holder.getResponse());
        // Later requests go out again on a new connection.
        assertEquals((byte) 3, send(List.of("3")).get(0).getResponse());
    }
}
