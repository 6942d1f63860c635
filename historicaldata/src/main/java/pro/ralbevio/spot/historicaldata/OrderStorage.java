/*
 * Keeps spot orders in one MySQL table. init creates the table if it is absent, and loadAll reads
 * every row back into SpotOrder objects. saveAll writes a batch with one multi-row INSERT, and
 * deleteAll removes a set of order ids. Every statement first calls connect on the shared client,
 * so callers need no separate connect step. saveAll names no columns, so the order in which it
 * appends values must match the column order of the CREATE TABLE statement.
 */
package pro.ralbevio.spot.historicaldata;

import io.bitzmart.util.MySQLClient;
import io.bitzmart.util.MySQLConfig;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrderStorage {
    private static final Logger log = LoggerFactory.getLogger(OrderStorage.class);
    /**
     * One client is created in the constructor and reused by every statement of this storage.
     */
    private final MySQLClient mMySQL;

    public OrderStorage(MySQLConfig config) {
        this.mMySQL = new MySQLClient(config);
    }

    /**
     * Every statement, table creation included, takes its table name from here, so overriding this
     * moves all of them to another table of the same layout.
     */
    protected String getTableName() {
        return "neex_spot_order";
    }

    private void createTable() throws SQLException {
        mMySQL.connect();
        // The table has 23 columns, and saveAll writes exactly 23 values in this order. Decimal
        // columns keep 40 digits with 18 after the point. IF NOT EXISTS leaves an existing table
        // and its rows untouched, so init can be called again.
        mMySQL.executeUpdate("CREATE TABLE IF NOT EXISTS `" + getTableName() + "` ("
                + " `order_id` bigint(20) NOT NULL,"
                + "   `client_order_id` varchar(255) DEFAULT NULL,"
                + "   `user_id` bigint(20) DEFAULT NULL,"
                + "   `pair_id` int(11) DEFAULT NULL,"
                + "   `type` int(11) DEFAULT NULL,"
                + "   `type_name` varchar(64) DEFAULT NULL,"
                + "   `side` int(11) DEFAULT NULL,"
                + "   `tif` varchar(64) DEFAULT NULL,"
                + "   `post_only` int(11) DEFAULT NULL,"
                + "   `price` decimal(40,18) DEFAULT NULL,"
                + "   `qty` decimal(40,18) DEFAULT NULL,"
                + "   `exec_qty` decimal(40,18) DEFAULT NULL,"
                + "   `exec_cost` decimal(40,18) DEFAULT NULL,"
                + "   `visible_qty` decimal(40,18) DEFAULT NULL,"
                + "   `fee` decimal(40,18) DEFAULT NULL,"
                + "   `status` int(11) DEFAULT NULL,"
                + "   `reason` int(11) DEFAULT NULL,"
                + "   `settled_at` bigint(20) DEFAULT NULL,"
                + "   `created_at` bigint(20) DEFAULT NULL,"
                + "   `event_id` bigint(20) DEFAULT NULL,"
                + "   `result_id` bigint(20) DEFAULT NULL,"
                + "   `time` bigint(20),"
                + "  `data` text,"
                + "PRIMARY KEY (`order_id`)"
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8");
    }

    /**
     * Only creates the table, so on a fresh database it must run before loadAll, saveAll or
     * deleteAll.
     */
    public void init() throws SQLException {
        createTable();
    }

    public List<SpotOrder> loadAll() throws SQLException {
        List<SpotOrder> orders = new ArrayList<>();
        final String sql = "SELECT * FROM `" + getTableName() + "`";
        mMySQL.connect();
        // The callback runs once per row, and each SpotOrder reads its fields from the current
        // row; an empty table yields an empty list.
        mMySQL.executeQuery(sql, (rs) -> {
            orders.add(new SpotOrder(rs));
        });
        return orders;
    }

    // Escapes a value for use inside a single-quoted SQL literal
    private static String escape(Object value) {
        // For example O'Brien becomes O''Brien and a\b becomes a\\b.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

    // A value as a single-quoted SQL literal, or NULL, so a null client order id, type name, time
    // in force or data is stored as SQL NULL
    private static String quote(Object value) {
        return value == null ? "NULL" : "'" + escape(value) + "'";
    }

    /**
     * Builds one multi-row INSERT. Numbers go in unquoted and text fields go through quote. The
     * list must not be empty, since rows are only added inside the loop. An order_id already in
     * the table makes the whole statement fail on the primary key.
     */
    public void saveAll(List<SpotOrder> orders) throws SQLException {
        final String sql = "INSERT INTO `" + getTableName() + "` VALUES ";
        StringBuilder values = new StringBuilder();
        for (SpotOrder e : orders) {
            // The comma goes before every row except the first, so for two orders the text reads
            // (…),(…).
            if (values.length() > 0) {
                values.append(",");
            }
            // Position alone maps each value to a column; for example the eighth value, the time
            // in force, lands in tif, and the last, the data text, lands in data.
            values.append("(")
                    .append(e.getOrderId()).append(",")
                    .append(quote(e.getClientOrderId())).append(",")
                    .append(e.getUserId()).append(",")
                    .append(e.getPairId()).append(",")
                    .append(e.getType()).append(",")
                    .append(quote(e.getTypeName())).append(",")
                    .append(e.getSide()).append(",")
                    .append(quote(e.getTimeInForce())).append(",")
                    .append(e.getPostOnlyValue()).append(",")
                    .append(e.getPrice()).append(",")
                    .append(e.getQuantity()).append(",")
                    .append(e.getExecQty()).append(",")
                    .append(e.getExecCost()).append(",")
                    .append(e.getVisibleQty()).append(",")
                    .append(e.getFee()).append(",")
                    .append(e.getStatus()).append(",")
                    .append(e.getReason()).append(",")
                    .append(e.getSettledAt()).append(",")
                    .append(e.getCreatedAt()).append(",")
                    .append(e.getEventId()).append(",")
                    .append(e.getResultId()).append(",")
                    .append(e.getTime()).append(",")
                    .append(quote(e.getData())).append(")");
        }
        String executeSql = sql + values;
        mMySQL.connect();
        try {
            mMySQL.executeUpdate(executeSql, true);
        } catch (Throwable t) {
            // The full SQL text is logged before the same error is rethrown, so the caller still
            // sees the original failure.
            log.error("execute sql exception:{}", executeSql, t);
            throw t;
        }

    }

    /**
     * Builds an IN list from the set; ids 5 and 9 give IN (5,9). The set must not be empty, since
     * an empty one leaves the parentheses empty. Ids that are not in the table are simply not
     * matched.
     */
    public void deleteAll(Set<Long> orderIds) throws SQLException {
        final String sql = "DELETE FROM `" + getTableName() + "` WHERE `order_id` IN ";
        StringBuilder ids = new StringBuilder();
        for (Long e : orderIds) {
            if (ids.length() > 0) {
                ids.append(",");
            }
            ids.append(e);
        }
        mMySQL.connect();
        mMySQL.executeUpdate(sql + "(" + ids + ")");
    }
}
