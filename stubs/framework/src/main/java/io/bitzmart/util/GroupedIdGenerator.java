// Stand-in for the framework's io.bitzmart.util.GroupedIdGenerator: ids made of a group number above a per-group counter.
package io.bitzmart.util;

import java.util.concurrent.atomic.AtomicLong;

/** Ids are (group << bits) | n with n = 1, 2, ...; thread-safe. */
public class GroupedIdGenerator implements IdGenerator {
    private final long mBase;
    private final AtomicLong mCounter = new AtomicLong();

    public GroupedIdGenerator(int bits, int group) {
        mBase = (long) group << bits;
    }

    @Override
    public long generateId() {
        return mBase | mCounter.incrementAndGet();
    }
}
