/*
 * Keeps orders by order id and, for those that have a client order id, by that id as well. Only
 * new orders or strictly newer versions are admitted. fill turns a JSON array into concrete order
 * types by their "ts" tag and passes each one through add, which subclasses may override to keep
 * extra indexes.
 */
package pro.ralbevio.spot.userdata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

abstract class OrderSet {
    protected final Map<Long, Order> mItemByOrderId = new HashMap<>();
    protected final Map<String, Order> mItemByClientOrderId = new HashMap<>();

    public final boolean isEmpty() {
        return mItemByOrderId.isEmpty();
    }

    public Order get(long orderId) {
        return mItemByOrderId.get(orderId);
    }

    public Order get(String clientOrderId) {
        return mItemByClientOrderId.get(clientOrderId);
    }

    /**
     * Returns a copied list, so callers may change it without touching the set.
     */
    public List<Order> items() {
        return new ArrayList<>(mItemByOrderId.values());
    }

    boolean add(Order newOrder) {
        Order oldOrder = mItemByOrderId.get(newOrder.getOrderId());
        if (oldOrder != null && oldOrder.getVersion() >= newOrder.getVersion())
            return false;
        mItemByOrderId.put(newOrder.getOrderId(), newOrder);
        // Null or empty client ids are not indexed, so get(String) cannot find those orders.
        if (!StringUtils.isEmpty(newOrder.getClientOrderId()))
            mItemByClientOrderId.put(newOrder.getClientOrderId(), newOrder);
        return true;
    }

    boolean remove(Order order) {
        if (mItemByOrderId.remove(order.getOrderId()) != null) {
            if (!StringUtils.isEmpty(order.getClientOrderId()))
                mItemByClientOrderId.remove(order.getClientOrderId());
            return true;
        }
        return false;
    }

    /**
     * Because add is called virtually, a SettledOrderSet filled here also queues a lifetime entry
     * and a per-product slot for each parsed order.
     */
    protected void fill(JSONArray json) {
        for (int i = 0; i < json.size(); ++i) {
            JSONObject o = json.getJSONObject(i);
            // A null tag throws a NullPointerException from the string switch, and an unknown tag
            // matches no case, so that element is skipped without error.
            switch (o.getString("ts")) {
                case MarketOrder.TYPE_STRING -> add(MarketOrder.parseFrom(o));
                case LimitOrder.TYPE_STRING -> add(LimitOrder.parseFrom(o));
                case StopOrder.TYPE_STRING -> add(StopOrder.parseFrom(o));
                case StopLimitOrder.TYPE_STRING -> add(StopLimitOrder.parseFrom(o));
                case TakeProfitOrder.TYPE_STRING -> add(TakeProfitOrder.parseFrom(o));
                case TakeProfitLimitOrder.TYPE_STRING -> add(TakeProfitLimitOrder.parseFrom(o));
                case TrailingStopOrder.TYPE_STRING -> add(TrailingStopOrder.parseFrom(o));
            }
        }
    }
}
