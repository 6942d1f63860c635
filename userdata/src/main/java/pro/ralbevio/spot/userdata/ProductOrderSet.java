/*
 * Bounded first-in first-out set of orders for one product. When adding a new order id pushes the
 * count past the limit, the oldest order is evicted and returned.
 */
package pro.ralbevio.spot.userdata;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

class ProductOrderSet {
    private final Queue<Order> mItems = new LinkedList<>();
    private final Map<Long, Order> mItemByOrderId = new HashMap<>();
    private final int mMaxItemCount;

    ProductOrderSet(int maxItemCount) {
        mMaxItemCount = maxItemCount;
    }

    final Order add(Order order) {
        if (mItemByOrderId.put(order.getOrderId(), order) == null) {
            mItems.add(order);
            // A limit of zero or less means no bound; with a limit of 2, adding ids 1, 2 and 3
            // evicts and returns order 1.
            if (mMaxItemCount > 0 && mItems.size() > mMaxItemCount) {
                return mItemByOrderId.remove(mItems.remove().getOrderId());
            }
        }
        return null;
    }

    final void remove(Order order) {
        mItems.removeIf(e -> e.getOrderId() == order.getOrderId());
        mItemByOrderId.remove(order.getOrderId());
    }
}
