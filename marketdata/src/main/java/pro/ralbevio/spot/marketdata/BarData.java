/*
 * An ordered list of bars for one named series, read by size, by index or by iteration, while
 * package code fills mItems directly. The interval constants are bar lengths in milliseconds, so
 * one hour is 60 × 60,000 = 3,600,000. The calendar month is marked by -1, which builders treat as
 * calendar months rather than as a fixed length.
 */
package pro.ralbevio.spot.marketdata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BarData implements Iterable<BarDataItem> {
    public static final long _1m = 60_000L;
    public static final long _3m = 180_000L;
    public static final long _5m = 300_000L;
    public static final long _15m = 900_000L;
    public static final long _30m = 1_800_000L;
    public static final long _1h = 3_600_000L;
    public static final long _2h = 7_200_000L;
    public static final long _4h = 14_400_000L;
    public static final long _6h = 21_600_000L;
    public static final long _12h = 43_200_000L;
    public static final long _1d = 86_400_000L;
    public static final long _1w = 604_800_000L;
    public static final long _1M = -1L;

    /**
     * Maps each interval to the suffix used in series names, such as "1h". A value not listed here
     * gives null.
     */
    static final Map<Long, String> sTimeIntervalNames = new HashMap<>();
    static {
        sTimeIntervalNames.put(_1m, "1m");
        sTimeIntervalNames.put(_3m, "3m");
        sTimeIntervalNames.put(_5m, "5m");
        sTimeIntervalNames.put(_15m, "15m");
        sTimeIntervalNames.put(_30m, "30m");
        sTimeIntervalNames.put(_1h, "1h");
        sTimeIntervalNames.put(_2h, "2h");
        sTimeIntervalNames.put(_4h, "4h");
        sTimeIntervalNames.put(_6h, "6h");
        sTimeIntervalNames.put(_12h, "12h");
        sTimeIntervalNames.put(_1d, "1d");
        sTimeIntervalNames.put(_1w, "1w");
        sTimeIntervalNames.put(_1M, "1M");
    }


    final String mName;
    final List<BarDataItem> mItems;

    BarData(String name) {
        mName = name;
        mItems = new ArrayList<>();
    }

    public boolean isEmpty() {
        return mItems.isEmpty();
    }

    public int size() {
        return mItems.size();
    }

    public BarDataItem get(int index) {
        return mItems.get(index);
    }

    /**
     * Time of the newest bar, or 0 when the list is empty. The builder passes this back as the
     * start of its next incremental build, so 0 means the next build sends everything.
     */
    long getLastTime() {
        if (!mItems.isEmpty()) {
            return mItems.get(mItems.size() - 1).time;
        }
        return 0;
    }

    @Override
    public Iterator<BarDataItem> iterator() {
        return mItems.iterator();
    }
}
