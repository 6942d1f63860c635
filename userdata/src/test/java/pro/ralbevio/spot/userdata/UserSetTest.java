/*
 * Checks a bounded user set that evicts the least recently used user, where get and a replacing
 * add both count as use. A limited number of users can be locked, and eviction skips them even if
 * the set must grow past its size. ids gathers the user ids into a sorted set for comparison.
 */
package pro.ralbevio.spot.userdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class UserSetTest {
    static Set<Long> ids(UserSet set) {
        Set<Long> ids = new TreeSet<>();
        set.forEach(u -> ids.add(u.getId()));
        return ids;
    }

    @Test
    void evictsTheLeastRecentlyUsedUnlockedUser() {
        // The size is 2, and with these arguments only one user can be locked at a time, as the
        // refused second lock shows.
        UserSet set = new UserSet(2, 1);
        set.add(new User(1));
        set.add(new User(2));
        assertNotNull(set.get(1));
        // Reading user 1 made it more recent than 2, so 2 is evicted.
        set.add(new User(3));
        assertEquals(Set.of(1L, 3L), ids(set));
        // Replacing a user counts as use.
        set.add(new User(1));
        // Replacing user 1 made it more recent than 3, so 3 is evicted.
        set.add(new User(4));
        assertEquals(Set.of(1L, 4L), ids(set));
    }

    @Test
    void lockedUsersStayUntilUnlocked() {
        UserSet set = new UserSet(2, 1);
        User a = new User(1);
        set.add(a);
        set.add(new User(2));
        assertTrue(set.lock(a));
        // User 1 is locked, so adding 3 evicts 2 and adding 4 evicts 3, the oldest unlocked user
        // each time.
        set.add(new User(3));
        set.add(new User(4));
        assertEquals(Set.of(1L, 4L), ids(set));
        // Only one may be locked; a replacement of a locked user stays locked.
        assertFalse(set.lock(set.get(4)));
        User a2 = new User(1);
        set.add(a2);
        assertSame(a2, set.get(1));
        // The replacement a2 inherited the lock, so adding 5 evicts 4 rather than 1.
        set.add(new User(5));
        assertEquals(Set.of(1L, 5L), ids(set));

        // Unlocking a2 frees the single lock for user 5, so adding 6 then evicts user 1.
        set.unlock(a2);
        assertTrue(set.lock(set.get(5)));
        set.add(new User(6));
        assertEquals(Set.of(5L, 6L), ids(set));

        // With every user locked nothing can go, so the set grows past its size.
        UserSet full = new UserSet(1, 1);
        User b = new User(7);
        full.add(b);
        full.lock(b);
        // Adding user 8 would need to evict the locked user 7, so both stay and the set holds two.
        full.add(new User(8));
        assertEquals(Set.of(7L, 8L), ids(full));
    }
}
