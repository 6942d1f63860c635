/*
 * Keeps candlestick bars for one symbol, one BarDataItemList per interval from one minute to one
 * week, plus a monthly list. Serialization gives {"s":symbol,"e":[...]} in one of two forms: every
 * interval's full list, or only the one-minute list's new items. Parsing reads that object back.
 * The copy constructor copies every list, so the copy's lists are separate from the source's
 * lists.
 */
package pro.ralbevio.spot.marketdata.rpc;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class BarData {
    /**
     * Capacity given to each list when a BarData is rebuilt by parseFrom.
     */
    public static final int  MAX_ITEMS = 300;
    
    /**
     * Interval lengths are in milliseconds and build on each other, for example _1h = 60000 * 60 =
     * 3,600,000 and _1w = 86,400,000 * 7 = 604,800,000.
     */
    public static final long _1m  = 60000;
    public static final long _3m  = _1m  *  3;
    public static final long _5m  = _1m  *  5;
    public static final long _15m = _1m  * 15;
    public static final long _30m = _1m  * 30;
    public static final long _1h  = _1m  * 60;
    public static final long _2h  = _1h  *  2;
    public static final long _4h  = _1h  *  4;
    public static final long _6h  = _1h  *  6;
    public static final long _12h = _1h  * 12;
    public static final long _1d  = _1h  * 24;
    public static final long _1w  = _1d  *  7;
    /**
     * Unlike the other constants, -1 is only a map key for the monthly list and not a length in
     * milliseconds.
     */
    public static final long _1M  = -1;
    
    private final String mSymbol;
    /**
     * Keyed by interval constant; HashMap iteration order is unspecified, so toJSONAllItems does
     * not list intervals in time order.
     */
    private final Map<Long, BarDataItemList> mItems = new HashMap<>();
    
    /**
     * Creates all thirteen interval lists up front, each bounded by maxItems, so get() returns a
     * list for every known constant.
     */
    public BarData(String symbol, int maxItems) {
        mSymbol = symbol;
        mItems.put(_1m,  new BarDataItemList(_1m,  maxItems));
        mItems.put(_3m,  new BarDataItemList(_3m,  maxItems));
        mItems.put(_5m,  new BarDataItemList(_5m,  maxItems));
        mItems.put(_15m, new BarDataItemList(_15m, maxItems));
        mItems.put(_30m, new BarDataItemList(_30m, maxItems));
        mItems.put(_1h,  new BarDataItemList(_1h,  maxItems));
        mItems.put(_2h,  new BarDataItemList(_2h,  maxItems));
        mItems.put(_4h,  new BarDataItemList(_4h,  maxItems));
        mItems.put(_6h,  new BarDataItemList(_6h,  maxItems));
        mItems.put(_12h, new BarDataItemList(_12h, maxItems));
        mItems.put(_1d,  new BarDataItemList(_1d,  maxItems));
        mItems.put(_1w,  new BarDataItemList(_1w,  maxItems));
        mItems.put(_1M,  new BarDataItemList(_1M,  maxItems));
    }
    
    public BarData(BarData other) {
        mSymbol = other.mSymbol;
        // Each list goes through BarDataItemList's copy constructor, which marks only the copy's
        // last bar as new.
        other.mItems.forEach((timeInterval, list) -> mItems.put(timeInterval, new BarDataItemList(list)));
    }
    
    public String getSymbol() { return mSymbol; }
    
    /**
     * Returns true only when every interval list is empty; one bar in any list makes the whole
     * BarData non-empty.
     */
    public boolean isEmpty() {
        for (BarDataItemList o : mItems.values()) {
            if (!o.isEmpty()) {
                return false;
            }
        }
        return true;
    }
    
    public Collection<BarDataItemList> lists() { return mItems.values(); }
    
    public BarDataItemList get(long timeInterval) { return mItems.get(timeInterval); }
    /**
     * Replaces any list already stored for that interval.
     */
    public void put(long timeInterval, BarDataItemList list) { mItems.put(timeInterval, list); }
    
    public String toJSONAllItems() {
        StringBuilder sb = new StringBuilder();
        for (BarDataItemList o : mItems.values()) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(o.jsonAllItems);
        }
        return "{\"s\":\"" + mSymbol + "\",\"e\":[" + sb.toString() + "]}";
    }
    
    public String toJSONNewItems() {
        // Only the one-minute list's new items are written, so the other intervals never appear in
        // this form.
        return "{\"s\":\"" + mSymbol + "\",\"e\":[" + mItems.get(_1m).jsonNewItems + "]}";
    }
    
    public static BarData parseFrom(JSONObject json) {
        // Starts from thirteen empty lists. Each parsed list then replaces the one with the same
        // interval key, so intervals missing from the JSON stay empty with MAX_ITEMS capacity.
        BarData o = new BarData(json.getString("s"), MAX_ITEMS);
        JSONArray a = json.getJSONArray("e");
        for (int i = 0; i < a.size(); i++) {
            BarDataItemList list = BarDataItemList.parseFrom(a.getJSONObject(i));
            o.mItems.put(list.mTimeInterval, list);
        }
        return o;
    }
}
