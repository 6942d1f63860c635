/*
 * Keeps trading pair configurations in a two-column MySQL table, one JSON text per pair id.
 * loadAll parses each stored JSON back into a Pair. saveAll writes each pair's id and its
 * configuration as JSON in one multi-row INSERT, and deleteAll removes rows by id. Each method
 * connects on the shared client before its statement.
 */
package pro.ralbevio.spot.historicaldata;

import io.bitzmart.util.MySQLClient;
import io.bitzmart.util.MySQLConfig;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import pro.ralbevio.spot.common.PairConfig;

public class PairStorage {
    private final MySQLClient mMySQL;

    public PairStorage(MySQLConfig config) {
        this.mMySQL = new MySQLClient(config);
    }

    private String getTableName() {
        return "neex_spot_pair";
    }

    private void createTable() throws SQLException {
        mMySQL.connect();
        mMySQL.executeUpdate("CREATE TABLE IF NOT EXISTS `" + getTableName() + "` ("
                + "`pair_id` int(11),"
                + "`data` text,"
                + "PRIMARY KEY (`pair_id`)"
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8");
    }

    public void init() throws SQLException {
        mMySQL.connect();
        createTable();
    }

    public List<Pair> loadAll() throws SQLException {
        List<Pair> pairs = new ArrayList<>();
        final String sql = "SELECT * FROM `" + getTableName() + "`";
        mMySQL.connect();
        mMySQL.executeQuery(sql, (rs) -> {
            // Column 2 is data by its position in the SELECT * result, so the layout must keep
            // pair_id first and data second.
            PairConfig config = PairConfig.parseJSON(rs.getString(2));
            pairs.add(new Pair(config));
        });
        return pairs;
    }

    // Escapes a value for use inside a single-quoted SQL literal
    private static String escape(Object value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * The id is written unquoted and the JSON goes through escape inside single quotes, so pair 3
     * gives a row (3,'{…}'). The list must not be empty, and an id that is already stored makes
     * the whole INSERT fail on the primary key.
     */
    public void saveAll(List<Pair> pairs) throws SQLException {
        final String sql = "INSERT INTO `" + getTableName() + "` VALUES ";
        StringBuilder values = new StringBuilder();
        for (Pair e : pairs) {
            if (values.length() > 0) {
                values.append(",");
            }
            values.append("(")
                    .append(e.getId()).append(",")
                    .append("'").append(escape(e.getConfig().toJSONString())).append("')");
        }
        mMySQL.connect();
        mMySQL.executeUpdate(sql + values);
    }

    /**
     * For ids 3 and 7 the statement ends IN (3,7); the set must not be empty.
     */
    public void deleteAll(Set<Integer> pairIds) throws SQLException {
        final String sql = "DELETE FROM `" + getTableName() + "` WHERE `pair_id` IN ";
        StringBuilder ids = new StringBuilder();
        for (Integer e : pairIds) {
            if (ids.length() > 0) {
                ids.append(",");
            }
            ids.append(e);
        }
        mMySQL.connect();
        mMySQL.executeUpdate(sql + "(" + ids + ")");
    }
}
