// Stand-in for the framework's QRPC server side (used by the stand-in event logger): answers QRPCClient frames.
package io.bitzmart.qrpc;

import io.bitzmart.event.QCommand;
import io.bitzmart.event.QEvent;
import io.bitzmart.event.QRequest;
import io.bitzmart.os.Future;
import io.bitzmart.os.Handler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Listens on 127.0.0.1. Connection threads hand each frame to the Looper of the thread that created
 * the server and wait there for the status bytes, so the handler always runs on that one thread.
 */
public class QRPCServer {

    public interface EventHandler {
        /** Called for each event of a frame (a QRequest or a QCommand), in order; returns its status byte. */
        int onEvent(QEvent event);
    }

    private final Handler mHandler = new Handler();
    private final EventHandler mEventHandler;
    private final ServerSocket mServerSocket;

    /** Call on a Looper thread; port 0 picks a free port (see getPort). */
    public QRPCServer(int port, EventHandler handler) throws IOException {
        mEventHandler = handler;
        mServerSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        startThread("qrpc-server-" + getPort(), this::accept);
    }

    public int getPort() {
        return mServerSocket.getLocalPort();
    }

    public void close() throws IOException {
        mServerSocket.close();
    }

    private static void startThread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void accept() {
        while (true) {
            try {
                Socket socket = mServerSocket.accept();
                startThread("qrpc-connection-" + getPort(), () -> serve(socket));
            } catch (IOException e) {
                return; // closed
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            while (true) {
                int count = in.readInt();
                List<QEvent> events = new ArrayList<>(count);
                BitSet answered = new BitSet();
                for (int i = 0; i < count; i++) {
                    int flags = in.readByte();
                    String type = in.readUTF();
                    String data = in.readUTF();
                    events.add((flags & QRPCClient.REQUEST) != 0 ? new QRequest(type, data) : new QCommand(type, data));
                    answered.set(i, (flags & QRPCClient.ANSWERED) != 0);
                }
                Future<byte[]> answer = new Future<>();
                mHandler.post(() -> {
                    byte[] result = null;
                    try {
                        ByteArrayOutputStream status = new ByteArrayOutputStream();
                        for (int i = 0; i < count; i++) {
                            int s = mEventHandler.onEvent(events.get(i));
                            if (answered.get(i)) {
                                status.write(s);
                            }
                        }
                        result = status.toByteArray();
                    } finally {
                        answer.set(result);
                    }
                });
                byte[] status = answer.get();
                if (status == null) {
                    return; // the handler threw (the Looper logs it): the client sees the connection drop
                }
                out.write(status);
                out.flush();
            }
        } catch (IOException e) {
            // the client closed the connection
        }
    }
}
