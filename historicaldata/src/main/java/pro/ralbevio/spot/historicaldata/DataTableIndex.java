/*
 * Keeps an in-memory sorted map from period start times to data table numbers, covering one
 * contiguous span from mStartTime to mEndTime in steps of INTERVAL. add extends the span one step
 * at a time and records a key only when the table number changes. Each key therefore marks where a
 * table begins, and that table runs until the next key. getTableIndexes turns a time range into
 * the list of tables that overlap it.
 */
package pro.ralbevio.spot.historicaldata;

import io.bitzmart.util.SortedLongObjectMap;
import io.bitzmart.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class DataTableIndex
{
    static final long INTERVAL = 3600000L;

    private final SortedLongObjectMap<Long> mItems = new SortedLongObjectMap<>();

    private long mStartTime;

    private long mEndTime;

    public static boolean isIndexTime(long time) {
        return time % INTERVAL == 0;
    }

    public static long getLastIndexTime(long time) {
        return TimeUtils.lastTimeout(time, INTERVAL);
    }

    DataTableIndex() {
    }

    final boolean isEmpty() {
        return mItems.isEmpty();
    }

    final long getStartTime() {
        return mStartTime;
    }

    final long getEndTime() {
        return mEndTime;
    }

    /**
     * An empty index yields table 0, so the first data table written is number 0.
     */
    final long getLastIndex() {
        if (!mItems.isEmpty()) {
            return mItems.valueAt(mItems.size() - 1);
        }
        return 0;
    }

    final List<Long> getTableIndexes(long startTime, long endTime) {
        List<Long> tableIndexes = new ArrayList<>();
        startTime = TimeUtils.lastTimeout(startTime, INTERVAL);
        if (startTime >= endTime) {
            throw new IllegalArgumentException();
        }
        if (mItems.isEmpty() || startTime >= mEndTime || endTime <= mStartTime) {
            return tableIndexes;
        }
        int start = 0;
        if (startTime >= mStartTime) {
            // a missing key yields -(insertion point) - 1; take the entry before the insertion point
            start = mItems.keys().indexOf(startTime);
            if (start < 0) {
                start = -(start + 1) - 1;
            }
        }
        int end = mItems.size();
        if (endTime < mEndTime) {
            end = mItems.keys().indexOf(endTime);
            if (end < 0) {
                // The insertion point equals the number of tables that start before endTime.
                end = -(end + 1);
            }
        }
        for (int i = start; i < end; i++) {
            tableIndexes.add(mItems.valueAt(i));
        }
        return tableIndexes;
    }

    final void add(long startTime, long tableIndex) {
        startTime = TimeUtils.lastTimeout(startTime, INTERVAL);
        if (!mItems.isEmpty()) {
            // Each add must continue exactly at the current end; a gap or a repeated period
            // throws.
            if (startTime != mEndTime) {
                throw new IllegalArgumentException();
            }
            long lastTableIndex = mItems.valueAt(mItems.size() - 1);
            // Same table number: only the span grows, and no new key is stored.
            if (tableIndex == lastTableIndex) {
                mEndTime = startTime + INTERVAL;
            }
            else if (tableIndex == lastTableIndex + 1) {
                // Next table number: a new key marks where that table begins.
                mItems.put(startTime, tableIndex);
                mEndTime = startTime + INTERVAL;
            }
            else {
                throw new IllegalArgumentException();
            }
        }
        else {
            mItems.put(startTime, tableIndex);
            mStartTime = startTime;
            mEndTime = startTime + INTERVAL;
        }
    }
}
