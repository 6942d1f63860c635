/*
 * Order set with no extra bookkeeping; its copy constructor rebuilds both base indexes from
 * another set, sharing the same Order objects.
 */
package pro.ralbevio.spot.userdata;

import com.alibaba.fastjson.JSONArray;

public class ActiveOrderSet extends OrderSet {
    ActiveOrderSet() {
    }

    ActiveOrderSet(ActiveOrderSet other) {
        for (Order o : other.mItemByOrderId.values())
            super.add(o);
    }

    static ActiveOrderSet parseFrom(JSONArray json) {
        ActiveOrderSet set = new ActiveOrderSet();
        set.fill(json);
        return set;
    }
}
