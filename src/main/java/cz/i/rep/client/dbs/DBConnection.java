/*
 * Keeps one JDBC connection in a static field that every instance shares, so all statements of the
 * process run on the same connection. getConnection opens it lazily and reopens it whenever it is
 * null or closed. close() drops it, so the next grant connects again.
 */
package cz.i.rep.client.dbs;

import cz.i.rep.client.REPClient;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Access to the one JDBC connection of the local store, opened from
 * {@link REPClient#connUrlStr} on the first grant.
 */
public class DBConnection {

    /**
     * Guarded by the class lock in both getConnection and close, so a grant never reads the field
     * while close is clearing it.
     */
    private static Connection connection;

    public void grantConnection() throws DBException {
        getConnection();
    }

    public Connection getConnection() throws DBException {
        synchronized (DBConnection.class) {
            try {
                if (connection == null || connection.isClosed()) {
                    connection = DriverManager.getConnection(REPClient.getInstance().connUrlStr);
                }
                return connection;
            }
            catch (SQLException e) {
                throw new DBException(e);
            }
        }
    }

    public void releaseConnection() {
        // the shared connection stays open until close()
    }

    /**
     * Closes the shared connection; the next grant opens it again.
     */
    public static void close() {
        synchronized (DBConnection.class) {
            try {
                if (connection != null) connection.close();
            }
            catch (SQLException e) {
                // nothing more to release
            }
            connection = null;
        }
    }
}
