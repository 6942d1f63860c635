/*
 * Batches queued order requests into one message and sends each batch to the event logger node
 * over an RPC client on a background task. sendRequest queues a holder and posts doSending to the
 * application handler, which drains the queue into a batch. The task's completion gives each
 * holder its outcome and posts another round. The queue and counters are changed on the handler
 * thread, while the RPC call runs off it, and setRemoteNodeInfo must have run before the first
 * batch goes out.
 */
package pro.ralbevio.spot.client;

import io.bitzmart.event.QRequestMessage;
import io.bitzmart.node.NodeInfo;
import io.bitzmart.os.AsyncTask;
import io.bitzmart.qrpc.QRPCClient;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EventLogger {

    private static final Logger log = LoggerFactory.getLogger(EventLogger.class);
    private static final boolean DEBUG = false;

    /**
     * Caps how many batches are in flight at once; a round that finds 16 running returns, and the
     * next completion reschedules it.
     */
    private static final int MAX_SENDING_TASKS = 16;
    private final NeexSpotClientApp mApplication;
    private final Queue<RequestHolder> mRequests = new LinkedList<>();
    private int mSendingTaskCount;
    /**
     * Keeps at most one doSending posted, so many sendRequest calls in a row lead to one round.
     */
    private boolean mSendingScheduled;
    private QRPCClient mRpcClient;

    EventLogger(NeexSpotClientApp app) {
        this.mApplication = app;
    }

    void setRemoteNodeInfo(NodeInfo info) {
        mRpcClient = new QRPCClient(info.getAddress(), info.getPort());
    }

    void sendRequest(RequestHolder request) {
        mRequests.add(request);
        startSending();
    }

    private void startSending() {
        if (mSendingScheduled)
            return;
        mSendingScheduled = true;
        mApplication.getHandler().post(this::doSending);
    }

    private void doSending() {
        mSendingScheduled = false;
        if (mRequests.isEmpty() || mSendingTaskCount >= MAX_SENDING_TASKS)
            return;

        // The client is read once per batch, so a later setRemoteNodeInfo only affects batches
        // started after it.
        final QRPCClient rpcClient = mRpcClient;
        final QRequestMessage message = new QRequestMessage();
        final List<RequestHolder> requests = new ArrayList<>();

        while (!mRequests.isEmpty()) {
            final RequestHolder requestHolder = mRequests.poll();
            requests.add(requestHolder);
            // The loop stops after the first request for which add returns 0; that request is
            // still part of this batch.
            if (message.add(requestHolder.getRequest(), true) == 0)
                break;
        }

        mSendingTaskCount++;
        new AsyncTask<Void, Void, ByteBuffer>() {
            @Override
            protected ByteBuffer doInBackground(Void... params) throws Throwable {
                if (!rpcClient.isConnected()) {
                    log.info("Connect to the event logger at {}:{}", rpcClient.getServerHost(), rpcClient.getServerPort());
                    rpcClient.connect();//in background thread
                }
                return (ByteBuffer) message.send(rpcClient);
            }

            @Override
            protected void onFinish(ByteBuffer results) {
                mSendingTaskCount--;
                for (RequestHolder requestHolder : requests) {
                    // Reads one byte of the result per request, in the order the requests joined
                    // the batch.
                    requestHolder.setResponse(results.get());
                }
                mApplication.getHandler().post(EventLogger.this::startSending);
            }

            protected void onFailure(Throwable cause) {
                mSendingTaskCount--;
                for (RequestHolder requestHolder : requests) {
                    requestHolder.setResponse(new NotSavedException());
                }
                mApplication.getHandler().post(EventLogger.this::startSending);
            }
        }.execute();
    }
}
