/*
 * Collects the account, order and request-result changes for a time span from a start to an end
 * timestamp, and converts them to and from a compact JSON object. Accounts are grouped per user id
 * in AccountSet instances. Orders sit in one map keyed by order id, and a separate id set marks
 * which of them are settled, so an order added first as active and then as settled is reported
 * only as settled. merge appends a later chunk whose start must equal this chunk's end.
 * toJSONObject and parseFrom use the keys st, et, a, o, s and rr.
 */
package pro.ralbevio.spot.userdata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateData {

    private static final Logger log = LoggerFactory.getLogger(UpdateData.class);

    /**
     * Start timestamp of the update data.
     */
    private long mStartTime;
    public final long getStartTime()
    {
        return mStartTime;
    }

    /**
     * End timestamp of the update data.
     */
    private long mEndTime;
    public final long getEndTime()
    {
        return mEndTime;
    }
    public final void setEndTime(long endTime)
    {
        mEndTime = endTime;
    }

    /**
     * Accounts updated in this UpdateData.
     */
    private final Map<Long, AccountSet> mAccounts = new HashMap<>();
    /**
     * Flattens the per-user sets into a new list on every call; the order follows HashMap
     * iteration, so it is not grouped or sorted in any fixed way.
     */
    public final List<Account> getAccounts()
    {
        List<Account> list = new ArrayList<>();
        for (AccountSet accounts : mAccounts.values()) {
            list.addAll(accounts.items());
        }

        return list;
    }
    /**
     * Files the account under its user id and creates that user's AccountSet on first use; what
     * happens to a repeated account is decided by AccountSet.add.
     */
    public final void add(Account account)
    {
        mAccounts
                .computeIfAbsent(account.getUserId(), userId -> new AccountSet())
                .add(account);
    }
    public final void addAll(Collection<Account> accounts)
    {
        for (Account account : accounts) {
            add(account);
        }
    }

    /**
     * Orders updated in this UpdateData.
     */
    private final Map<Long, Order> mOrders = new HashMap<>();
    /**
     * Ids of orders in mOrders that count as settled. addActiveOrder never removes an id from
     * here, so a settled id stays settled even if a later active version of that order replaces
     * the map entry.
     */
    private final Set<Long> mSettledOrderIds = new HashSet<>();
    /**
     * Builds a fresh list on each call by filtering mOrders against the settled id set.
     */
    public final Collection<Order> getActiveOrders()
    {
        List<Order> l = new ArrayList<>();
        for (Order order : mOrders.values()) {
            if (!mSettledOrderIds.contains(order.getOrderId())) {
                l.add(order);
            }
        }

        return l;
    }
    public final void addActiveOrder(Order order)
    {
        mOrders.put(order.getOrderId(), order);
    }
    public final Collection<Order> getSettledOrders()
    {
        List<Order> l = new ArrayList<>();
        for (Order order : mOrders.values()) {
            if (mSettledOrderIds.contains(order.getOrderId())) {
                l.add(order);
            }
        }

        return l;
    }
    /**
     * The order also goes into mOrders so that getSettledOrders can find it, and it replaces any
     * active version with the same id.
     */
    public final void addSettledOrder(Order order)
    {
        mOrders.put(order.getOrderId(), order);
        mSettledOrderIds.add(order.getOrderId());
    }

    /**
     * RequestResults updated in this UpdateData.
     */
    private final List<RequestResult> mRequestResults = new ArrayList<>();
    /**
     * Returns the internal list itself, so changes made by the caller change this object.
     */
    public final Collection<RequestResult> getRequestResults()
    {
        return mRequestResults;
    }
    public final void add(RequestResult requestResult)
    {
        mRequestResults.add(requestResult);
    }

    /**
     * Gives an empty span, e.g. UpdateData(1000) has start and end 1000 and accepts a merge of a
     * chunk starting at 1000.
     */
    public UpdateData(long timestamp)
    {
        this(timestamp, timestamp);
    }
    public UpdateData(long startTime, long endTime)
    {
        mStartTime = startTime;
        mEndTime   = endTime;
    }

    public boolean isEmpty()
    {
        // Timestamps are ignored: an object with a span but no changes counts as empty.
        return mAccounts.isEmpty() && mOrders.isEmpty() && mSettledOrderIds.isEmpty() && mRequestResults.isEmpty();
    }

    public final void merge(UpdateData other)
    {
        // An end time of zero skips the continuity check. Otherwise, e.g. with this span 100..200,
        // a chunk 200..300 is accepted and gives 100..300, while a chunk 250..300 is logged and
        // rejected with an exception before any state changes.
        if (mEndTime != 0 && mEndTime != other.mStartTime) {
            log.error("this.mEndTime({}) != other.mStartTime({})", mEndTime, other.mStartTime);
            throw new RuntimeException();
        }
        // A zero start adopts the other chunk's start, so a span merged into UpdateData(0) begins
        // where the first merged chunk begins.
        if (mStartTime == 0) {
            mStartTime = other.mStartTime;
        }
        mEndTime = other.mEndTime;

        // Accounts are re-added one by one so they land in this object's own per-user sets instead
        // of sharing the other object's sets.
        for (AccountSet accounts : other.mAccounts.values()) {
            addAll(accounts.items());
        }
        // Orders with the same id are replaced by the other chunk's version, and settled ids are
        // unioned, so a settled mark from either side survives.
        mOrders.putAll(other.mOrders);
        mSettledOrderIds.addAll(other.mSettledOrderIds);
        mRequestResults.addAll(other.mRequestResults);
    }

    private JSONArray encodeAccounts()
    {
        JSONArray array = new JSONArray();

        for (Account account : getAccounts()) {
            array.add(account.toJSONObject());
        }

        return array;
    }

    private void decodeAccounts(JSONArray array)
    {
        for (int i = 0; i < array.size(); i++) {
            add(Account.parseFrom(array.getJSONObject(i)));
        }
    }

    private JSONArray encodeOrders()
    {
        JSONArray array = new JSONArray();

        // All orders are written here regardless of state; which ones are settled is carried
        // separately in the "s" array.
        for (Order order : mOrders.values()) {
            array.add(order.toJSONObject());
        }

        return array;
    }

    private void decodeOrders(JSONArray array)
    {
        for (int i = 0; i < array.size(); i++) {
            JSONObject jsonObject = array.getJSONObject(i);
            Order order;

            // The "ts" field selects the concrete order subclass; any other value aborts the whole
            // decode with an exception.
            switch (jsonObject.getString("ts")) {
                case "market":
                    order = MarketOrder.parseFrom(jsonObject);
                    break;

                case "stop":
                    order = StopOrder.parseFrom(jsonObject);
                    break;

                case "take-profit":
                    order = TakeProfitOrder.parseFrom(jsonObject);
                    break;

                case "trailing-stop":
                    order = TrailingStopOrder.parseFrom(jsonObject);
                    break;

                case "limit":
                    order = LimitOrder.parseFrom(jsonObject);
                    break;

                case "stop-limit":
                    order = StopLimitOrder.parseFrom(jsonObject);
                    break;

                case "take-profit-limit":
                    order = TakeProfitLimitOrder.parseFrom(jsonObject);
                    break;

                default:
                    throw new RuntimeException("Not supported");
            }

            // Decoded orders enter the map without any settled mark; decodeSettledOrderIds
            // restores those marks from the separate array.
            mOrders.put(order.getOrderId(), order);
        }
    }

    private JSONArray encodeSettledOrderIds()
    {
        JSONArray array = new JSONArray();

        array.addAll(mSettledOrderIds);

        return array;
    }

    private void decodeSettledOrderIds(JSONArray array)
    {
        for (int i = 0; i < array.size(); i++) {
            mSettledOrderIds.add(array.getLong(i));
        }
    }

    private JSONArray encodeRequestResults()
    {
        JSONArray array = new JSONArray();

        for (RequestResult requestResult : mRequestResults) {
            array.add(requestResult.toJSONObject());
        }

        return array;
    }

    private void decodeRequestResults(JSONArray array)
    {
        for (int i = 0; i < array.size(); i++) {
            add(RequestResult.parseFrom(array.getJSONObject(i)));
        }
    }

    public JSONObject toJSONObject()
    {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("st",    mStartTime);
        jsonObject.put("et",    mEndTime);
        jsonObject.put("a",     encodeAccounts());
        jsonObject.put("o",     encodeOrders());
        jsonObject.put("s",     encodeSettledOrderIds());
        jsonObject.put("rr",    encodeRequestResults());

        return jsonObject;
    }

    public static UpdateData parseFrom(JSONObject jsonObject)
    {
        // parseFrom expects all six keys to be present, since every decoder calls size() on the
        // array it receives.
        long startTime = jsonObject.getLong("st");
        long endTime = jsonObject.getLong("et");
        UpdateData updateData = new UpdateData(startTime, endTime);

        updateData.decodeAccounts(jsonObject.getJSONArray("a"));
        updateData.decodeOrders(jsonObject.getJSONArray("o"));
        updateData.decodeSettledOrderIds(jsonObject.getJSONArray("s"));
        updateData.decodeRequestResults(jsonObject.getJSONArray("rr"));

        return updateData;
    }
}
