// Stand-in for the exchange's user data server (neex-spot-userdataserver): accounts, orders and request results over JSON-RPC.
package pro.ralbevio.spot.standin;

import io.bitzmart.jsonrpc.JSONRPCError;
import io.bitzmart.jsonrpc.JSONRPCServer;
import io.bitzmart.os.Handler;
import io.bitzmart.rpc.Session;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import pro.ralbevio.spot.userdata.UpdateData;
import pro.ralbevio.spot.userdata.UpdateNotification;
import pro.ralbevio.spot.userdata.UpdateRequest;
import pro.ralbevio.spot.userdata.UpdateResponse;

/**
 * Keeps each user's accounts and orders and a log of changes stamped by a logical clock (strictly
 * increasing, from the server's start). Create, start and feed it on a Looper thread.
 */
public class UserDataServer {
    private static final int ACCOUNT = 0, ACTIVE = 1, SETTLED = 2, RESULT = 3;

    private record Change(long time, int kind, JSONObject item) {
    }

    private static final class UserState {
        final Map<Integer, JSONObject> accounts = new LinkedHashMap<>();
        final Map<Long, JSONObject> active = new LinkedHashMap<>();
        final Map<Long, JSONObject> settled = new LinkedHashMap<>();
    }

    private final Handler mHandler = new Handler();
    private final JSONRPCServer mServer;
    private final Set<Session> mSessions = new LinkedHashSet<>();
    private final Map<Long, UserState> mUsers = new HashMap<>();
    private final List<Change> mChanges = new ArrayList<>();
    private final long mStartTime = System.currentTimeMillis();
    private long mLastTime = mStartTime;
    private boolean mNotifying;

    public UserDataServer(int port) {
        mServer = new JSONRPCServer(port, this::handleRequest, mSessions::remove);
    }

    public void start() throws IOException {
        mServer.start();
    }

    public void accountChanged(long userId, int assetId, String assetSymbol, BigDecimal available) {
        Map<Integer, JSONObject> accounts = user(userId).accounts;
        JSONObject a = new JSONObject();
        a.put("u", userId);
        a.put("e", assetId);
        a.put("s", assetSymbol);
        a.put("a", available);
        a.put("h", BigDecimal.ZERO);
        a.put("v", accounts.containsKey(assetId) ? accounts.get(assetId).getLongValue("v") + 1 : 1);
        accounts.put(assetId, a);
        add(ACCOUNT, a);
    }

    /** order: a userdata order's JSON without "v"; settled: filled, cancelled or rejected. */
    public void orderChanged(JSONObject order, boolean settled) {
        UserState user = user(order.getLongValue("ui"));
        JSONObject old = user.active.remove(order.getLongValue("oi"));
        order.put("v", old == null ? 1 : old.getLongValue("v") + 1);
        (settled ? user.settled : user.active).put(order.getLongValue("oi"), order);
        add(settled ? SETTLED : ACTIVE, order);
    }

    public void requestResult(long requestId, int status) {
        JSONObject r = new JSONObject();
        r.put("ri", requestId);
        r.put("s", status);
        add(RESULT, r);
    }

    private UserState user(long userId) {
        return mUsers.computeIfAbsent(userId, k -> new UserState());
    }

    /** Logs the change at the next clock time and notifies every session once the current task ends. */
    private void add(int kind, JSONObject item) {
        mLastTime = Math.max(System.currentTimeMillis(), mLastTime + 1);
        mChanges.add(new Change(mLastTime, kind, item));
        if (!mNotifying) {
            mNotifying = true;
            mHandler.post(() -> {
                mNotifying = false;
                new ArrayList<>(mSessions).forEach(new UpdateNotification()::send);
            });
        }
    }

    private String handleRequest(Session session, String method, String params) throws JSONRPCError {
        if (!UpdateRequest.METHOD.equals(method)) {
            throw new JSONRPCError(-32601, "Unknown method '" + method + "'");
        }
        mSessions.add(session);
        UpdateRequest.Parameter p = JSON.parseObject(params, UpdateRequest.Parameter.class);
        if (p.start_time != 0 && p.start_time < mStartTime) {
            throw new JSONRPCError(UpdateRequest.ERROR_INVALID_START_TIME,
                    "Start time " + p.start_time + " is before the server's start " + mStartTime);
        }
        JSONArray accounts = new JSONArray(), orders = new JSONArray(), settled = new JSONArray(), results = new JSONArray();
        int i = mChanges.size();
        while (i > 0 && mChanges.get(i - 1).time() > p.start_time) {
            i--;
        }
        for (Change c : mChanges.subList(i, mChanges.size())) {
            switch (c.kind()) {
                case ACCOUNT -> accounts.add(c.item());
                case ACTIVE -> orders.add(c.item());
                case SETTLED -> {
                    orders.add(c.item());
                    settled.add(c.item().getLongValue("oi"));
                }
                default -> results.add(c.item());
            }
        }
        JSONObject d = new JSONObject();
        d.put("st", p.start_time);
        d.put("et", Math.max(p.start_time, mLastTime));
        d.put("a", accounts);
        d.put("o", orders);
        d.put("s", settled);
        d.put("rr", results);
        UpdateResponse response = new UpdateResponse(p.start_time);
        response.setUpdateData(UpdateData.parseFrom(d));
        for (long userId : p.user_ids) {
            UserState state = mUsers.getOrDefault(userId, new UserState());
            JSONObject u = new JSONObject();
            u.put("i", userId);
            u.put("a", new JSONArray(new ArrayList<>(state.accounts.values())));
            u.put("ao", new JSONArray(new ArrayList<>(state.active.values())));
            u.put("so", new JSONArray(new ArrayList<>(state.settled.values())));
            response.addUser(u);
        }
        return response.toJSONObject().toJSONString();
    }
}
