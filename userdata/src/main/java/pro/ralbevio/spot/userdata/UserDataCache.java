/*
 * Caches per-user accounts and orders fetched from a user data server, with one serial executor
 * thread owning all mutable state. A UserDataClientSession polls the server, and each response is
 * applied by doUpdate on that thread. doUpdate updates the bounded UserSet, completes pending
 * loads and request-result listeners, and publishes a fresh copy of every user in mReadableUsers.
 * Public getters read that snapshot from any thread; on a miss they post a loadUser call that
 * queues the user id for the next request. init or initSync must run before setServerInfo,
 * setUpdateListener or any getter that posts to the executor, since only doInit creates it.
 */
package pro.ralbevio.spot.userdata;

import com.alibaba.fastjson.JSONObject;

import io.bitzmart.jsonrpc.JSONRPCClient;
import io.bitzmart.node.NodeInfo;
import io.bitzmart.os.Future;
import io.bitzmart.os.Looper;
import io.bitzmart.util.Callback;
import io.bitzmart.util.ResultBuilder;
import io.bitzmart.util.SerialExecutor;
import io.bitzmart.util.TimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserDataCache {
    private static final Logger log = LoggerFactory.getLogger(UserDataCache.class);
    private static final boolean DEBUG = false;

    /**
     * Timeout for {@link UserLoading}
     */
    private static final long LOADING_TIMEOUT = 3000;

    /**
     * Timeout for request result listeners
     */
    private static final long REQUEST_RESULT_TIMEOUT = 3000;

    public static final int SERVER_PORT = 10222;

    private UserSet mUsers;
    /**
     * Replaced as a whole and not modified after it is assigned, so other threads read it without
     * locking; volatile makes each new map visible to them.
     */
    private volatile Map<Long, User> mReadableUsers;
    private UserDataClientSession mSession;
    private SerialExecutor mSerialExecutor;
    /**
     * End time of the last applied update; it is sent as the start time of the next request and
     * reset to 0 by clear.
     */
    private long mUpdateTime;
    private Callback<Collection<User>> mUpdateListener;
    private Future<Object> mInitFuture;
    private Callback<Object> mInitCallback;
    private volatile boolean mInitialized;

    /**
     * Pending loads keyed by user id; the ids go into every update request until a response
     * carries that user. A load that timed out stays in its list, and its one-shot guard turns the
     * later finish into a no-op.
     */
    private final Map<Long, List<UserLoading>> mUserLoadings;
    /**
     * Listeners waiting for a RequestResult with their request id; used only on the executor
     * thread.
     */
    private final Map<Long, RequestResultListener> mRequestResultListeners;

    public UserDataCache(int maxItems) {
        this(maxItems, 0);
    }

    /**
     * @param maxItems number of users
     * @param maxLockedItems number of locked users (locked users cannot be removed)
     */
    public UserDataCache(int maxItems, int maxLockedItems) {
        mUsers = new UserSet(maxItems, maxLockedItems);
        mReadableUsers = new HashMap<>();
        mUserLoadings = new HashMap<>();
        mRequestResultListeners = new HashMap<>();
    }

    /**
     * Guards executor-owned state: throws unless the caller is on the executor's thread.
     */
    private void checkThread() {
        if (Thread.currentThread().getId() != mSerialExecutor.getThreadId()) {
            throw new RuntimeException();
        }
    }



    /**
     * Creates a new session to the specified data server.
     *
     * @param info specifies data server
     */
    public final void setServerInfo(NodeInfo info) {
        // Runs on the executor so the old session is disabled and the new one created on the
        // thread that owns mSession; the disabled session stops at its next step rather than being
        // torn down.
        mSerialExecutor.run(() -> {
            if (mSession != null) {
                mSession.disable();
            }
            JSONRPCClient rpcClient = new JSONRPCClient(info.getAddress(), SERVER_PORT);
            rpcClient.addMessageHandler(new UpdateNotificationHandler(this));
            // Allows frames of up to 16 × 1024 × 1024 bytes.
            rpcClient.setMaxFrameLength(16_777_216);
            mSession = new UserDataClientSession(this, rpcClient);
            log.info("Create new session to {}:{}", info.getAddress(), SERVER_PORT);
        });
    }

    /**
     * If there is no response in {@link #REQUEST_RESULT_TIMEOUT}, then onRequestResult(status) will be called
     * with status==null.
     */
    public final void addRequestResultListener(long requestId, RequestResultListener listener) {
        // When the duplicate exception is thrown, put has already replaced the earlier listener.
        checkThread();
        if (mRequestResultListeners.put(requestId, listener) != null) {
            throw new RuntimeException("Duplicate request id found");
        }

        // Both this timeout and doUpdate remove the listener before calling it, so it runs once:
        // with a status, or with null after 3000 ms.
        mSerialExecutor.postDelayed(() -> {
            RequestResultListener pendingListener = mRequestResultListeners.remove(requestId);
            if (pendingListener != null) {
                pendingListener.onRequestResult(null);
            }
        }, REQUEST_RESULT_TIMEOUT);
    }

    public final void setUpdateListener(Callback<Collection<User>> listener) {
        mSerialExecutor.run(() -> {
            mUpdateListener = listener;
        });
    }

    /**
     * Starts a thread named user-data-cache with its own Looper and creates the executor there. It
     * blocks until that thread has run a posted task, so the loop is running on return. The
     * returned future is set later, by the first update that advances the update time.
     */
    public Future<Object> initSync() {
        mInitFuture = new Future<>();

        Future<Object> future = new Future<>();
        Executors.newSingleThreadExecutor().execute(() -> {
            Thread.currentThread().setName("user-data-cache");
            Looper.prepare();
            doInit();
            mSerialExecutor.post(() -> future.set(null));
            Looper.loop();
        });
        future.sync();

        return mInitFuture;
    }

    /**
     * Creates the executor on the calling thread, so checkThread accepts only that thread; the
     * callback fires on the first update that advances the update time.
     */
    public void init(Callback<Object> callback) {
        mInitCallback = callback;
        doInit();
    }

    private void doInit() {
        log.info("UserDataCache is initialized");
        mSerialExecutor = new SerialExecutor();
        scheduleSettledOrderChecking();
    }

    private void scheduleSettledOrderChecking() {
        // Fires at the time TimeUtils.nextTimeout gives for a 10000 ms period, passes that same
        // time to every user's settled orders, then reschedules itself.
        long time = TimeUtils.nextTimeout(10000L);
        mSerialExecutor.postAtTime(() -> {
            for (User user : mUsers) {
                user.getSettledOrders().checkLifetime(time);
            }
            scheduleSettledOrderChecking();
        }, time);
    }

    /**
     * Copies the pending ids so the request holds its own set rather than a view of the map's
     * keys.
     */
    UpdateRequest createUpdateRequest() {
        UpdateRequest request = new UpdateRequest();
        request.setStartTime(mUpdateTime);
        if (!mUserLoadings.isEmpty()) {
            request.addUserIds(new HashSet<>(mUserLoadings.keySet()));
        }
        return request;
    }

    /**
     * Applies one server response on the executor thread. It returns true when any account or
     * order changed or a request result was delivered, and the session uses that value to decide
     * whether to poll again at once.
     */
    boolean doUpdate(UpdateResponse response) {
        UpdateData data = response.getUpdateData();
        for (JSONObject userJson : response.getUsers()) {
            User user = User.parseFrom(userJson);
            // Replaces any earlier copy of the user, keeping its lock state, and may evict the
            // least recently used unlocked user.
            mUsers.add(user);
            // finish pending loadings
            for (UserLoading loading : mUserLoadings.remove(user.getId())) {
                loading.finish(user);
            }
        }
        // Only a later end time moves the cursor forward; the first such move marks the cache
        // initialized and fires the init future and callback exactly once.
        if (mUpdateTime < data.getEndTime()) {
            mUpdateTime = data.getEndTime();

            // call init only when updateTime is updated
            if (!mInitialized) {
                mInitialized = true;
                if (mInitFuture != null) {
                    mInitFuture.set(null);
                }
                if (mInitCallback != null) {
                    mInitCallback.call(null);
                }
            }
        }

        boolean updated = false;
        // Collects only the changed parts, in fresh User objects keyed by id, and is built only
        // when an update listener is set.
        Map<Long, User> updatedUsers = null;
        if (mUpdateListener != null) {
            updatedUsers = new HashMap<>();
        }

        for (Account account : data.getAccounts()) {
            // Entries for users not in the set are skipped; get also marks the user as recently
            // used.
            User user = mUsers.get(account.getUserId());
            if (user != null) {
                if (user.getAccounts().add(account)) {
                    updated = true;
                    if (updatedUsers != null) {
                        updatedUsers.computeIfAbsent(user.getId(), User::new).getAccounts().add(account);
                    }
                }
            }
        }

        for (Order order : data.getActiveOrders()) {
            User user = mUsers.get(order.getUserId());
            if (user != null) {
                if (user.getActiveOrders().add(order)) {
                    updated = true;
                    if (updatedUsers != null) {
                        updatedUsers.computeIfAbsent(user.getId(), User::new).getActiveOrders().add(order);
                    }
                }
            }
        }

        for (Order order : data.getSettledOrders()) {
            User user = mUsers.get(order.getUserId());
            if (user != null) {
                // A settled order leaves the active list before it enters the settled list.
                user.getActiveOrders().remove(order);
                if (user.getSettledOrders().add(order)) {
                    updated = true;
                    if (updatedUsers != null) {
                        updatedUsers.computeIfAbsent(user.getId(), User::new).getSettledOrders().add(order);
                    }
                }
            }
        }

        // Holds copies of all users and is rebuilt only after account or order changes; request
        // results, handled below, set updated too late to trigger a rebuild.
        if (updated) {
            // To avoid synchronization, we should use copy on write mechanism.
            Map<Long, User> newData = new HashMap<>();
            for (User user : mUsers) {
                newData.put(user.getId(), new User(user));
            }
            mReadableUsers = newData;
        }

        if (!mRequestResultListeners.isEmpty()) {
            for (RequestResult result : data.getRequestResults()) {
                RequestResultListener listener = mRequestResultListeners.remove(result.getRequestId());
                if (listener != null) {
                    listener.onRequestResult(result.getStatus());
                    // A delivered result counts as progress, so the session polls again without
                    // waiting.
                    updated = true;
                }
            }
        }

        if (updatedUsers != null && !updatedUsers.isEmpty()) {
            // For example, one new account for user 7 and one settled order for user 9 reach the
            // listener as two partial users.
            mUpdateListener.call(updatedUsers.values());
        }

        return updated;
    }

    /**
     * Used after InvalidUpdateTimeException. The next request starts from time 0 and users are
     * fetched again into an empty set with the same limits; the snapshot and pending loads are
     * kept.
     */
    void clear() {
        mUpdateTime = 0;
        mUsers = new UserSet(mUsers.getMaxItems(), mUsers.getMaxLockedItems());
    }

    void onUpdateNotification() {
        if (log.isDebugEnabled()) {
            log.debug("Receive update notification");
        }
        mSession.notifyUpdate();
    }

    /**
     * Finishes at once from the snapshot. Otherwise it queues the load and starts a request, which
     * is ignored if one is already running, then fails the load after 3000 ms unless a response
     * finished it first.
     */
    private void loadUser(long userId, UserLoading loading) {
        checkThread();

        // Negative ids fail at once without contacting the server.
        if (userId < 0) {
            loading.fail();
            return;
        }

        User user = mReadableUsers.get(userId);
        if (user != null) {
            loading.finish(user);
        } else {
            mUserLoadings.computeIfAbsent(userId, key -> new ArrayList<>()).add(loading);
            mSession.startRequest();
            mSerialExecutor.postDelayed(loading::fail, LOADING_TIMEOUT);
        }
    }

    /**
     * Blocking form, refused on the executor thread because f.get() would wait for a task that
     * only that same thread could run. A snapshot hit returns without touching the executor; a
     * failed or timed-out load yields null.
     */
    private <T> T getUserData(long userId, ResultBuilder<T, User> resultBuilder) {
        if (Thread.currentThread().getId() == mSerialExecutor.getThreadId()) {
            throw new RuntimeException();
        }

        User user = mReadableUsers.get(userId);
        if (user != null) {
            return resultBuilder.build(user);
        } else {
            Future<T> f = new Future<>();

            mSerialExecutor.post(() -> {
                loadUser(userId, new UserLoading() {
                    @Override
                    protected void onLoaded(User user) {
                        f.set(resultBuilder.build(user));
                    }

                    @Override
                    protected void onFailure() {
                        f.set(null);
                    }
                });
            });

            return f.get();
        }
    }

    /**
     * Callback form: onResult runs on the caller's thread for a snapshot hit, otherwise on the
     * executor thread once loading finishes or fails.
     */
    private <T> void getUserData(long userId, Callback<T> onResult, ResultBuilder<T, User> resultBuilder) {
        User user = mReadableUsers.get(userId);
        if (user != null) {
            onResult.call(resultBuilder.build(user));
        } else {
            mSerialExecutor.post(() -> {
                loadUser(userId, new UserLoading() {
                    @Override
                    protected void onLoaded(User user) {
                        onResult.call(resultBuilder.build(user));
                    }

                    @Override
                    protected void onFailure() {
                        onResult.call(null);
                    }
                });
            });
        }
    }

    /**
     * @return {@link Account} or null
     */
    public final Account getAccount(long userId, int assetId) {
        return getUserData(userId, user -> user.getAccounts().get(assetId));
    }

    /**
     * @return {@link Account} or null
     */
    public final Account getAccount(long userId, String assetSymbol) {
        return getUserData(userId, user -> user.getAccounts().get(assetSymbol));
    }

    /**
     * Passes {@link Account} or null to onResult.
     */
    public final void getAccount(long userId, int assetId, Callback<Account> onResult) {
        getUserData(userId, onResult, user -> user.getAccounts().get(assetId));
    }

    /**
     * Passes {@link Account} or null to onResult.
     */
    public final void getAccount(long userId, String assetSymbol, Callback<Account> onResult) {
        getUserData(userId, onResult, user -> user.getAccounts().get(assetSymbol));
    }

    /**
     * @return collection of {@link Account}
     */
    public final Collection<Account> getAllAccounts(long userId) {
        return getUserData(userId, user -> user.getAccounts().items());
    }

    /**
     * Passes collection of {@link Account} to onResult.
     */
    public final void getAllAccounts(long userId, Callback<Collection<Account>> onResult) {
        getUserData(userId, onResult, user -> user.getAccounts().items());
    }

    /**
     * @return {@link Order} or null
     */
    public final Order getOrder(long userId, long orderId) {
        return getUserData(userId, user -> user.getOrder(orderId));
    }

    /**
     * @return {@link Order} or null
     */
    public final Order getOrder(long userId, String clientOrderId) {
        return getUserData(userId, user -> user.getOrder(clientOrderId));
    }

    /**
     * Passes {@link Order} or null to onResult.
     */
    public final void getOrder(long userId, long orderId, Callback<Order> onResult) {
        getUserData(userId, onResult, user -> user.getOrder(orderId));
    }

    /**
     * Passes {@link Order} or null to onResult.
     */
    public final void getOrder(long userId, String clientOrderId, Callback<Order> onResult) {
        getUserData(userId, onResult, user -> user.getOrder(clientOrderId));
    }

    /**
     * @return list of {@link Order}
     */
    public final List<Order> getActiveOrders(long userId) {
        return getUserData(userId, user -> user.getActiveOrders().items());
    }

    /**
     * Passes list of {@link Order} to onResult.
     */
    public final void getActiveOrders(long userId, Callback<List<Order>> onResult) {
        getUserData(userId, onResult, user -> user.getActiveOrders().items());
    }

    /**
     * One-shot completion: whichever of finish or fail comes first wins. A timeout fail after a
     * finish, or a finish after a timeout, is ignored.
     */
    private static abstract class UserLoading {
        private boolean mCompleted;

        protected abstract void onLoaded(User user);

        protected abstract void onFailure();

        void finish(User user) {
            if (!mCompleted) {
                mCompleted = true;
                onLoaded(user);
            }
        }

        void fail() {
            if (!mCompleted) {
                mCompleted = true;
                onFailure();
            }
        }
    }
}
