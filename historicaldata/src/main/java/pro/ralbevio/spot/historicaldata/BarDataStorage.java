/*
 * Persists bar records into MySQL with one multi-row INSERT per target table. saveAllEntries
 * splits a batch by interval: entries longer than BarData._5m go to the shared neex_spot_bardata
 * table, and the rest go to a per-day table whose suffix comes from TimeUtils.day of the first
 * entry's time. The private overload builds the statement and retries it until it succeeds. On a
 * missing-table error it creates the table, so callers never create tables themselves.
 */
package pro.ralbevio.spot.historicaldata;

import io.bitzmart.util.MySQLClient;
import io.bitzmart.util.MySQLConfig;
import io.bitzmart.util.TimeUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.ralbevio.spot.marketdata.rpc.BarData;

public class BarDataStorage
{
    private static final Logger log = LoggerFactory.getLogger(BarDataStorage.class);
    private static final String TABLE_NAME = "neex_spot_bardata";

    private final MySQLClient mMySQL;

    public BarDataStorage(MySQLConfig config) {
        mMySQL = new MySQLClient(config);
    }

    private void createTable(String tableName) throws SQLException {
        mMySQL.connect();
        mMySQL.executeUpdate("CREATE TABLE IF NOT EXISTS `" + tableName + "` " +
                "(`pair_id` int(11),`time_interval` bigint(20),`time` bigint(20),`data` text," +
                "PRIMARY KEY (`pair_id`,`time_interval`,`time`))" +
                " ENGINE=InnoDB DEFAULT CHARSET=utf8");
    }

    /**
     * Doubles backslashes and single quotes so the value can sit inside a '...' SQL literal; a
     * null input becomes the text "null" through String.valueOf.
     */
    private static String escapeString(String s) {
        return String.valueOf(s).replace("\\", "\\\\").replace("'", "''");
    }

    private String getDailyTableName(long time) {
        return TABLE_NAME + "_" + TimeUtils.day(time);
    }

    public void saveAllEntries(List<SpotBarData> entries) {
        if (entries.isEmpty()) return;
        // Only the first entry's time picks the daily table, so every short-interval entry in the
        // batch lands in that one day's table, even if a later entry falls on another day.
        long time = entries.get(0).getTime();
        List<SpotBarData> longInts = new ArrayList<>();
        List<SpotBarData> shortInts = new ArrayList<>();
        for (SpotBarData e : entries) {
            // intervals longer than five minutes go to the shared table, shorter ones to a daily table
            if (e.getTimeInterval() > BarData._5m) {
                longInts.add(e);
            }
            else {
                shortInts.add(e);
            }
        }
        if (!longInts.isEmpty())
            saveAllEntries(TABLE_NAME, longInts);
        if (!shortInts.isEmpty())
            saveAllEntries(getDailyTableName(time), shortInts);
    }

    private void saveAllEntries(String tableName, List<SpotBarData> entries) {
        StringBuilder values = new StringBuilder();
        for (SpotBarData e : entries) {
            if (values.length() > 0) values.append(",");
            values.append("(")
                    .append(e.getPairId()).append(",")
                    .append(e.getTimeInterval()).append(",")
                    .append(e.getTime()).append(",'")
                    .append(escapeString(e.getData()))
                    .append("')");
        }
        // The values are positional (pair_id, time_interval, time, data) and must follow the
        // column order declared in createTable, since no column names are listed.
        String sql = "INSERT INTO `" + tableName + "` VALUES " + values;

        // Set after a missing-table error so that the next pass runs CREATE TABLE IF NOT EXISTS
        // before repeating the same INSERT.
        boolean tableNotExists = false;
        while (true) {
            try {
                mMySQL.connect();
                if (tableNotExists) {
                    createTable(tableName);
                }
                mMySQL.executeUpdate(sql, true);
                break;
            }
            catch (SQLException e) {
                // MySQL duplicate-key error: the batch is treated as already stored and is dropped
                // without a retry.
                if (e.getErrorCode() == 1062) {
                    break;
                }
                else if (e.getErrorCode() == 1146) {
                    tableNotExists = true;
                    continue;
                }
                // Any other SQL error leaves the loop as an unchecked exception.
                throw new RuntimeException(e);
            }
            catch (Throwable e) {
                // Non-SQL failures are logged and the same statement is retried every 2 seconds,
                // with no limit on attempts.
                log.warn("Cannot save entries due to", e);
                try {
                    Thread.sleep(2000);
                }
                catch (InterruptedException interrupted) {
                    // Keeps the interrupt and stops retrying.
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(interrupted);
                }
            }
        }
    }
}
