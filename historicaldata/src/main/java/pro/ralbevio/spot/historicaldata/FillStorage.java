package pro.ralbevio.spot.historicaldata;

import io.bitzmart.util.Callback;
import io.bitzmart.util.MySQLPool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fill history kept by DataStorage under the data name "neex_spot_fill"; each row is built into a
 * SpotFill from the ResultSet.
 */
public class FillStorage extends DataStorage<SpotFill> {

    private static final Logger log = LoggerFactory.getLogger(FillStorage.class);

    public FillStorage(MySQLPool mySQLPool) {
        super(mySQLPool, 10000000);
    }

    @Override
    protected String getDataName() {
        return "neex_spot_fill";
    }

    @Override
    protected String getIndexDefinition() {
        return SpotFill.getIndexDefinition();
    }

    @Override
    protected SpotFill createDataEntry(ResultSet rs) throws SQLException {
        return new SpotFill(rs);
    }

    void loadAll(long userId, int pair_id,int limit,Callback<Object> callback){
        long end_time = System.currentTimeMillis();
        // Ninety days in milliseconds: 90*86400 = 7,776,000 fits in an int, and the 1000L step
        // makes the result 7,776,000,000 as a long.
        long start_time = end_time - 90*86400*1000L;
        List<Long> tableIndexesList = mTableIndex.getTableIndexes(start_time,end_time);
        String sql  = String.format("`user_id`=%d AND `pair_id`=%d ORDER BY `fill_id` DESC",userId,pair_id);
        // Merges by fill_id, largest first, matching the ORDER BY `fill_id` DESC in the filter.
        loadAllDataEntries(tableIndexesList,sql,limit,(o1, o2) -> Long.compare(o2.getFillId(),o1.getFillId()),callback);

    }
    void loadAll(long userId, int pair_id,long startTime,long endTime,long beforeId,long afterId,int limit,Callback<Object> callback) {
        List<Long> tableIndexesList = mTableIndex.getTableIndexes(startTime, endTime > 0L ? endTime : Long.MAX_VALUE);
        // Table indexes are sorted largest first before loading, smallest first after a lower
        // fill id bound.
        tableIndexesList.sort((o1, o2) -> afterId > 0 ? Long.compare(o1, o2) : -Long.compare(o1, o2));
        // String.format fills the %d placeholders by position, so each concat must add its value
        // to the list in the same order.
        String sql = "`user_id`= %d ";
        List<Object> list = new ArrayList<>();
        list.add(userId);
        // A zero or negative pair_id, fill id or date leaves that filter out, so that side of the
        // range is open.
        if (pair_id>0){
            sql = sql.concat(" AND `pair_id`= %d ");
            list.add(pair_id);
        }
        // afterId is an exclusive lower bound and beforeId an exclusive upper bound on fill_id.
        if (afterId > 0){
            sql = sql.concat(" AND `fill_id`> %d ");
            list.add(afterId);
        }
        if (beforeId > 0){
            sql = sql.concat(" AND `fill_id`< %d ");
            list.add(beforeId);
        }
        if (startTime > 0L) {
            sql = sql.concat(" AND `time` > %d ");
            list.add(startTime);
        }
        if (endTime > 0L) {
            sql = sql.concat(" AND `time` < %d ");
            list.add(endTime);
        }
        // With a lower bound the rows are ordered and merged ascending, so the fills just after
        // afterId come first; otherwise they are ordered descending.
        if (afterId > 0){
            sql = sql.concat(" ORDER BY `fill_id` ASC");
        }
        else if (beforeId > 0){
            sql = sql.concat(" ORDER BY `fill_id` DESC");
        }else {
            sql = sql.concat(" ORDER BY `fill_id` DESC");
        }
        final String newSql = String.format(sql,list.toArray());
        log.info("load fill sql => {}",newSql);
        loadAllDataEntries(tableIndexesList,newSql,limit,(o1, o2) -> afterId > 0
                ? Long.compare(o1.getFillId(),o2.getFillId()) : Long.compare(o2.getFillId(),o1.getFillId()),callback);
    }

    void loadAllBefore(long userId, int pair_id,long beforeId,long beforeTime,int limit,Callback<Object> callback){
        long start = System.currentTimeMillis() - 90*86400*1000L;
        // The table range runs from ninety days before now to one second past beforeTime, or to now
        // for no beforeTime; it is empty for a beforeTime before the ninety days.
        long end = beforeTime > 0L ? beforeTime+1000L : System.currentTimeMillis();
        List<Long> tableIndexesList = start < end ? mTableIndex.getTableIndexes(start,end) : new ArrayList<>();
        tableIndexesList.sort((o1, o2) -> -Long.compare(o1, o2));
        String sql = "`user_id`=%d AND `pair_id`=%d AND `fill_id`<%d ORDER BY `fill_id` DESC";
        // A beforeId of zero or less becomes Long.MAX_VALUE, so the `<` bound keeps every
        // fill_id.
        final String newSql = String.format(sql,userId,pair_id,beforeId<=0?Long.MAX_VALUE:beforeId);
        loadAllDataEntries(tableIndexesList,newSql,limit,(o1, o2) -> Long.compare(o2.getFillId(),o1.getFillId()),callback);
    }

    void loadAllAfter(long userId, int pair_id,long afterId,long afterTime,int limit,Callback<Object> callback){
        // Tables from afterTime to now are used as returned, with no sort, unlike loadAllBefore.
        long start  = afterTime;
        long end = System.currentTimeMillis();
        List<Long> tableIndexesList = mTableIndex.getTableIndexes(start,end);
        String sql = "`user_id`=%d AND `pair_id`=%d AND `fill_id`>%d ORDER BY `fill_id`";
        final String newSql = String.format(sql,userId,pair_id,afterId);
        // Merged ascending, as the rows come.
        loadAllDataEntries(tableIndexesList,newSql,limit,(o1, o2) -> Long.compare(o1.getFillId(),o2.getFillId()),callback);
    }
}
