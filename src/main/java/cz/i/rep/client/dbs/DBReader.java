/*
 * A thin cursor over a JDBC result set that turns SQL failures into DBException and maps SQL NULL
 * to a default for each getter. Numeric columns read as zero and object columns read as null.
 */
package cz.i.rep.client.dbs;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Rows of a SELECT; columns are indexed from 0 in the order of the added columns.
 */
public class DBReader {

    private final ResultSet rs;

    DBReader(ResultSet rs) {
        this.rs = rs;
    }

    public boolean nextRow() throws DBException {
        try {
            return rs.next();
        }
        catch (SQLException e) {
            throw new DBException(e);
        }
    }

    public int getInt(int index) throws DBException {
        return ((Number) getObject(index, Integer.class, 0)).intValue();
    }

    public long getLong(int index) throws DBException {
        return ((Number) getObject(index, Long.class, 0L)).longValue();
    }

    public String getString(int index) throws DBException {
        return (String) getObject(index, String.class, null);
    }

    public Timestamp getTimestamp(int index) throws DBException {
        return (Timestamp) getObject(index, Timestamp.class, null);
    }

    public byte[] getBLOBBytes(int index) throws DBException {
        return (byte[]) getObject(index, byte[].class, null);
    }

    /**
     * Shifts the 0-based index to the 1-based JDBC index, so index 0 reads column 1. A null value
     * becomes nullValue; for example, a NULL bodySize read by getLong gives 0.
     */
    private Object getObject(int index, Class type, Object nullValue) throws DBException {
        try {
            Object value = rs.getObject(index + 1, type);
            return value == null ? nullValue : value;
        }
        catch (SQLException e) {
            throw new DBException(e);
        }
    }

    /**
     * Package-private, so only DBStatement.close closes the result set.
     */
    void close() throws SQLException {
        rs.close();
    }
}
