/*
 * Stores order records in a single MySQL table. init creates the table if it is absent, saveAll
 * writes a batch of orders as one multi-row INSERT, and deleteBefore removes rows by their time
 * column. Each public method calls connect on the shared client before running its statement, and
 * on a new database init has to run before the first saveAll.
 */
package pro.ralbevio.spot.historicaldata;

import io.bitzmart.util.MySQLClient;
import io.bitzmart.util.MySQLConfig;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.List;

public class UnfilledOrderStorage {
    private final MySQLClient mMySQL;


    public UnfilledOrderStorage(MySQLConfig config) {
        mMySQL = new MySQLClient(config);
    }

    private String getTableName() {
        return "neex_spot_unfilled_order";
    }

    private void createTable() throws SQLException {
        mMySQL.connect();
        mMySQL.executeUpdate("CREATE TABLE IF NOT EXISTS `" + getTableName() + "` (" +
            "`order_id` bigint(20)," +
            "`user_id` bigint(20)," +
            "`pair_id` int(11)," +
            "`type` int(11)," +
            "`status` int(11)," +
            "`result_id` bigint(20)," +
            "`time` bigint(20)," +
            "`data` text," +
            "PRIMARY KEY (`order_id`)," +
            "INDEX (`user_id`)," +
            "INDEX (`pair_id`)," +
            "INDEX (`type`)," +
            "INDEX (`status`)," +
            "INDEX (`result_id`)," +
            "INDEX (`time`)" +
            ") ENGINE=InnoDB DEFAULT CHARSET=utf8");
    }

    public void init() throws SQLException {
        createTable();
    }

    public void saveAll(List<SpotOrder> orders) throws SQLException {
        // An empty list returns at once, because "INSERT ... VALUES " with no tuples after it is
        // not valid SQL.
        if (orders.isEmpty()) return;
        // No column list is given, so each tuple must follow the table's column order, from
        // order_id through data.
        String sql = "INSERT INTO `" + getTableName() + "` VALUES ";
        StringBuilder values = new StringBuilder();
        for (SpotOrder e : orders) {
            // A comma goes between tuples but not before the first one.
            if (values.length() > 0) {
                values.append(",");
            }
            // the JSON is written as a hex literal so the SQL literal stays intact
            values.append("(")
                .append(e.getOrderId())
                .append(",").append(e.getUserId())
                .append(",").append(e.getPairId())
                .append(",").append(e.getType())
                .append(",").append(e.getStatus())
                .append(",").append(e.getResultId())
                .append(",").append(e.getTime())
                .append(",CONVERT(X'").append(toHex(e.toJSONString()))
                .append("' USING utf8))"
            );
        }
        mMySQL.connect();
        mMySQL.executeUpdate(sql + values);
    }

    private static String toHex(String s) {
        // Each UTF-8 byte becomes two lowercase hex digits, so the string grows to twice the byte
        // length.
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The & 0xF mask removes sign extension from negative bytes. For example, byte -61
            // (0xC3) gives -4 & 0xF = 12, which is "c", then 3, which gives "c3".
            sb.append(Character.forDigit((b >> 4) & 0xF, 16))
                .append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    public void deleteBefore(long time) throws SQLException {
        mMySQL.connect();
        // The comparison is strict, so rows whose time equals the argument are kept.
        mMySQL.executeUpdate("DELETE FROM `" + getTableName() + "` WHERE `time`<" + time);
    }

}
