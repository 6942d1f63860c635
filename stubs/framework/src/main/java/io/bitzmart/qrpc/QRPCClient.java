// Stand-in for the framework's io.bitzmart.qrpc.QRPCClient: framed binary requests to the event logger over TCP.
package io.bitzmart.qrpc;

import io.bitzmart.event.QCommandMessage;
import io.bitzmart.event.QEvent;
import io.bitzmart.event.QRequest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.BitSet;
import java.util.List;

/**
 * A frame is an int count, then per event a flags byte (REQUEST, ANSWERED), its class name and its
 * JSON (writeUTF). The answer is one status byte per ANSWERED event, in frame order. Sends from
 * several threads are serialized.
 */
public class QRPCClient {
    static final int REQUEST = 1;
    static final int ANSWERED = 2;

    private final String mHost;
    private final int mPort;
    private volatile Socket mSocket;
    private DataInputStream mIn;
    private DataOutputStream mOut;

    public QRPCClient(String host, int port) {
        mHost = host;
        mPort = port;
    }

    public String getServerHost() {
        return mHost;
    }

    public int getServerPort() {
        return mPort;
    }

    public boolean isConnected() {
        return mSocket != null;
    }

    /** Does nothing when connected; throws an IOException when the server cannot be reached. */
    public synchronized void connect() throws IOException {
        if (mSocket != null) {
            return;
        }
        Socket socket = new Socket(mHost, mPort);
        socket.setTcpNoDelay(true);
        mIn = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        mOut = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        mSocket = socket;
    }

    public synchronized void close() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException ignored) {
            }
            mSocket = null;
        }
    }

    /** Sends one command and blocks for its status byte. */
    public int send(QCommandMessage message) throws IOException {
        BitSet answered = new BitSet();
        answered.set(0);
        return send(List.of(message.getCommand()), answered).get();
    }

    /**
     * Sends the events in one frame and blocks for the status bytes of those whose bit is set in
     * answered. A failure closes the connection, so the next connect opens a new one.
     */
    public synchronized ByteBuffer send(List<? extends QEvent> events, BitSet answered) throws IOException {
        if (mSocket == null) {
            throw new IOException("Not connected to " + mHost + ":" + mPort);
        }
        try {
            mOut.writeInt(events.size());
            for (int i = 0; i < events.size(); i++) {
                QEvent e = events.get(i);
                mOut.writeByte((e instanceof QRequest ? REQUEST : 0) | (answered.get(i) ? ANSWERED : 0));
                mOut.writeUTF(e.getType());
                mOut.writeUTF(e.getData());
            }
            mOut.flush();
            byte[] status = new byte[answered.cardinality()];
            mIn.readFully(status);
            return ByteBuffer.wrap(status);
        } catch (IOException e) {
            close();
            throw e;
        }
    }
}
