/*
 * Helpers that build and run a DBStatement in one call. execute grants the shared connection,
 * fills the statement, runs it and always closes it. sqlType picks the binding type from a value's
 * Java class.
 */
package cz.i.rep.client.dbs;

import java.sql.Timestamp;
import java.sql.Types;

public class DBStatementFactory {

    public static DBStatement makeInstance() {
        return new DBStatement();
    }

    /**
     * Runs an INSERT, UPDATE or DELETE; the values are those of the columns, then those of the
     * where clause, each bound with the SQL type of its class.
     * 
     * @return the generated key of an INSERT, else the number of rows changed
     */
    public static int execute(int type, String table, String[] columns, Object[] values, String where) throws DBException {
        DBConnection conn = new DBConnection();
        DBStatement sm = makeInstance();
        try {
            conn.grantConnection();
            sm.setType(type);
            sm.addTable(table);
            for (int i = 0; i < columns.length; i++) {
                sm.addColumn(columns[i]);
            }
            sm.setWhere(where);
            for (int i = 0; i < values.length; i++) {
                sm.addPreparedValue(values[i], sqlType(values[i]));
            }
            return sm.executeUpdate(conn);
        }
        finally {
            // Runs even when executeUpdate throws, so the prepared statement is released; the
            // shared connection stays open.
            sm.close();
            conn.releaseConnection();
        }
    }

    /**
     * Anything other than Integer, Long, Timestamp or byte[] binds as VARCHAR, including String
     * and null, so a null value becomes a VARCHAR NULL.
     */
    public static int sqlType(Object value) {
        if (value instanceof Integer) return Types.INTEGER;
        if (value instanceof Long) return Types.BIGINT;
        if (value instanceof Timestamp) return Types.TIMESTAMP;
        if (value instanceof byte[]) return Types.BLOB;
        return Types.VARCHAR;
    }
}
