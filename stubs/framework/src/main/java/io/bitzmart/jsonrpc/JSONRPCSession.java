// Stand-in for the framework's JSON-RPC connection: one socket carrying 4-byte big-endian length + UTF-8 JSON frames.
package io.bitzmart.jsonrpc;

import io.bitzmart.rpc.Session;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

class JSONRPCSession extends Session {
    /** Requests sent on this connection that wait for their answers (client side). */
    final Map<Long, CompletableFuture<Object>> mPending = new ConcurrentHashMap<>();
    private final Socket mSocket;
    private final DataInputStream mIn;
    private final DataOutputStream mOut;
    private final int mMaxFrameLength;
    private volatile boolean mClosed;

    JSONRPCSession(Socket socket, int maxFrameLength) throws IOException {
        mSocket = socket;
        mIn = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        mOut = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        mMaxFrameLength = maxFrameLength;
    }

    /** Reads one message; returns its top-level members, each value as raw JSON text. */
    Map<String, String> read() throws IOException {
        int length = mIn.readInt();
        if (length < 0 || length > mMaxFrameLength) {
            throw new IOException("Frame of " + length + " bytes exceeds the limit of " + mMaxFrameLength);
        }
        byte[] data = new byte[length];
        mIn.readFully(data);
        try {
            return members(new String(data, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new IOException("Malformed message", e);
        }
    }

    synchronized void write(String message) throws IOException {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        mOut.writeInt(data.length);
        mOut.write(data);
        mOut.flush();
    }

    @Override
    public void sendNotification(String method, String params) {
        try {
            write(message("method", JSON.toJSONString(method), "params", params));
        } catch (IOException e) {
            close();
        }
    }

    boolean isClosed() {
        return mClosed;
    }

    void close() {
        mClosed = true;
        try {
            mSocket.close();
        } catch (IOException ignored) {
        }
    }

    /** Builds a JSON object from key, raw JSON value pairs. */
    static String message(String... keysAndValues) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            sb.append(i == 0 ? "\"" : ",\"").append(keysAndValues[i]).append("\":").append(keysAndValues[i + 1]);
        }
        return sb.append('}').toString();
    }

    /** Splits a JSON object's text into its top-level members, keeping each value's text as is. */
    static Map<String, String> members(String s) {
        Map<String, String> members = new HashMap<>();
        String key = null;
        int depth = 0;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') {
                int end = i + 1;
                while (s.charAt(end) != '"') {
                    end += s.charAt(end) == '\\' ? 2 : 1;
                }
                if (depth == 1 && key == null) {
                    key = s.substring(i + 1, end);
                }
                i = end;
            } else if (c == ':' && depth == 1) {
                start = i + 1;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if ((c == ',' && depth == 1) || ((c == '}' || c == ']') && --depth == 0)) {
                if (key != null) {
                    members.put(key, s.substring(start, i).trim());
                    key = null;
                }
            }
        }
        return members;
    }
}
