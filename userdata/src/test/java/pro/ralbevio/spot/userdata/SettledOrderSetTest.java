/*
 * Checks that a settled order set keeps a limited number of orders per product, dropping the one
 * added earliest, and drops all of them once a minute has passed since they were added. ids
 * gathers the order ids into a sorted set so the contents compare without regard to order.
 */
package pro.ralbevio.spot.userdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pro.ralbevio.spot.userdata.OrderSetTest.limit;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class SettledOrderSetTest {
    static Set<Long> ids(OrderSet set) {
        Set<Long> ids = new TreeSet<>();
        set.items().forEach(o -> ids.add(o.getOrderId()));
        return ids;
    }

    @Test
    void keepsTheNewestPerProductForAMinute() {
        long before = System.currentTimeMillis();
        // With a cap of 2 per product, product 1 receives orders 1, 2 and 4, so 1 is dropped;
        // product 2 holds only 3.
        SettledOrderSet set = new SettledOrderSet(2);
        set.add(limit(1, "c1", 1, 1));
        set.add(limit(2, "c2", 1, 1));
        set.add(limit(3, "c3", 2, 1));
        set.add(limit(4, "c4", 1, 1));
        assertEquals(Set.of(2L, 3L, 4L), ids(set));
        assertNull(set.get("c1"));

        // A newer version keeps the order's place, so it is still the oldest of its product.
        set.add(limit(2, "c2", 1, 2));
        // Product 1 holds 2 and 4, and adding 5 drops 2 because its place dates from its first
        // add, not from its newer version.
        set.add(limit(5, "c5", 1, 1));
        assertEquals(Set.of(3L, 4L, 5L), ids(set));
        assertNull(set.get("c2"));
        // A copy keeps the cap per product and the lifetimes.
        SettledOrderSet copy = new SettledOrderSet(set);
        copy.add(limit(6, "c6", 1, 1));
        // The copy's product 1 holds 4 and 5, so adding 6 drops 4.
        assertEquals(Set.of(3L, 5L, 6L), ids(copy));
        copy.remove(copy.get(3));
        // The removal in the copy leaves the original untouched, as the next assertion still finds
        // order 3 there.
        assertEquals(Set.of(5L, 6L), ids(copy));
        long after = System.currentTimeMillis();

        // Every add happened at or after the time in before, so at before plus 59,999 ms no order
        // is a minute old yet.
        set.checkLifetime(before + 59_999);
        assertEquals(Set.of(3L, 4L, 5L), ids(set));
        // Every add happened at or before the time in after, so by after plus 60,000 ms every
        // order has reached its minute.
        set.checkLifetime(after + 60_000);
        assertTrue(set.isEmpty());
        assertNull(set.get("c5"));
        copy.checkLifetime(after + 60_000);
        assertTrue(copy.isEmpty());
    }
}
