/*
 * Drives the polling loop for one server connection. A request is sent and its response handed to
 * UserDataCache.doUpdate; if that changed anything, the next request is prepared at once,
 * otherwise it is left for a 2000 ms timer. mRequesting keeps a single request chain alive, and a
 * notification or a pending user load makes the next step send immediately. Failures are retried,
 * and disable stops the chain at its next step.
 */
package pro.ralbevio.spot.userdata;

import io.bitzmart.jsonrpc.JSONRPCClient;
import io.bitzmart.os.AsyncTask;
import io.bitzmart.os.Handler;
import io.bitzmart.rpc.TimeoutException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class UserDataClientSession {
    private static final Logger log = LoggerFactory.getLogger(UserDataClientSession.class);
    private static final boolean DEBUG = false;

    private static final int REQUEST_TIMEOUT = 3000;

    private final Handler mHandler = new Handler();

    private final UserDataCache mCache;
    private final JSONRPCClient mRpcClient;
    private boolean mEnabled = true;
    /**
     * Set by a server notification so the next prepareRequest sends even with nothing pending;
     * cleared when a request is sent.
     */
    private boolean mNotified;
    private boolean mRequesting;
    /**
     * Pending 2000 ms poll timer, kept so only one is queued and it can be cancelled when a
     * request goes out earlier.
     */
    private Runnable mScheduledRequest;

    UserDataClientSession(UserDataCache cache, JSONRPCClient rpcClient) {
        mCache = cache;
        mRpcClient = rpcClient;
        // Polling starts as soon as the session exists.
        startRequest();
    }

    void disable() {
        mEnabled = false;
    }

    void notifyUpdate() {
        mNotified = true;
        startRequest();
    }

    void startRequest() {
        // A chain is already running; it will see mNotified or the pending ids when it next
        // prepares a request.
        if (mRequesting) {
            return;
        }
        mRequesting = true;
        mHandler.post(() -> prepareRequest(true));
    }

    private void prepareRequest(boolean immediate) {
        if (!mEnabled) {
            mRequesting = false;
            return;
        }
        final UpdateRequest request = mCache.createUpdateRequest();

        // Example: a response with no changes passes immediate as false; with no notification and
        // no pending ids the chain ends here, and startRequest runs again after 2000 ms.
        if (!immediate && !mNotified && request.getUserIds().isEmpty()) {
            mRequesting = false;
            if (mScheduledRequest == null) {
                mHandler.postDelayed(mScheduledRequest = () -> {
                    mScheduledRequest = null;
                    startRequest();
                }, 2000);
            }
            return;
        }

        if (mScheduledRequest != null) {
            mHandler.removeCallbacks(mScheduledRequest);
            mScheduledRequest = null;
        }

        mNotified = false;
        doRequest(request);
    }

    private void doRequest(UpdateRequest request) {
        new AsyncTask<Void, Void, UpdateResponse>() {
            @Override
            protected UpdateResponse doInBackground(Void... params) throws Throwable {
                if (log.isDebugEnabled()) {
                    log.debug("Sending update request ({})", request.getStartTime());
                }
                mRpcClient.connect();
                return request.send(mRpcClient, REQUEST_TIMEOUT);
            }

            @Override
            protected void onFinish(UpdateResponse response) {
                if (!mEnabled) {
                    mRequesting = false;
                    return;
                }

                if (log.isDebugEnabled()) {
                    log.debug("Received response ({}) from the user data server '{}:{}'",
                            response.getUpdateData().getStartTime(), mRpcClient.getServerHost(), mRpcClient.getServerPort());
                }

                prepareRequest(mCache.doUpdate(response));
            }

            protected void onFailure(Throwable cause) {
                if (!mEnabled) {
                    mRequesting = false;
                    return;
                }

                if (cause instanceof IOException || cause instanceof TimeoutException) {
                    log.warn("Cannot connect to the user data server '{}:{}' due to {}",
                            mRpcClient.getServerHost(), mRpcClient.getServerPort(), cause.toString());
                    // Connection problems retry the same request, with the same start time, after
                    // 2000 ms.
                    mHandler.postDelayed(() -> doRequest(request), 2000);
                } else {
                    log.warn("Failed to finish update request due to", cause);
                    if (cause instanceof InvalidUpdateTimeException) {
                        // clear whole cache
                        mCache.clear();
                    }
                    // Other failures build a new request at once; after clear its start time is 0.
                    prepareRequest(true);
                }
            }
        }.execute();
    }
}
