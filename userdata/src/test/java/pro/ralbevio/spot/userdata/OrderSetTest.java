/*
 * Checks that an active order set indexes each order by both its order id and its client order id,
 * and replaces an order only with a strictly higher version. The order helper builds the JSON
 * object a server sends for an order, and limit parses it into a limit order; the other user data
 * tests import both helpers to build their fixtures.
 */
package pro.ralbevio.spot.userdata;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

class OrderSetTest {
    /** An order of any kind as the user data server writes it (keys of every kind included). */
    static JSONObject order(String type, long orderId, String clientOrderId, int productId, long version) {
        // Only the kind, ids, product and version vary; the fixed values are checked elsewhere,
        // such as price 100.5, trigger price 99 and trailing value 2.
        return JSON.parseObject("{\"ts\":\"" + type + "\",\"t\":1000,\"ui\":7,\"pi\":" + productId + ",\"ps\":\"P-" + productId
                + "\",\"oi\":" + orderId + ",\"coi\":\"" + clientOrderId + "\",\"q\":1.5,\"stp\":0,\"s\":0,\"eq\":0,\"ec\":0,"
                + "\"f\":0,\"v\":" + version + ",\"p\":100.5,\"vq\":1,\"tif\":0,\"ca\":0,\"po\":false,\"tp\":99,\"tv\":2,\"g\":1}");
    }

    static Order limit(long orderId, String clientOrderId, int productId, long version) {
        return LimitOrder.parseFrom(order("limit", orderId, clientOrderId, productId, version));
    }

    @Test
    void onlyAHigherVersionReplacesAnOrder() {
        ActiveOrderSet set = new ActiveOrderSet();
        Order v2 = limit(10, "c10", 1, 2);
        assertTrue(set.add(v2));
        // An equal version is refused here and a lower one on the next line, so the first object
        // added stays under both keys.
        assertFalse(set.add(limit(10, "c10", 1, 2)));
        assertFalse(set.add(limit(10, "c10", 1, 1)));
        assertSame(v2, set.get(10));
        assertSame(v2, set.get("c10"));
        Order v3 = limit(10, "c10", 1, 3);
        assertTrue(set.add(v3));
        assertSame(v3, set.get(10));
        assertSame(v3, set.get("c10"));

        // Without a client order id an order is found by its id only.
        Order bare = limit(11, "", 1, 1);
        assertTrue(set.add(bare));
        assertSame(bare, set.get(11));
        // An empty client order id is not indexed, so looking up "" finds nothing even though
        // order 11 is present.
        assertNull(set.get(""));

        // Removal clears both the id and the client id entries, and removing the same order again
        // returns false.
        assertTrue(set.remove(v3));
        assertNull(set.get(10));
        assertNull(set.get("c10"));
        assertFalse(set.remove(v3));
    }
}
