/*
 * A named list of trades, read-only to callers, that can be cut from another list by depth or by
 * starting trade id.
 */
package pro.ralbevio.spot.marketdata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TradeList implements Iterable<Trade> {
    final String mName;
    final List<Trade> mItems = new ArrayList<>();

    TradeList(String name) {
        mName = name;
    }

    /**
     * With firstTradeId set, the start index is its id offset from the first stored trade: ids 100
     * to 109 with firstTradeId 105 give index 5. Otherwise the last maxItems are taken, and at
     * most maxItems are copied from the start.
     */
    TradeList(TradeList other, int maxItems, long firstTradeId) {
        mName = other.mName;
        if (!other.mItems.isEmpty()) {
            int firstIndex;
            if (firstTradeId > 0)
                firstIndex = Math.max(0, (int)(firstTradeId - other.mItems.get(0).tradeId));
            else
                firstIndex = Math.max(0, other.mItems.size() - maxItems);
            int count = Math.min(other.mItems.size(), firstIndex + maxItems);
            for (int i = firstIndex; i < count; i++) {
                mItems.add(other.mItems.get(i));
            }
        }
    }

    public final String getName() {
        return mName;
    }

    public boolean isEmpty() {
        return mItems.isEmpty();
    }

    public int size() {
        return mItems.size();
    }

    public Trade get(int index) {
        return mItems.get(index);
    }

    public Iterator<Trade> iterator() {
        return mItems.iterator();
    }
}
