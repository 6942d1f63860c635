// Stand-in for the framework's JSON-RPC server side: serves 127.0.0.1:port, calling its handlers on the creator's Looper.
package io.bitzmart.jsonrpc;

import io.bitzmart.os.Future;
import io.bitzmart.os.Handler;
import io.bitzmart.rpc.Session;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class JSONRPCServer {
    private static final int MAX_FRAME_LENGTH = 16 << 20;

    /** Answers one request with the result as JSON text; may throw a JSONRPCError (code + message). */
    public interface RequestHandler {
        String handleRequest(Session session, String method, String params) throws Throwable;
    }

    public interface CloseHandler {
        void onClose(Session session);
    }

    private final Handler mHandler = new Handler();
    private final int mPort;
    private final RequestHandler mRequestHandler;
    private final CloseHandler mCloseHandler;

    /** Created on a Looper thread: both handlers run there, one call at a time. closeHandler may be null. */
    public JSONRPCServer(int port, RequestHandler requestHandler, CloseHandler closeHandler) {
        mPort = port;
        mRequestHandler = requestHandler;
        mCloseHandler = closeHandler;
    }

    /** Binds the port (an IOException when taken) and accepts connections, one Session each. */
    public void start() throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", mPort));
        startThread("jsonrpc-server-" + mPort, () -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    socket.setTcpNoDelay(true);
                    JSONRPCSession session = new JSONRPCSession(socket, MAX_FRAME_LENGTH);
                    startThread("jsonrpc-session-" + socket.getPort(), () -> serve(session));
                }
            } catch (IOException e) {
                // The server socket failed: no more connections.
            }
        });
    }

    private static void startThread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    /** Reads requests in order; each is answered on the Looper and written back from here. */
    private void serve(JSONRPCSession session) {
        try {
            while (true) {
                Map<String, String> message = session.read();
                String id = message.get("id");
                if (id == null) {
                    continue; // clients send no notifications the servers handle
                }
                String method = (String) JSON.parse(message.get("method"));
                String params = message.getOrDefault("params", "null");
                Future<String> answer = new Future<>();
                mHandler.post(() -> answer.set(answer(session, id, method, params)));
                session.write(answer.get());
            }
        } catch (IOException | RuntimeException e) {
            // The client left or sent garbage.
        } finally {
            session.close();
            if (mCloseHandler != null) {
                mHandler.post(() -> mCloseHandler.onClose(session));
            }
        }
    }

    private String answer(Session session, String id, String method, String params) {
        try {
            String result = mRequestHandler.handleRequest(session, method, params);
            return JSONRPCSession.message("id", id, "result", result == null ? "null" : result);
        } catch (Throwable e) {
            JSONRPCError error = e instanceof JSONRPCError ? (JSONRPCError) e : new JSONRPCError(-32603, e.toString());
            return JSONRPCSession.message("id", id, "error", error.toJSON());
        }
    }
}
