/*
 * Checks merging two update batches that cover adjacent time ranges. Accounts keep the higher
 * version per user, an order settled in the later batch leaves the active orders, and request
 * results accumulate. Ranges must meet end to start unless the receiving batch was built with 0.
 * versions maps order ids to versions so the contents compare without regard to order.
 */
package pro.ralbevio.spot.userdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static pro.ralbevio.spot.userdata.AccountSetTest.account;
import static pro.ralbevio.spot.userdata.OrderSetTest.limit;

import com.alibaba.fastjson.JSON;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class UpdateDataTest {
    /** Order id to version. */
    static Map<Long, Long> versions(Collection<Order> orders) {
        Map<Long, Long> result = new TreeMap<>();
        orders.forEach(o -> result.put(o.getOrderId(), o.getVersion()));
        return result;
    }

    @Test
    void mergeJoinsRangesEndToStartAndASettledOrderStaysSettled() {
        UpdateData a = new UpdateData(100, 200);
        // The first account argument is the user id and the last is its version, as the account
        // map checked after the merge shows.
        a.add(account(7, 1, "BTC", "1", 1));
        a.addActiveOrder(limit(10, "c10", 1, 1));
        a.add(RequestResult.parseFrom(JSON.parseObject("{\"ri\":10,\"s\":0}")));
        UpdateData b = new UpdateData(200, 300);
        b.add(account(7, 1, "BTC", "2", 2));
        b.add(account(8, 1, "BTC", "5", 1));
        b.addSettledOrder(limit(10, "c10", 1, 2));
        b.addActiveOrder(limit(11, "c11", 1, 1));
        b.add(RequestResult.parseFrom(JSON.parseObject("{\"ri\":11,\"s\":1}")));

        // a ends at 200 and b starts at 200, so the ranges join and the merged range runs from 100
        // to 300.
        a.merge(b);
        assertEquals(100, a.getStartTime());
        assertEquals(300, a.getEndTime());
        Map<Long, Long> accounts = new TreeMap<>();
        a.getAccounts().forEach(e -> accounts.put(e.getUserId(), e.getVersion()));
        assertEquals(Map.of(7L, 2L, 8L, 1L), accounts);
        // Order 10 is active in a but settled in b at version 2, so after the merge it appears
        // only among the settled orders.
        assertEquals(Map.of(11L, 1L), versions(a.getActiveOrders()));
        assertEquals(Map.of(10L, 2L), versions(a.getSettledOrders()));
        // The results for request ids 10 and 11 are both kept.
        assertEquals(2, a.getRequestResults().size());
        // An order seen active after it settled is still reported as settled.
        a.addActiveOrder(limit(10, "c10", 1, 3));
        assertEquals(Map.of(10L, 3L), versions(a.getSettledOrders()));

        // The first batch ends at 400 but the second starts at 350, so the merge throws.
        assertThrows(RuntimeException.class, () -> new UpdateData(300, 400).merge(new UpdateData(350, 450)));
        // Built with 0, this batch takes both its start of 200 and its end of 300 from b instead
        // of throwing.
        UpdateData unset = new UpdateData(0);
        unset.merge(b);
        assertEquals(200, unset.getStartTime());
        assertEquals(300, unset.getEndTime());

        // Settled ids alone make an update worth sending.
        assertFalse(UpdateData.parseFrom(JSON.parseObject("{\"st\":1,\"et\":2,\"a\":[],\"o\":[],\"s\":[10],\"rr\":[]}")).isEmpty());
    }
}
