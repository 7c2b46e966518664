/*
 * A checked exception that wraps the SQL and lookup failures of the local store.
 */
package cz.i.rep.client.dbs;

/**
 * Failure of the local store.
 */
public class DBException extends Exception {

    public DBException(String message) {
        super(message);
    }

    public DBException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
