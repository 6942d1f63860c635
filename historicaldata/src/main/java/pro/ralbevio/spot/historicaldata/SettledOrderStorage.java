/*
 * Reads settled spot orders for several query shapes through DataStorage's table indexes. Each
 * loader picks the table indexes for a time range and builds a WHERE clause with an ORDER BY for
 * the per-table query. It also passes a limit and a comparator that orders rows the same way as
 * that ORDER BY to loadAllDataEntries, and results arrive through the callback. The overload of
 * loadAll that takes times and ids fills a QuerySpotOrderRequest and reuses
 * loadAllForQuerySpotOrderParam.
 */
package pro.ralbevio.spot.historicaldata;

import io.bitzmart.util.Callback;
import io.bitzmart.util.MySQLPool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.ralbevio.spot.historicaldata.request.QuerySpotOrderRequest;

public class SettledOrderStorage extends DataStorage<SpotOrder> {
    private static final Logger log = LoggerFactory.getLogger(SettledOrderStorage.class);

    public SettledOrderStorage(MySQLPool pool) {
        super(pool, 50 * 1000 * 1000 );
    }

    @Override
    protected String  getDataName() {
        return "neex_spot_settled_order";
    }

    @Override
    protected String getIndexDefinition() {
        return SpotOrder.getIndexDefinition();
    }

    @Override
    protected SpotOrder createDataEntry(ResultSet rs) throws SQLException {
        // The constructor reads funds; if the column is missing, funds stays unset and the row still loads.
        return new SpotOrder(rs);
    }

    void loadAll(long userId, int pairId, int limit, Callback<Object> callback) {
        long endTime = System.currentTimeMillis();
        // 90 days back
        long startTime = endTime - 7776000000L;
        List<Long> tableIndexes = mTableIndex.getTableIndexes(startTime, endTime);
        // The time range limits only which tables are searched. The SQL filters by user and pair
        // with the newest result_id first, matching the descending comparator.
        String query = String.format("`user_id`=%d AND `pair_id`=%d ORDER BY `result_id` DESC", userId, pairId);
        loadAllDataEntries(tableIndexes, query, limit, (o1, o2) -> Long.compare(o2.getResultId(), o1.getResultId()), callback);
    }

    void loadAllForQuerySpotOrderParam(QuerySpotOrderRequest param, Callback<Object> callback) {
        // Whatever its name suggests, beforeTime is the lower bound here, both for the tables and
        // for the `time` > filter below. With beforeTime 0 and no endTime, the range runs from 0
        // to Long.MAX_VALUE.
        List<Long> tableIndexes = mTableIndex.getTableIndexes(param.getBeforeTime(), param.getEndTime() > 0 ? param.getEndTime() : Long.MAX_VALUE);
        // Negating the comparison sorts table indexes in descending order; after an afterId they
        // stay ascending.
        tableIndexes.sort((a, b) -> param.getAfterId() > 0 ? Long.compare(a, b) : -Long.compare(a, b));
        List<Object> params = new ArrayList<>();
        // Each condition appends its own %d placeholder and pushes its value onto params in the
        // same order, so String.format fills them in step. A filter whose value is 0 or less is
        // left out.
        String sql = "`user_id`=%d ";
        params.add(param.getUserId());
        if(param.getOrderId() > 0) {
            sql = sql.concat(" AND `order_id`= %d ");
            params.add(param.getOrderId());
        }
        if(param.getPairId() > 0) {
            sql = sql.concat(" AND `pair_id`= %d ");
            params.add(param.getPairId());
        }
        if (param.getAfterId() > 0) {
            sql = sql.concat(" AND `event_id`> %d ");
            params.add(param.getAfterId());
        }
        if (param.getBeforeId() > 0 ) {
            sql = sql.concat(" AND `event_id`< %d ");
            params.add(param.getBeforeId());
        }
        if(param.getStatus()> 0) {
            sql = sql.concat(" AND `status` = %d ");
            params.add(param.getStatus());
        }
        if(StringUtils.isNotBlank(param.getType())) {
            // getTypeCode always returns three codes, which fill these three placeholders. An
            // unsupported type throws before any query runs.
            sql = sql.concat(" AND `type` in ( %d,%d,%d )");
            params.addAll(OrderType.getTypeCode(param.getType()));
        }
        if (param.getBeforeTime() > 0) {
            sql = sql.concat(" AND `time` > %d ");
            params.add(param.getBeforeTime());
        }
        if (param.getEndTime() > 0) {
            sql = sql.concat(" AND `time` < %d ");
            params.add(param.getEndTime());
        }
        // afterId takes precedence over beforeId for the per-table order, and the merge
        // comparator sorts by event_id the same way.
        if (param.getAfterId() > 0) {
            sql = sql.concat(" ORDER BY `event_id` ASC");
        } else if (param.getBeforeId() > 0) {
            sql = sql.concat(" ORDER BY `event_id` DESC");
        } else {
            sql = sql.concat(" ORDER BY `event_id` DESC");
        }
        // For example, userId 7 and pairId 2 with nothing else set give `user_id`=7  AND
        // `pair_id`= 2  ORDER BY `event_id` DESC.
        sql = String.format(sql, params.toArray(new Object[0]));
        log.info("loadAllOrder  sql => {}" , sql);
        loadAllDataEntries(tableIndexes,  sql, param.getLimit(), (o1, o2)-> param.getAfterId() > 0
                ? Long.compare(o1.getEventId(), o2.getEventId()) : Long.compare(o2.getEventId(), o1.getEventId()), callback);
    }

    /**
     * Moves the positional arguments into a request so that this overload shares the filtering and
     * ordering of loadAllForQuerySpotOrderParam. Order id, status and type are not set here.
     */
    void loadAll(long userId, int pairId,  long beforeTime, long endTime, long beforeId, long afterId, int limit, Callback<Object> callback) {
        QuerySpotOrderRequest querySpotOrderParam = new QuerySpotOrderRequest();
        querySpotOrderParam.setUserId(userId);
        querySpotOrderParam.setPairId(pairId);
        querySpotOrderParam.setBeforeTime(beforeTime);
        querySpotOrderParam.setEndTime(endTime);
        querySpotOrderParam.setBeforeId(beforeId);
        querySpotOrderParam.setAfterId(afterId);
        querySpotOrderParam.setLimit(limit);
        loadAllForQuerySpotOrderParam(querySpotOrderParam ,callback);
    }

    void loadAllBefore(long userId, int pairId, long beforeId, long beforeTime, int limit, Callback<Object> callback) {
        // 90 days back
        long startTime = System.currentTimeMillis() - 7776000000L;
        // The table range ends 1000 ms past beforeTime, now for no beforeTime, and is empty for a
        // beforeTime before the 90 days. The query itself filters only by result_id.
        long endTime = beforeTime > 0 ? beforeTime + 1000 : System.currentTimeMillis();
        List<Long> tableIndexes = startTime < endTime ? mTableIndex.getTableIndexes(startTime, endTime) : new ArrayList<>();
        // Newest table first, matching the descending result_id order of the query and the
        // comparator.
        tableIndexes.sort((a, b) -> -Long.compare(a, b));
        // A beforeId of 0 or less becomes Long.MAX_VALUE, so then every row with a smaller
        // result_id qualifies.
        String query = String.format("`user_id`=%d AND `pair_id`=%d AND `result_id`<%d ORDER BY `result_id` DESC", userId, pairId, beforeId > 0 ? beforeId : Long.MAX_VALUE);
        loadAllDataEntries(tableIndexes, query, limit, (o1, o2) -> Long.compare(o2.getResultId(), o1.getResultId()), callback);
    }

    void loadAllAfter(long userId, int pairId, long afterId, long afterTime, int limit, Callback<Object> callback) {
        long startTime = afterTime;
        long endTime = System.currentTimeMillis();
        // afterTime is taken as the range start without any check, and the tables stay in the
        // order getTableIndexes returns; loadAllBefore, by contrast, sorts them.
        List<Long> tableIndexes = mTableIndex.getTableIndexes(startTime, endTime);
        // Each table returns rows ascending by result_id, and the comparator then merges them by
        // result_id ascending.
        String query = String.format("`user_id`=%d AND `pair_id`=%d AND `result_id`>%d ORDER BY `result_id`", userId, pairId, afterId);
        loadAllDataEntries(tableIndexes, query, limit, (o1, o2) -> Long.compare(o1.getResultId(), o2.getResultId()), callback);
    }

}
