/*
 * Stores entries of type E in a series of numbered data tables, plus an index table that maps
 * period start times to table numbers. init creates the index table, loads every index row into
 * mTableIndex and counts the rows in the newest data table. After that, saveIndex decides when to
 * roll over to a new table number, saveAllDataEntries writes into the newest table, and
 * loadAllDataEntries queries a given list of tables. Each database step runs as a Task inside a
 * ControlFlow through an InnerAsyncTask that borrows a pooled client. mTableIndex and
 * mLastTableEntryCount are shared state that these tasks update when they complete.
 */
package pro.ralbevio.spot.historicaldata;

import io.bitzmart.os.AsyncTask;
import io.bitzmart.os.ControlFlow;
import io.bitzmart.os.Handler;
import io.bitzmart.os.Task;
import io.bitzmart.os.TaskLoop;
import io.bitzmart.util.Callback;
import io.bitzmart.util.Holder;
import io.bitzmart.util.MySQLClient;
import io.bitzmart.util.MySQLPool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DataStorage<E extends DataEntry>
{
    private static final Logger log = LoggerFactory.getLogger(DataStorage.class);

    private final Handler mHandler = new Handler();

    private final MySQLPool mMySQLPool;

    /**
     * Maps start times to data table numbers; readers use it to choose which tables to query, and
     * writers always write into its last table.
     */
    protected final DataTableIndex mTableIndex;

    /**
     * Row count above which saveIndex opens the next numbered table.
     */
    private final int mMaxTableSize;

    private boolean mInitialized;

    /**
     * Rows held in the newest data table as tracked here: loaded during init, increased after each
     * successful batch, and reset to 0 on rollover or when the table turns out to be missing.
     */
    private int mLastTableEntryCount;

    DataStorage(MySQLPool pool, int maxTableSize) {
        mMySQLPool = pool;
        mTableIndex = new DataTableIndex();
        mMaxTableSize = maxTableSize;
        log.info("init DataStorage :{}  maxTableSize: {}", getDataName(), maxTableSize);
    }

    protected abstract String getDataName();

    protected abstract String getIndexDefinition();

    protected abstract E createDataEntry(ResultSet rs) throws SQLException;

    protected String getIndexTableName() {
        return getDataName() + "_index";
    }

    protected String getDataTableName(long index) {
        // Twelve-digit zero padding, so index 5 gives <name>_000000000005 and table names sort in
        // numeric order.
        return getDataName() + "_" + new DecimalFormat("000000000000").format(index);
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public boolean isEmpty() {
        return mTableIndex.isEmpty();
    }

    /**
     * The steps run in order, and LoadLastTableEntryCount must come after LoadAllIndexes because
     * it reads the last index. mInitialized becomes true only when all three steps succeed, and
     * the callback receives null or the first error.
     */
    public void init(Callback<Throwable> callback) {
        new ControlFlow()
        .__block(new CreateIndexTable())
        .__block(new LoadAllIndexes())
        .__block(new LoadLastTableEntryCount())
        .execute((context, error) -> {
            if (error == null) {
                mInitialized = true;
            }
            callback.call(error);
        });
    }

    public void scheduleIndexLoading() {
        // Runs at the index's current end time. Because the completion lambda ignores the error
        // and posts again using the new end time, the loading repeats indefinitely.
        mHandler.postAtTime(() -> {
            new ControlFlow()
            .__block(new LoadNewIndexes())
            .execute((context, error) -> scheduleIndexLoading());
        }, mTableIndex.getEndTime());
    }

    public void saveIndex(long startTime, Callback<Throwable> callback) {
        final long index;
        // start a new data table once the current one has grown past the maximum size
        if (mLastTableEntryCount > mMaxTableSize) {
            // Example: with maxTableSize 1000 and 1001 counted rows, the index becomes last+1 and
            // the count drops to 0, before the insert has run.
            mLastTableEntryCount = 0;
            index = mTableIndex.getLastIndex() + 1;
        }
        else {
            index = mTableIndex.getLastIndex();
        }

        new ControlFlow()
        .__block(new SaveIndex(startTime, index))
        .execute((context, error) -> {
            if (error == null) {
                // The in-memory index grows only after the row is stored, so DataTableIndex.add
                // receives start times in the order that saves complete.
                mTableIndex.add(startTime, index);
            }
            else if (error instanceof SQLException && ((SQLException) error).getErrorCode() == 1062) {
                // Duplicate key: the row already exists, so the callback reports success, but
                // mTableIndex is not updated.
                callback.call(null);
                return;
            }
            callback.call(error);
        });
    }

    /**
     * Entries go to the table that mTableIndex.getLastIndex names when the task runs, that is, the
     * table chosen by the latest completed saveIndex.
     */
    public void saveAllDataEntries(List<E> entries, Callback<Throwable> callback) {
        new ControlFlow()
        .__block(new SaveAllDataEntries(entries))
        .execute((context, error) -> callback.call(error));
    }

    /**
     * Queries each listed table in turn using query as the WHERE clause and stops once limit rows
     * are collected; a limit below 1 means no limit. It then sorts the merged rows with comparator
     * and passes the List to callback, or passes the Throwable if a step fails.
     */
    public void loadAllDataEntries(List<Long> tableIndexes, String query, int limit, Comparator<E> comparator,
                                   Callback<Object> callback)
    {
        Iterator<Long> tableIndexIt = tableIndexes.iterator();
        Holder<Integer> limitHolder = new Holder<>(limit);
        List<E> entries = new ArrayList<>();
        new ControlFlow()
        .__for(new TaskLoop.ConditionHandler() {
            @Override
            public void init(TaskLoop loop) {
            }

            @Override
            public boolean test(TaskLoop loop) {
                // Checked before each table; for a limit below 1 only the iterator decides when to
                // stop.
                return tableIndexIt.hasNext() && (limit < 1 || entries.size() < limit);
            }

            @Override
            public void update(TaskLoop loop) {
            }
        }, f -> {
            f.__block(new Task() {
                @Override
                protected void doExecute() {
                    final Task self = this;
                    final long tableIndex = tableIndexIt.next();
                    new InnerAsyncTask<List<E>>() {
                        @Override
                        protected List<E> doInBackground(Void... params) throws Throwable {
                            String queryString = query;
                            // The remaining limit shrinks table by table: with a limit of 100 and
                            // 60 rows from the first table, the next query gets LIMIT 40.
                            if (limitHolder.get() > 0) {
                                queryString += " LIMIT " + limitHolder.get();
                            }
                            return loadAllDataEntries(mMySQL, tableIndex, queryString);
                        }

                        @Override
                        protected void onFinish(List<E> results) {
                            entries.addAll(results);
                            limitHolder.set(limitHolder.get() - results.size());
                            self.finish();
                        }

                        protected void onFailure(Throwable cause) {
                            // Missing data table: it is skipped rather than failing the whole
                            // load.
                            if (cause instanceof SQLException && ((SQLException) cause).getErrorCode() == 1146) {
                                self.finish();
                                return;
                            }
                            self.fail(cause);
                        }
                    }.execute();
                }
            });
        }, 1)
        .execute((context, error) -> {
            if (error != null) {
                callback.call(error);
            }
            else {
                entries.sort(comparator);
                callback.call(entries);
            }
        });
    }

    /**
     * Borrows a client from the pool in onPreExecute and returns it in onPostExecute, so
     * doInBackground must use mMySQL and must not keep it afterwards.
     */
    protected abstract class InnerAsyncTask<R> extends AsyncTask<Void, Void, R>
    {
        MySQLClient mMySQL;

        protected void onPreExecute() {
            mMySQL = mMySQLPool.obtain();
        }

        protected void onPostExecute() {
            mMySQLPool.recycle(mMySQL);
        }
    }

    private class CreateIndexTable extends Task {
        @Override
        protected void doExecute() {
            new InnerAsyncTask<Void>() {
                @Override
                protected Void doInBackground(Void... params) throws Throwable {
                    createIndexTable(mMySQL);
                    return null;
                }

                @Override
                protected void onFinish(Void result) {
                    CreateIndexTable.this.finish();
                }

                protected void onFailure(Throwable cause) {
                    CreateIndexTable.this.fail(cause);
                }
            }.execute();
        }
    }

    private class LoadAllIndexes extends Task {
        @Override
        protected void doExecute() {
            new InnerAsyncTask<List<IndexEntry>>() {
                @Override
                protected List<IndexEntry> doInBackground(Void... params) throws Throwable {
                    return loadAllIndexes(mMySQL);
                }

                @Override
                protected void onFinish(List<IndexEntry> entries) {
                    if (!entries.isEmpty()) {
                        for (IndexEntry e : entries) {
                            // Rows are added in the order the query returns them; each one must
                            // continue at the previous end time, or add throws.
                            mTableIndex.add(e.startTime, e.index);
                        }
                    }
                    LoadAllIndexes.this.finish();
                }

                protected void onFailure(Throwable cause) {
                    LoadAllIndexes.this.fail(cause);
                }
            }.execute();
        }
    }

    private class LoadNewIndexes extends Task {
        @Override
        protected void doExecute() {
            new InnerAsyncTask<List<IndexEntry>>() {
                @Override
                protected List<IndexEntry> doInBackground(Void... params) throws Throwable {
                    // Fetches only rows at or after the current end time, so rows already held are
                    // not added again.
                    return loadAllIndexes(mMySQL, mTableIndex.getEndTime());
                }

                @Override
                protected void onFinish(List<IndexEntry> entries) {
                    if (!entries.isEmpty()) {
                        for (IndexEntry e : entries) {
                            mTableIndex.add(e.startTime, e.index);
                        }
                        LoadNewIndexes.this.finish();
                    }
                    else {
                        // No new rows yet: the task repeats the query after 5000 without
                        // finishing, so the flow stays pending until an index row appears.
                        mHandler.postDelayed(LoadNewIndexes.this::doExecute, 5000);
                    }
                }

                protected void onFailure(Throwable cause) {
                    // Failures are retried the same way and never reach the flow's error handler.
                    mHandler.postDelayed(LoadNewIndexes.this::doExecute, 5000);
                }
            }.execute();
        }
    }

    private class LoadLastTableEntryCount extends Task {
        @Override
        protected void doExecute() {
            // Read before the background work starts, so the count belongs to the table that was
            // last when the task began.
            final long tableIndex = mTableIndex.getLastIndex();
            new InnerAsyncTask<Integer>() {
                @Override
                protected Integer doInBackground(Void... params) throws Throwable {
                    return loadEntryCount(mMySQL, tableIndex);
                }

                @Override
                protected void onFinish(Integer entryCount) {
                    mLastTableEntryCount = entryCount;
                    LoadLastTableEntryCount.this.finish();
                }

                protected void onFailure(Throwable cause) {
                    // A missing table counts as empty, so the count starts at 0 instead of failing
                    // init.
                    if (cause instanceof SQLException && ((SQLException) cause).getErrorCode() == 1146) {
                        mLastTableEntryCount = 0;
                        LoadLastTableEntryCount.this.finish();
                        return;
                    }
                    LoadLastTableEntryCount.this.fail(cause);
                }
            }.execute();
        }
    }

    private class SaveIndex extends Task {
        private final long mStartTime;
        private final long mIndex;

        SaveIndex(long startTime, long index) {
            mStartTime = startTime;
            mIndex = index;
        }

        @Override
        protected void doExecute() {
            new InnerAsyncTask<Void>() {
                @Override
                protected Void doInBackground(Void... params) throws Throwable {
                    saveIndex(mMySQL, mStartTime, mIndex);
                    return null;
                }

                @Override
                protected void onFinish(Void result) {
                    SaveIndex.this.finish();
                }

                protected void onFailure(Throwable cause) {
                    SaveIndex.this.fail(cause);
                }
            }.execute();
        }
    }

    private class SaveAllDataEntries extends Task {
        private final List<E> mEntries;
        private boolean mTableNotExist;

        SaveAllDataEntries(List<E> entries) {
            mEntries = entries;
            mTableNotExist = false;
        }

        @Override
        protected void doExecute() {
            // Read again on every run, including the rerun after a missing table.
            final long tableIndex = mTableIndex.getLastIndex();
            new InnerAsyncTask<Void>() {
                @Override
                protected Void doInBackground(Void... params) throws Throwable {
                    if (mTableNotExist) {
                        createDataTable(mMySQL, tableIndex);
                    }
                    saveDataEntries(mMySQL, tableIndex, mEntries);
                    return null;
                }

                @Override
                protected void onFinish(Void result) {
                    // Counts only rows from a successful insert; a batch that hits a duplicate key
                    // finishes without adding to the count.
                    mLastTableEntryCount += mEntries.size();
                    SaveAllDataEntries.this.finish();
                }

                protected void onFailure(Throwable cause) {
                    if (cause instanceof SQLException) {
                        if (((SQLException) cause).getErrorCode() == 1062) {
                            SaveAllDataEntries.this.finish();
                            return;
                        }
                        else if (((SQLException) cause).getErrorCode() == 1146) {
                            // Missing table: the rerun creates it before inserting, and the count
                            // restarts at 0 because the table is new.
                            mTableNotExist = true;
                            mLastTableEntryCount = 0;
                            SaveAllDataEntries.this.doExecute();
                            return;
                        }
                    }
                    SaveAllDataEntries.this.fail(cause);
                }
            }.execute();
        }
    }

    /**
     * One index table row, read by column position: start_time first, then the table number.
     */
    static class IndexEntry {
        long startTime;
        long index;
    }

    private void createIndexTable(MySQLClient mysql) throws SQLException {
        mysql.connect();
        mysql.executeUpdate("CREATE TABLE IF NOT EXISTS `" + getIndexTableName() + "` " +
                "(`start_time` bigint(20),`index` bigint(20),PRIMARY KEY (`start_time`))" +
                " ENGINE=InnoDB DEFAULT CHARSET=utf8");
    }

    private void createDataTable(MySQLClient mysql, long tableIndex) throws SQLException {
        mysql.connect();
        // The columns are time and data, then whatever getIndexDefinition supplies, with a
        // non-unique index on time; saveDataEntries fills them by position.
        mysql.executeUpdate("CREATE TABLE IF NOT EXISTS `" + getDataTableName(tableIndex) + "` " +
                "(`time` bigint(20),`data` text," +
                getIndexDefinition() +
                ",INDEX (`time`))" +
                " ENGINE=InnoDB DEFAULT CHARSET=utf8");
    }

    private List<IndexEntry> loadAllIndexes(MySQLClient mysql) throws SQLException {
        // A lower bound of 0 makes init read every row whose start_time is non-negative.
        return loadAllIndexes(mysql, 0);
    }

    private List<IndexEntry> loadAllIndexes(MySQLClient mysql, long from) throws SQLException {
        List<IndexEntry> entries = new ArrayList<>();
        String sql = "SELECT * FROM `" + getIndexTableName() + "` WHERE `start_time`>=" + from;
        mysql.connect();
        mysql.executeQuery(sql, rs -> {
            IndexEntry e = new IndexEntry();
            e.startTime = rs.getLong(1);
            e.index = rs.getLong(2);
            entries.add(e);
        });
        return entries;
    }

    private int loadEntryCount(MySQLClient mysql, long tableIndex) throws SQLException {
        String sql = "SELECT COUNT(*) FROM `" + getDataTableName(tableIndex) + "`";
        List<Integer> counts = new ArrayList<>();
        mysql.connect();
        mysql.executeQuery(sql, rs -> counts.add(rs.getInt(1)), true);
        // COUNT(*) yields a single row, so the list holds exactly one value.
        return counts.get(0);
    }

    protected List<E> loadAllDataEntries(MySQLClient mysql, long tableIndex, String query) throws SQLException {
        // query is placed verbatim after WHERE; loadAllDataEntries above may already have appended
        // a LIMIT to it.
        String sql = "SELECT * FROM `" + getDataTableName(tableIndex) + "` WHERE " + query;
        List<E> entries = new ArrayList<>();
        mysql.connect();
        mysql.executeQuery(sql, rs -> entries.add(createDataEntry(rs)), true);
        return entries;
    }

    private static String escapeString(String s) {
        return String.valueOf(s).replace("\\", "\\\\").replace("'", "''");
    }

    private void saveIndex(MySQLClient mysql, long startTime, long index) throws SQLException {
        mysql.connect();
        mysql.executeUpdate("INSERT INTO `" + getIndexTableName() + "` VALUES (" + startTime + "," + index + ")");
    }

    private void saveDataEntries(MySQLClient mysql, long tableIndex, List<E> entries)
            throws SQLException
    {
        String sql = "INSERT INTO `" + getDataTableName(tableIndex) + "` VALUES ";
        StringBuilder values = new StringBuilder();
        // toIndexValues must yield SQL literals in the same order as the columns from
        // getIndexDefinition, because the INSERT lists no column names.
        for (DataEntry e : entries) {
            if (values.length() > 0) values.append(",");
            values.append("(").append(e.getTime())
                    .append(",'").append(escapeString(e.getData()))
                    .append("',").append(e.toIndexValues())
                    .append(")");
        }
        String executeSql = sql + values;
        mysql.connect();
        try {
            mysql.executeUpdate(executeSql, true);
        } catch (Throwable t) {
            log.error("execute sql exception:{}", executeSql, t);
            throw t;
        }
    }
}
