// Stand-in for the framework's io.bitzmart.jsonrpc.JSONRPCClient: JSON-RPC over one TCP connection, reconnected on demand.
package io.bitzmart.jsonrpc;

import io.bitzmart.os.Handler;
import io.bitzmart.rpc.TimeoutException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;

public class JSONRPCClient {
    private static final int DEFAULT_CONNECT_TIMEOUT = 3000;

    private final String mHost;
    private final int mPort;
    private final int mConnectTimeout;
    /** Notifications are handled on the Looper of the thread that created the client. */
    private final Handler mHandler = new Handler();
    private final Map<String, JSONRPCMessageHandler<?>> mMessageHandlers = new ConcurrentHashMap<>();
    private final AtomicLong mNextId = new AtomicLong(1);
    private volatile int mMaxFrameLength = 4 << 20;
    private JSONRPCSession mSession;

    public JSONRPCClient(String host, int port) {
        this(host, port, DEFAULT_CONNECT_TIMEOUT);
    }

    public JSONRPCClient(String host, int port, int connectTimeoutMs) {
        mHost = host;
        mPort = port;
        mConnectTimeout = connectTimeoutMs;
    }

    public String getServerHost() {
        return mHost;
    }

    public int getServerPort() {
        return mPort;
    }

    public void addMessageHandler(JSONRPCMessageHandler<?> handler) {
        mMessageHandlers.put(handler.getMessageType(), handler);
    }

    /** Largest incoming frame accepted, for connections opened afterwards. */
    public void setMaxFrameLength(int length) {
        mMaxFrameLength = length;
    }

    /** Does nothing while connected; otherwise (first call, after a drop or close) connects. */
    public synchronized void connect() throws IOException {
        if (mSession != null && !mSession.isClosed()) {
            return;
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(mHost, mPort), mConnectTimeout);
            socket.setTcpNoDelay(true);
            mSession = new JSONRPCSession(socket, mMaxFrameLength);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        JSONRPCSession session = mSession;
        Thread reader = new Thread(() -> readLoop(session), "jsonrpc-client-" + mHost + ":" + mPort);
        reader.setDaemon(true);
        reader.start();
    }

    public synchronized void close() {
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }
    }

    /** Sends a request and waits for its answer: a JSONRPCResult or a JSONRPCError. */
    Object call(String method, String params, int timeoutMs) throws IOException, TimeoutException {
        JSONRPCSession session;
        synchronized (this) {
            session = mSession;
        }
        if (session == null || session.isClosed()) {
            throw new IOException("Not connected to " + mHost + ":" + mPort);
        }
        long id = mNextId.getAndIncrement();
        CompletableFuture<Object> answer = new CompletableFuture<>();
        session.mPending.put(id, answer);
        try {
            session.write(JSONRPCSession.message("id", Long.toString(id), "method", JSON.toJSONString(method), "params", params));
            return answer.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (IOException e) {
            session.close();
            throw e;
        } catch (ExecutionException e) {
            throw (IOException) e.getCause();
        } catch (java.util.concurrent.TimeoutException e) {
            throw new TimeoutException();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        } finally {
            session.mPending.remove(id);
        }
    }

    private void readLoop(JSONRPCSession session) {
        try {
            while (true) {
                Map<String, String> message = session.read();
                String id = message.get("id");
                if (id != null && !id.equals("null")) {
                    CompletableFuture<Object> answer = session.mPending.remove(Long.parseLong(id));
                    if (answer != null) {
                        String error = message.get("error");
                        answer.complete(error != null ? JSONRPCError.parse(error) : new JSONRPCResult(message.get("result")));
                    }
                } else {
                    JSONRPCMessageHandler<?> handler = mMessageHandlers.get((String) JSON.parse(message.get("method")));
                    if (handler != null) {
                        String params = message.get("params");
                        mHandler.post(() -> handler.dispatch(session, params));
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // The connection dropped or carried garbage: it is closed below.
        } finally {
            session.close();
            IOException dropped = new IOException("Connection to " + mHost + ":" + mPort + " closed");
            session.mPending.values().forEach(answer -> answer.completeExceptionally(dropped));
        }
    }
}
