/*
 * Order set that also caps the number of orders per product and expires each order about a minute
 * after it enters the set. Each accepted add queues an ItemHolder stamped with the current
 * wall-clock time and places the order in its product's ProductOrderSet. An eviction there, or an
 * expiry found by checkLifetime, removes the order from every index. Parsed orders are stamped
 * when they are parsed, not with their own time.
 */
package pro.ralbevio.spot.userdata;

import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class SettledOrderSet extends OrderSet {
    /**
     * Milliseconds, matching System.currentTimeMillis, so sixty seconds.
     */
    private static final int ITEM_LIFE_TIME = 60000;

    private static class ItemHolder {
        final long mOrderId;
        final long mCreateTime;

        ItemHolder(long orderId) {
            mOrderId = orderId;
            mCreateTime = System.currentTimeMillis();
        }
    }

    private final Queue<ItemHolder> mItems = new LinkedList<>();
    private final Map<Integer, ProductOrderSet> mItemsByProductId = new HashMap<>();
    private final int mLimitPerProduct;

    SettledOrderSet(int limitPerProduct) {
        mLimitPerProduct = limitPerProduct;
    }

    /**
     * Uses OrderSet.add directly for the order id and client id maps, then copies the lifetime
     * queue with its times and refills the per-product sets in that queue's order.
     */
    SettledOrderSet(SettledOrderSet other) {
        mLimitPerProduct = other.mLimitPerProduct;
        for (Order o : other.mItemByOrderId.values())
            super.add(o);
        mItems.addAll(other.mItems);
        for (ItemHolder e : other.mItems) {
            Order o = mItemByOrderId.get(e.mOrderId);
            // A second holder for an id already placed is not queued again, because
            // ProductOrderSet only enqueues unknown ids.
            mItemsByProductId.computeIfAbsent(o.getProductId(), k -> new ProductOrderSet(mLimitPerProduct)).add(o);
        }
    }

    @Override
    boolean add(Order order) {
        if (super.add(order)) {
            // A newer version of a held order queues another holder; remove later clears every
            // holder with that id.
            mItems.add(new ItemHolder(order.getOrderId()));
            Order removedOrder = mItemsByProductId.computeIfAbsent(order.getProductId(),
                    k -> new ProductOrderSet(mLimitPerProduct)).add(order);
            if (removedOrder != null) {
                mItems.removeIf(e -> e.mOrderId == removedOrder.getOrderId());
                // super.remove is enough here because the per-product set has already dropped the
                // evicted order.
                super.remove(removedOrder);
            }
            return true;
        }
        return false;
    }

    @Override
    boolean remove(Order order) {
        if (super.remove(order)) {
            mItems.removeIf(e -> e.mOrderId == order.getOrderId());
            mItemsByProductId.get(order.getProductId()).remove(order);
            return true;
        }
        return false;
    }

    void checkLifetime(long now) {
        long time = now - ITEM_LIFE_TIME;
        // Holders are queued as they are created, so the loop stops at the first younger one; with
        // now at 100000 the cutoff is 40000, so a holder stamped 40000 is removed and one stamped
        // 40001 is kept.
        while (!mItems.isEmpty() && mItems.peek().mCreateTime <= time) {
            remove(mItemByOrderId.get(mItems.peek().mOrderId));
        }
    }

    static SettledOrderSet parseFrom(JSONArray json, int limitPerProduct) {
        SettledOrderSet set = new SettledOrderSet(limitPerProduct);
        set.fill(json);
        return set;
    }
}
