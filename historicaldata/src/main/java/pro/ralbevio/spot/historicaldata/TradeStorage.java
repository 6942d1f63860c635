/*
 * Stores SpotTrade entries under the data name "neex_spot_trade" and answers paged trade queries
 * per pair. Each load picks tables by time from mTableIndex and filters by pair and trade id. It
 * then hands loadAllDataEntries the limit and a comparator that matches the query's ORDER BY, so
 * that entries from several tables follow a single trade id order.
 */
package pro.ralbevio.spot.historicaldata;

import io.bitzmart.util.Callback;
import io.bitzmart.util.MySQLPool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TradeStorage extends DataStorage<SpotTrade> {

    public TradeStorage(MySQLPool pool) {
        super(pool, 1000000);
    }

    @Override
    protected String getDataName() {
        return "neex_spot_trade";
    }

    @Override
    protected String getIndexDefinition() {
        return SpotTrade.getIndexDefinition();
    }

    @Override
    protected SpotTrade createDataEntry(ResultSet rs) throws SQLException {
        return new SpotTrade(rs);
    }

    /**
     * Returns the newest trades first, over the tables covering the last 90 days up to now.
     */
    void loadAll(int pairId, int limit, Callback<Object> callback) {
        long endTime = System.currentTimeMillis();
        long startTime = endTime - 7776000000L; // 90 days ago
        List<Long> tableIndexes = mTableIndex.getTableIndexes(startTime, endTime);

        // pairId is an int formatted with %d, so the clause needs no quoting.
        String query = String.format("`pair_id`=%d ORDER BY `trade_id` DESC", pairId);
        loadAllDataEntries(tableIndexes, query, limit, (o1, o2) -> Long.compare(o2.getTradeId(), o1.getTradeId()), callback);
    }

    void loadAllBefore(int pairId, long beforeId, long beforeTime, int limit, Callback<Object> callback) {
        long startTime = System.currentTimeMillis() - 7776000000L; // 90 days ago
        // The end time is widened by 1000 ms past beforeTime before the table lookup; it is now for
        // no beforeTime, and no table is searched for a beforeTime before the 90 days.
        long endTime = beforeTime > 0 ? beforeTime + 1000 : System.currentTimeMillis();
        List<Long> tableIndexes = startTime < endTime ? mTableIndex.getTableIndexes(startTime, endTime) : new ArrayList<>();
        // Tables are searched newest first, matching the descending trade order.
        tableIndexes.sort((o1, o2) -> -Long.compare(o1, o2));
        // A beforeId of 0 or less becomes Long.MAX_VALUE, so no upper trade id bound applies.
        String query = String.format("`pair_id`=%d AND `trade_id`<%d ORDER BY `trade_id` DESC", pairId, beforeId > 0 ? beforeId : Long.MAX_VALUE);
        loadAllDataEntries(tableIndexes, query, limit, (o1, o2) -> Long.compare(o2.getTradeId(), o1.getTradeId()), callback);
    }

    void loadAllAfter(int pairId, long afterId, long afterTime, int limit, Callback<Object> callback) {
        // Covers the tables from afterTime up to now, taking trade ids strictly above afterId in
        // ascending order.
        long startTime = afterTime;
        long endTime = System.currentTimeMillis();
        List<Long> tableIndexes = mTableIndex.getTableIndexes(startTime, endTime);
        String query = String.format("`pair_id`=%d AND `trade_id`>%d ORDER BY `trade_id`", pairId, afterId);
        // Merged ascending, as the rows come.
        loadAllDataEntries(tableIndexes, query, limit, (o1, o2) -> Long.compare(o1.getTradeId(), o2.getTradeId()), callback);
    }
}
