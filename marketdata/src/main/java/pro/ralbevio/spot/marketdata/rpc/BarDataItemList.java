/*
 * Holds the bars of one interval in a bounded ring buffer addressed by running sequence numbers.
 * jsonAllItems renders every held bar. jsonNewItems renders only bars from mFirstSequence onward,
 * and clearNewItems moves that start after an update is sent. add and onOrderFilled change bars,
 * so both clear both caches. onOrderFilled updates the last bar, so it expects at least one bar to
 * have been added first.
 */
package pro.ralbevio.spot.marketdata.rpc;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.bitzmart.trading.results.OrderFilled;
import io.bitzmart.util.RingBuffer;
import io.bitzmart.util.StringHolder;

import java.util.Iterator;

public class BarDataItemList implements Iterable<BarDataItem>{
    public final long    mTimeInterval;
    final RingBuffer<BarDataItem> mItems;
    /**
     * First sequence reported by jsonNewItems; zero at start means every bar counts as new.
     */
    private long         mFirstSequence = 0;
    
    public BarDataItemList(long timeInterval, int maxItems) {
        mTimeInterval = timeInterval;
        mItems = new RingBuffer<>(BarDataItem.class, maxItems);
    }
    
    BarDataItemList(BarDataItemList other) {
        mTimeInterval = other.mTimeInterval;
        mItems = new RingBuffer<>(other.mItems);
        // Moves the start to the last held bar, so a copy reports only that bar as new.
        mFirstSequence = mItems.lastSequence() - 1;
    }
    
    public boolean isEmpty() { return mItems.isEmpty(); }
    public int size() { return mItems.size(); }
    public BarDataItem get(int index) { return mItems.getByIndex(index); }
    public BarDataItem getFirst() { return mItems.getByIndex(0); }
    public BarDataItem getLast() { return mItems.getLast(); }
    
    public void onOrderFilled(OrderFilled e) {
        mItems.getLast().onOrderFilled(e);
        // The last bar appears in both JSON forms, so both caches must be cleared after a fill.
        jsonAllItems.clear();
        jsonNewItems.clear();
    }
    
    public void add(BarDataItem e) {
        mItems.addLast(e);
        jsonAllItems.clear();
        jsonNewItems.clear();
    }
    
    public void clearNewItems() {
        // lastSequence is one past the newest bar: with lastSequence 10, the start becomes 9 and
        // only the newest bar, which later fills can still change, stays new.
        mFirstSequence = mItems.lastSequence() - 1;
        jsonNewItems.clear();
    }
    
    @Override
    public Iterator<BarDataItem> iterator() { return mItems.iterator(); }
    
    public final StringHolder jsonAllItems = new StringHolder() {
        @Override
        protected String build() {
            StringBuilder sb = new StringBuilder();
            for (BarDataItem item : mItems) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(item.jsonString);
            }
            // Renders as {"t":interval,"e":[bar,...]}, the same shape that parseFrom reads.
            return "{\"t\":" + mTimeInterval + ",\"e\":[" + sb.toString() + "]}";
        }
    };
    
    public final StringHolder jsonNewItems = new StringHolder() {
        @Override
        protected String build() {
            StringBuilder sb = new StringBuilder();
            // Taking the larger value skips sequences that the ring buffer no longer holds.
            long sequence = Math.max(mFirstSequence, mItems.firstSequence());
            while (sequence < mItems.lastSequence()) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(mItems.getBySequence(sequence).jsonString);
                ++sequence;
            }
            return "{\"t\":" + mTimeInterval + ",\"e\":[" + sb.toString() + "]}";
        }
    };
    
    public static BarDataItemList parseFrom(JSONObject json) {
        long timeInterval = json.getLong("t");
        JSONArray a = json.getJSONArray("e");
        // Capacity equals the number of parsed bars, so the rebuilt list is exactly full.
        BarDataItemList o = new BarDataItemList(timeInterval, a.size());
        for (int i = 0; i < a.size(); i++) {
            o.mItems.addLast(BarDataItem.parseFrom(a.getJSONArray(i)));
        }
        return o;
    }
}
