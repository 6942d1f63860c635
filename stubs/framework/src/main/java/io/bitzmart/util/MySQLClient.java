// Stand-in for the framework's io.bitzmart.util.MySQLClient: one JDBC connection (MariaDB driver) and plain statements.
package io.bitzmart.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Not thread-safe: one thread at a time. Errors are the driver's SQLExceptions, carrying the
 * server's error codes (e.g. 1062 duplicate key, 1146 missing table).
 */
public class MySQLClient {
    private static final Logger log = LoggerFactory.getLogger(MySQLClient.class);

    /** Called once per row of a query's result. */
    public interface RowHandler {
        void handle(ResultSet rs) throws SQLException;
    }

    private final MySQLConfig mConfig;
    private Connection mConnection;

    public MySQLClient(MySQLConfig config) {
        mConfig = config;
    }

    /** Opens the connection unless it is already open. */
    public void connect() throws SQLException {
        if (mConnection == null || mConnection.isClosed()) {
            mConnection = DriverManager.getConnection("jdbc:mariadb://" + mConfig.getHost() + ":"
                    + mConfig.getPort() + "/" + mConfig.getDatabase(), mConfig.getUser(), mConfig.getPassword());
        }
    }

    public void close() throws SQLException {
        if (mConnection != null) {
            mConnection.close();
            mConnection = null;
        }
    }

    public int executeUpdate(String sql) throws SQLException {
        return executeUpdate(sql, false);
    }

    /** quiet: the caller expects and handles failures itself, so they are not logged here. */
    public int executeUpdate(String sql, boolean quiet) throws SQLException {
        try (Statement statement = mConnection.createStatement()) {
            return statement.executeUpdate(sql);
        } catch (SQLException e) {
            throw logged(e, quiet);
        }
    }

    public void executeQuery(String sql, RowHandler handler) throws SQLException {
        executeQuery(sql, handler, false);
    }

    /** quiet: as in executeUpdate. */
    public void executeQuery(String sql, RowHandler handler, boolean quiet) throws SQLException {
        try (Statement statement = mConnection.createStatement();
             ResultSet rs = statement.executeQuery(sql)) {
            while (rs.next()) {
                handler.handle(rs);
            }
        } catch (SQLException e) {
            throw logged(e, quiet);
        }
    }

    private static SQLException logged(SQLException e, boolean quiet) {
        if (!quiet) {
            log.warn("SQL error {}: {}", e.getErrorCode(), e.getMessage());
        }
        return e;
    }
}
