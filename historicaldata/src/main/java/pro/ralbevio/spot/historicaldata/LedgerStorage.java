package pro.ralbevio.spot.historicaldata;

import io.bitzmart.util.Callback;
import io.bitzmart.util.MySQLPool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Ledger history kept by DataStorage under the data name "neex_spot_ledger"; rows are built into
 * SpotLedger.
 */
public class LedgerStorage extends DataStorage<SpotLedger> {

    public LedgerStorage(MySQLPool mySQLPool) {
        super(mySQLPool, 10000000);
    }

    @Override
    protected String getDataName()
    {
        return "neex_spot_ledger";
    }

    @Override
    protected String getIndexDefinition()
    {
        return SpotLedger.getIndexDefinition();
    }

    @Override
    protected SpotLedger createDataEntry(ResultSet rs) throws SQLException
    {
        return new SpotLedger(rs);
    }

    void loadAll(long userId, int asset_id, int limit, Callback<Object> callback) {
        long end_time = System.currentTimeMillis();
        // Ninety days back from now: 90*86400*1000L = 7,776,000,000 ms, computed as a long.
        long start_time = end_time - 90*86400*1000L;
        List<Long> tableIndexesList = mTableIndex.getTableIndexes(start_time,end_time);
        String sql  = String.format("`user_id`=%d AND `asset_id`=%d ORDER BY `ledger_id` DESC",userId,asset_id);
        // Merges by ledger_id, largest first, matching the DESC order of the filter.
        loadAllDataEntries(tableIndexesList,sql,limit,(o1, o2) -> Long.compare(o2.getLedgerId(),o1.getLedgerId()),callback);

    }

    void loadAllBefore(long userId, int asset_id,long beforeId,long beforeTime,int limit,Callback<Object> callback){
        long start = System.currentTimeMillis() - 90*86400*1000L;
        // Tables are taken from ninety days ago up to one second past beforeTime (now for no
        // beforeTime, none for a beforeTime before that), largest index first.
        long end = beforeTime > 0 ? beforeTime+1000 : System.currentTimeMillis();
        List<Long> tableIndexesList = start < end ? mTableIndex.getTableIndexes(start,end) : new ArrayList<>();
        tableIndexesList.sort((o1, o2) -> -Long.compare(o1, o2));
        String sql = "`user_id`=%d AND `asset_id`=%d AND `ledger_id`<%d ORDER BY `ledger_id` DESC";
        // A beforeId of zero or less becomes Long.MAX_VALUE, so the `<` bound excludes
        // nothing.
        final String newSql = String.format(sql,userId,asset_id,beforeId<=0?Long.MAX_VALUE:beforeId);
        loadAllDataEntries(tableIndexesList,newSql,limit,(o1, o2) -> Long.compare(o2.getLedgerId(),o1.getLedgerId()),callback);
    }

    /**
     * Loads ledgers with ledger_id above afterId from tables between afterTime and now, in
     * ascending order in SQL and in the merge.
     */
    void loadAllAfter(long userId, int asset_id,long afterId,long afterTime,int limit,Callback<Object> callback){
        long start  = afterTime;
        long end = System.currentTimeMillis();
        List<Long> tableIndexesList = mTableIndex.getTableIndexes(start,end);
        String sql = "`user_id`=%d AND `asset_id`=%d AND `ledger_id`>%d ORDER BY `ledger_id`";
        final String newSql = String.format(sql,userId,asset_id,afterId);
        loadAllDataEntries(tableIndexesList,newSql,limit,(o1, o2) -> Long.compare(o1.getLedgerId(),o2.getLedgerId()),callback);
    }

}
