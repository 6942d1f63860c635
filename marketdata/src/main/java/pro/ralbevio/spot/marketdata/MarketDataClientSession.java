/*
 * Drives a polling loop of JSON-RPC update requests against one market data server and feeds
 * non-empty results to the cache's data manager. Requests wait in a FIFO queue. startRequest
 * begins at most one cycle at a time, guarded by mRequesting, and each step sends the next queued
 * request, or a default one, stamped with mNextUpdateId. A non-empty reply triggers the next
 * request at once, while an empty one lets the loop idle and poll again after 2000. Network errors
 * resend the same request, and an invalid update id makes the cache replace the whole session.
 * close takes effect only between requests, through mClosed.
 */
package pro.ralbevio.spot.marketdata;

import com.alibaba.fastjson.JSONException;

import io.bitzmart.jsonrpc.JSONRPCClient;
import io.bitzmart.os.AsyncTask;
import io.bitzmart.os.Handler;
import io.bitzmart.rpc.TimeoutException;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.ralbevio.spot.marketdata.rpc.DataType;
import pro.ralbevio.spot.marketdata.rpc.MarketData;

class MarketDataClientSession {
    private static final Logger log = LoggerFactory.getLogger(MarketDataClientSession.class);

    private static final boolean DEBUG = false;
    private static final boolean DEBUG_LOG = false;
    /**
     * Passed to UpdateRequest.send as the time to wait for each reply.
     */
    private static final int REQUEST_TIMEOUT = 3000;

    private final Handler mHandler = new Handler();
    private final MarketDataCache mCache;
    private final JSONRPCClient mRpcClient;
    private final Queue<UpdateRequest> mRequests = new LinkedList<>();
    /**
     * Advanced only after a successful reply, so a resent request keeps its original id.
     */
    private long mNextUpdateId = 1;
    private boolean mClosed;
    private boolean mRequesting;
    /**
     * The pending delayed poll, or null. Only one is ever queued at a time, and a real request
     * cancels it.
     */
    private Runnable mScheduledRequest;

    MarketDataClientSession(MarketDataCache cache, JSONRPCClient rpcClient) {
        mCache = cache;
        mRpcClient = rpcClient;
        // startRequest marks the session as requesting and posts the first step, so the
        // sendRequest call below only queues. When the posted step runs, ASSETS_AND_PAIRS is first
        // in line, so no default request is added ahead of it.
        startRequest();

        sendRequest(new UpdateRequest().setDataType(DataType.ASSETS_AND_PAIRS));
    }

    /**
     * While a request cycle runs, the client is closed later from its request's onFinish or
     * onFailure, or from its pending start.
     */
    void close() {
        mClosed = true;

        if (!mRequesting) {
            doClose();
        }
    }

    /**
     * Clears mRequesting as well, because any cycle that reaches this point ends here.
     */
    private void doClose() {
        mRequesting = false;
        mRpcClient.close();
    }

    void sendRequest(final int dataType, final String symbol) {
        sendRequest(new UpdateRequest().setDataType(dataType).setSymbol(symbol));
    }

    private void sendRequest(UpdateRequest request) {
        mRequests.add(request);
        startRequest();
    }

    /**
     * Removes only queued requests whose symbol matches, ignoring case; a request already sent is
     * unaffected.
     */
    void cancelAllRequests(String symbol) {
        mRequests.removeIf(e -> e.getSymbol().equalsIgnoreCase(symbol));
    }

    /**
     * Does nothing while a cycle is running; otherwise the first step is posted to mHandler
     * instead of being run inline.
     */
    void startRequest() {
        if (mRequesting) {
            return;
        }

        mRequesting = true;

        mHandler.post(this::prepareRequestImmediately);
    }

    /**
     * Unlike prepareRequest, this never idles: an empty queue gets a default UpdateRequest, so an
     * update goes out at once.
     */
    private void prepareRequestImmediately() {
        if (mRequests.isEmpty()) {
            mRequests.add(new UpdateRequest());
        }

        prepareRequest();
    }

    private void prepareRequest() {
        if (mClosed) {
            doClose();
            return;
        }

        // Example: after an empty reply with nothing queued, mRequesting becomes false and
        // startRequest runs again after 2000, which sends a default request through
        // prepareRequestImmediately.
        if (mRequests.isEmpty()) {
            mRequesting = false;

            // Nothing queued: poll again after a delay
            if (mScheduledRequest == null) {
                mHandler.postDelayed(mScheduledRequest = () -> {
                    mScheduledRequest = null;
                    startRequest();
                }, 2000);
            }

            return;
        }

        // A real request is about to go out, so the idle poll is no longer needed.
        if (mScheduledRequest != null) {
            mHandler.removeCallbacks(mScheduledRequest);
            mScheduledRequest = null;
        }

        UpdateRequest request = mRequests.poll();
        request.setUpdateId(mNextUpdateId);

        doRequest(request);
    }

    private void doRequest(UpdateRequest request) {
        new AsyncTask<Void, Void, MarketData>() {
            @Override
            protected MarketData doInBackground(Void... param) throws Throwable {
                mRpcClient.connect();

                return request.send(mRpcClient, REQUEST_TIMEOUT);
            }

            @Override
            protected void onFinish(MarketData result) {
                if (mClosed) {
                    doClose();
                    return;
                }

                mNextUpdateId++;

                // On an empty reply, send any queued request or else idle; on a non-empty reply,
                // apply it and ask again at once.
                if (result.isEmpty()) {
                    prepareRequest();
                } else {
                    mCache.getDataManager().doUpdate(result);
                    prepareRequestImmediately();
                }
            }

            protected void onFailure(Throwable cause) {
                if (mClosed) {
                    doClose();
                    return;
                }

                // The same request object, with its update id, is resent after 2000 while
                // mRequesting stays true.
                if (cause instanceof IOException || cause instanceof TimeoutException) {
                    log.warn("Cannot connect to the market data server '{}:{}' due to {}",
                            mRpcClient.getServerHost(), mRpcClient.getServerPort(), cause.toString());

                    mHandler.postDelayed(() -> doRequest(request), 2000);
                } else if (cause instanceof InvalidUpdateIdException) {
                    log.warn("Restart this session due to {}", cause.getMessage());

                    // This request cycle ends here, so starting a new session closes this one at
                    // once, and resets all cached data.
                    mRequesting = false;
                    mCache.createSession(mRpcClient.getServerHost());
                } else if (cause instanceof JSONException) {
                    log.error("Cannot decode the MarketData due to {}", cause.getMessage());

                    // Decode errors and UpdateException are rethrown instead of retried.
                    throw new RuntimeException(cause);
                } else {
                    log.error("Failed to finish update request due to", cause);

                    if (cause instanceof UpdateException) {
                        throw new RuntimeException(cause);
                    }

                    mHandler.postDelayed(() -> doRequest(request), 2000);
                }
            }
        }.execute();
    }
}
