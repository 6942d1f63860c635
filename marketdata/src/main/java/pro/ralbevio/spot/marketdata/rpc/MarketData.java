/*
 * Represents one market data message: an update id plus eleven typed lists for assets, pairs,
 * order books, trades, bars and tickers. Each list is registered in mDataListMap under its JSON
 * key, and both directions loop over that map. toJSONString writes the id and then only the
 * non-empty lists. parseJSON creates a fresh instance and decodes each key that is present. Both
 * directions rely on the same key names, so a list must be registered in the map to be written,
 * read or counted by isEmpty.
 */
package pro.ralbevio.spot.marketdata.rpc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import pro.ralbevio.spot.common.PairConfig;

public class MarketData {
    public final long              updateId;
    
    public final DataList<Asset>          addedAssets      = new DataList<Asset>() {
        @Override
        protected String encodeItem(Asset e) { return e.toJSONString(); }
        @Override
        protected Asset decodeItem(JSONArray a, int index) { return Asset.parseFrom(a.getJSONObject(index)); }
    };
    /**
     * Removals carry only integer ids, not full objects.
     */
    public final DataList<Integer>        removedAssets    = new DataList<Integer>() {
        @Override
        protected String encodeItem(Integer e) { return String.valueOf(e); }
        @Override
        protected Integer decodeItem(JSONArray a, int index) { return a.getInteger(index); }
    };
    public final DataList<PairConfig>     addedPairs       = new DataList<PairConfig>() {
        @Override
        protected String encodeItem(PairConfig e) { return e.toJSONString(); }
        @Override
        protected PairConfig decodeItem(JSONArray a, int index) { return PairConfig.parseFrom(a.getJSONObject(index)); }
    };
    public final DataList<Integer>        removedPairs     = new DataList<Integer>() {
        @Override
        protected String encodeItem(Integer e) { return String.valueOf(e); }
        @Override
        protected Integer decodeItem(JSONArray a, int index) { return a.getInteger(index); }
    };
    public final DataList<OrderBook>       orderBooks       = new DataList<OrderBook>() {
        @Override
        protected String encodeItem(OrderBook e) { return e.toJSONString(); }
        @Override
        protected OrderBook decodeItem(JSONArray a, int index) { return OrderBook.parseFrom(a.getJSONObject(index)); }
    };
    public final DataList<OrderBookUpdate>       orderBookUpdates = new DataList<OrderBookUpdate>() {
        @Override
        protected String encodeItem(OrderBookUpdate e) { return e.toJSONString(); }
        @Override
        protected OrderBookUpdate decodeItem(JSONArray a, int index) { return OrderBookUpdate.parseFrom(a.getJSONObject(index)); }
    };
    public final DataList<TradeHistory> trades           = new DataList<TradeHistory>() {
        @Override
        protected String encodeItem(TradeHistory e) { return e.toJSONString(); }
        @Override
        protected TradeHistory decodeItem(JSONArray a, int index) { return TradeHistory.parseFrom(a.getJSONObject(index)); }
    };
    /**
     * Uses the same item codec as trades; only the JSON key tells a full trade list from an
     * update.
     */
    public final DataList<TradeHistory> tradeUpdates     = new DataList<TradeHistory>() {
        @Override
        protected String encodeItem(TradeHistory e) { return e.toJSONString(); }
        @Override
        protected TradeHistory decodeItem(JSONArray a, int index) { return TradeHistory.parseFrom(a.getJSONObject(index)); }
    };
    /**
     * Full form: every interval list of each BarData.
     */
    public final DataList<BarData>     barData          = new DataList<BarData>() {
        @Override
        protected String encodeItem(BarData e) { return e.toJSONAllItems(); }
        @Override
        protected BarData decodeItem(JSONArray a, int index) { return BarData.parseFrom(a.getJSONObject(index)); }
    };
    /**
     * Update form: only the one-minute new bars. Decoding uses the same parser as barData, so a
     * decoded update has every other interval empty.
     */
    public final DataList<BarData>     barDataUpdates   = new DataList<BarData>() {
        @Override
        protected String encodeItem(BarData e) { return e.toJSONNewItems(); }
        @Override
        protected BarData decodeItem(JSONArray a, int index) { return BarData.parseFrom(a.getJSONObject(index)); }
    };
    public final DataList<Ticker>    tickers           = new DataList<Ticker>() {
        @Override
        protected String encodeItem(Ticker e) { return e.toJSONString(); }
        @Override
        protected Ticker decodeItem(JSONArray a, int index) { return Ticker.parseFrom(a.getJSONObject(index)); }
    };
    
    /**
     * Links each JSON key to its list. The raw DataList type lets one loop handle lists of
     * different item types.
     */
    private final Map<String, DataList> mDataListMap = new HashMap<>();
    
    public MarketData(long updateId) {
        this.updateId = updateId;
        mDataListMap.put("addedAssets",      addedAssets);
        mDataListMap.put("removedAssets",    removedAssets);
        mDataListMap.put("addedPairs",       addedPairs);
        mDataListMap.put("removedPairs",     removedPairs);
        mDataListMap.put("orderBooks",       orderBooks);
        mDataListMap.put("orderBookUpdates", orderBookUpdates);
        mDataListMap.put("trades",          trades);
        mDataListMap.put("tradeUpdates",    tradeUpdates);
        mDataListMap.put("barData",         barData);
        mDataListMap.put("barDataUpdates",  barDataUpdates);
        mDataListMap.put("tickers",         tickers);
    }
    
    /**
     * True only when all eleven lists are empty; the update id alone does not count.
     */
    public boolean isEmpty() {
        for (DataList e : mDataListMap.values()) {
            if (!e.isEmpty()) {
                return false;
            }
        }
        return true;
    }
    
    public String toJSONString() {
        StringBuilder sb = new StringBuilder();
        // The update id is always written, even when every list is empty.
        sb.append("{\"updateId\":").append(updateId);
        // HashMap order decides the key order in the output, which is not fixed; readers look up
        // keys by name.
        for (Map.Entry<String, DataList> entry : mDataListMap.entrySet()) {
            String     key      = entry.getKey();
            DataList dataList = entry.getValue();
            // Empty lists are left out, so MarketData(7) with no items encodes as {"updateId":7}.
            if (!dataList.isEmpty()) {
                sb.append(",\"").append(key).append("\":").append(dataList.encode());
            }
        }
        sb.append("}");
        return sb.toString();
    }
    
    public static MarketData parseJSON(String text) {
        JSONObject json = JSON.parseObject(text);
        // updateId must be present: a missing key yields a null Long, and unboxing it throws.
        MarketData e    = new MarketData(json.getLong("updateId"));
        for (Map.Entry<String, DataList> entry : e.mDataListMap.entrySet()) {
            String     key      = entry.getKey();
            DataList dataList = entry.getValue();
            // Keys missing from the text leave their lists empty.
            if (json.containsKey(key)) {
                dataList.decode(json.getJSONArray(key));
            }
        }
        return e;
    }
    
    @Override
    public String toString() {
        // Prints the eleven list sizes in field order, from addedAssets to tickers.
        return String.format("MarketData {%d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d}",
                addedAssets.size(), removedAssets.size(),
                addedPairs.size(), removedPairs.size(),
                orderBooks.size(), orderBookUpdates.size(), trades.size(), tradeUpdates.size(),
                barData.size(), barDataUpdates.size(), tickers.size());
    }
}
