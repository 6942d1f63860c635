// Stand-in for the framework's io.bitzmart.event.QRequestMessage: a batch of requests sent in one frame.
package io.bitzmart.event;

import io.bitzmart.qrpc.QRPCClient;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class QRequestMessage {
    public static final int MAX_REQUESTS = 256;

    private final List<QRequest> mRequests = new ArrayList<>();
    private final BitSet mAnswered = new BitSet();

    /**
     * Adds the request and returns the room left, 0 once the batch is full (the request is in it).
     * answered: the event logger returns a status byte for this request (else none).
     */
    public int add(QRequest request, boolean answered) {
        if (mRequests.size() >= MAX_REQUESTS) {
            throw new IllegalStateException("The batch is full");
        }
        mAnswered.set(mRequests.size(), answered);
        mRequests.add(request);
        return MAX_REQUESTS - mRequests.size();
    }

    /** Blocks for the answer: one status byte per answered request, in batch order. */
    public ByteBuffer send(QRPCClient client) throws IOException {
        return client.send(mRequests, mAnswered);
    }
}
