/*
 * Collects a statement's type, table, columns, where clause and bound values. It builds the SQL
 * text and prepares it on the shared connection only when executeQuery or executeUpdate runs. The
 * values list is positional: value i binds to the i-th question mark of the final text, column
 * placeholders first and where placeholders after. The reader of a SELECT stays open until close,
 * which must follow the reading.
 */
package cz.i.rep.client.dbs;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * A statement built from a table, its columns and a where clause. The prepared values are bound
 * in the order they are added: the column values of an INSERT or UPDATE, then the where values.
 */
public class DBStatement {

    public static final int INSERT = 1;
    public static final int UPDATE = 2;
    public static final int DELETE = 3;
    public static final int SELECT = 4;

    /**
     * Defaults to SELECT, so prepare builds a query when the type is never set or is set to an
     * unknown code.
     */
    private int type = SELECT;
    private String table;
    private final List columns = new ArrayList();
    private String where;
    private final List values = new ArrayList();
    /**
     * Runs parallel to values: entry i is the java.sql.Types code used to bind value i.
     */
    private final List sqlTypes = new ArrayList();
    private PreparedStatement statement;
    private DBReader reader;

    public void setType(int type) {
        this.type = type;
    }

    public void addTable(String table) {
        this.table = table;
    }

    public void addColumn(String column) {
        columns.add(column);
    }

    public void setWhere(String where) {
        this.where = where;
    }

    /**
     * @param sqlType a {@link java.sql.Types} code
     */
    public void addPreparedValue(Object value, int sqlType) {
        values.add(value);
        sqlTypes.add(Integer.valueOf(sqlType));
    }

    /**
     * Runs a SELECT; its rows are read through {@link #getReader()}.
     */
    public void executeQuery(DBConnection conn) throws DBException {
        try {
            prepare(conn, Statement.NO_GENERATED_KEYS);
            reader = new DBReader(statement.executeQuery());
        }
        catch (SQLException e) {
            throw new DBException(e);
        }
    }

    /**
     * Runs an INSERT, UPDATE or DELETE.
     * 
     * @return the generated numeric key of an INSERT, else the number of rows changed
     */
    public int executeUpdate(DBConnection conn) throws DBException {
        try {
            prepare(conn, type == INSERT ? Statement.RETURN_GENERATED_KEYS : Statement.NO_GENERATED_KEYS);
            int count = statement.executeUpdate();
            // For UPDATE and DELETE the row count is the result; only an INSERT asks for generated
            // keys.
            if (type != INSERT) return count;
            ResultSet keys = statement.getGeneratedKeys();
            Object key = keys.next() ? keys.getObject(1) : null;
            // Falls back to the row count when the driver returns no key or a non-numeric one. For
            // example, a one-row insert without a key yields 1.
            return key instanceof Number ? ((Number) key).intValue() : count;
        }
        catch (SQLException e) {
            throw new DBException(e);
        }
    }

    public DBReader getReader() {
        return reader;
    }

    public void close() throws DBException {
        try {
            if (reader != null) reader.close();
            if (statement != null) statement.close();
        }
        catch (SQLException e) {
            throw new DBException(e);
        }
    }

    private void prepare(DBConnection conn, int keys) throws SQLException, DBException {
        String cols = String.join(", ", columns);
        String sql;
        switch (type) {
        case INSERT:
            // Builds one ? per column; for example, columns a and b give INSERT INTO t (a, b)
            // VALUES (?, ?).
            sql = "INSERT INTO " + table + " (" + cols + ") VALUES (" + String.join(", ", java.util.Collections.nCopies(columns.size(), "?")) + ")";
            break;
        case UPDATE:
            // Joins the columns with " = ?, " and ends with " = ?"; for example, a and b give SET
            // a = ?, b = ?. An UPDATE therefore needs at least one column.
            sql = "UPDATE " + table + " SET " + String.join(" = ?, ", columns) + " = ?";
            break;
        case DELETE:
            sql = "DELETE FROM " + table;
            break;
        default:
            sql = "SELECT " + cols + " FROM " + table;
        }
        // The where text is appended as given, and its ? placeholders take the values added after
        // the column values.
        if (where != null) sql += " WHERE " + where;
        statement = conn.getConnection().prepareStatement(sql, keys);
        for (int i = 0; i < values.size(); i++) {
            int sqlType = ((Integer) sqlTypes.get(i)).intValue();
            // A null value is bound with setNull and its recorded SQL type.
            if (values.get(i) == null) statement.setNull(i + 1, sqlType);
            else statement.setObject(i + 1, values.get(i), sqlType);
        }
    }
}
