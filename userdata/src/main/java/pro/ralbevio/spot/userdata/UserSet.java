/*
 * Holds cached users by id, capped at mMaxItems, evicting the least recently used unlocked user.
 * Unlocked users sit in a doubly linked list threaded through their prev and next fields, oldest
 * first, and get and add move a user to the end. Locked users stay out of the list and are never
 * evicted, so if every user is locked the map can grow past the cap.
 */
package pro.ralbevio.spot.userdata;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class UserSet implements Iterable<User> {
    private final Map<Long, User> mItems = new HashMap<>();
    private final int mMaxItems;
    private final int mMaxLockedItems;
    private int mLockedCount;
    private User mFirstUnlocked;
    private User mLastUnlocked;

    UserSet(int maxItems, int maxLockedItems) {
        this.mMaxItems = maxItems;
        this.mMaxLockedItems = maxLockedItems;
    }

    /**
     * Returns max items of this set.
     *
     * @return max items
     */
    public int getMaxItems() {
        return mMaxItems;
    }

    /**
     * Returns max locked items of this set.
     *
     * @return max locked items
     */
    public int getMaxLockedItems() {
        return mMaxLockedItems;
    }

    @Override
    public Iterator<User> iterator() {
        return this.mItems.values().iterator();
    }

    User get(long userId) {
        var user = this.mItems.get(userId);
        if (user == null) {
            return null;
        }
        if (!user.locked) {
            this.unlink(user);
            this.linkLast(user);
        }
        return user;
    }

    void add(User newUser) {
        var oldUser = this.mItems.get(newUser.getId());

        // Replacing keeps the entry's lock state. A locked user's replacement is marked locked and
        // stays unlinked; otherwise the replacement takes the old user's place at the end of the
        // list.
        if (oldUser != null) {
            this.mItems.put(newUser.getId(), newUser);
            if (oldUser.locked) {
                newUser.locked = true;
            } else {
                this.unlink(oldUser);
                this.linkLast(newUser);
            }
        } else {
            // Example: with mMaxItems 2, adding A and B and then calling get(A) leaves B oldest,
            // so adding C evicts B.
            if (this.shouldRemoveUnlockedItem()) {
                this.mItems.remove(this.mFirstUnlocked.getId());
                this.unlink(this.mFirstUnlocked);
            }
            this.mItems.put(newUser.getId(), newUser);
            this.linkLast(newUser);
        }
    }

    boolean lock(User user) {
        if (user.locked) {
            return true;
        }

        // Locking fails once mMaxLockedItems users are locked; a locked user is taken out of the
        // list.
        if (this.mLockedCount < mMaxLockedItems) {
            user.locked = true;
            this.unlink(user);
            this.mLockedCount++;
            return true;
        }

        return false;
    }

    void unlock(User user) {
        if (user.locked) {
            user.locked = false;
            this.linkLast(user);
            this.mLockedCount--;
        }
    }

    private boolean shouldRemoveUnlockedItem() {
        return this.mItems.size() >= this.mMaxItems && this.mFirstUnlocked != null;
    }

    /**
     * In the non-empty case user.next is left as it is, so callers must pass users whose links are
     * null: new objects or ones just unlinked.
     */
    private void linkLast(User user) {
        if (user.locked) {
            throw new IllegalStateException("user is locked");
        }

        if (mLastUnlocked == null) {
            user.next = null;
            user.prev = null;
            mLastUnlocked = user;
            mFirstUnlocked = user;
        } else {
            user.prev = mLastUnlocked;
            mLastUnlocked.next = user;
            mLastUnlocked = user;
        }
    }

    /**
     * Afterwards both of the user's links are null, and the list's first or last pointer moves
     * when the user was at that end.
     */
    private void unlink(User user) {
        var next = user.next;
        var prev = user.prev;

        if (prev == null) {
            mFirstUnlocked = next;
        } else {
            prev.next = next;
            user.prev = null;
        }

        if (next == null) {
            mLastUnlocked = prev;
        } else {
            next.prev = prev;
            user.next = null;
        }
    }
}
