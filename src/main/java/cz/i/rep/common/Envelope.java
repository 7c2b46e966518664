/*
 * Holds a parcel's header fields and converts them to and from a Properties map keyed by field
 * name, so both methods must use the same keys. Null fields are left out of the map on write and
 * read back as null. bodySize is always written and reads as 0 when absent.
 */
package cz.i.rep.common;

import java.sql.Timestamp;
import java.util.Properties;

/**
 * The envelope of a parcel, written as <code>envelope.xml</code> of the parcel file.
 */
public class Envelope {

    public String repID;
    public String parentRepID;
    /** "R" regular, "D" delivery receipt, "I" download instruction */
    public String repType;
    public String subj;
    public String rpFrom;
    /** REP addresses of the recipients, comma-separated */
    public String rpTo;
    public String params;
    public Timestamp dispatchDate;
    public long bodySize;
    public String bodyHash;

    public Properties toProperties() {
        Properties props = new Properties();
        put(props, "repID", repID); //$NON-NLS-1$
        put(props, "parentRepID", parentRepID); //$NON-NLS-1$
        put(props, "repType", repType); //$NON-NLS-1$
        put(props, "subj", subj); //$NON-NLS-1$
        put(props, "rpFrom", rpFrom); //$NON-NLS-1$
        put(props, "rpTo", rpTo); //$NON-NLS-1$
        put(props, "params", params); //$NON-NLS-1$
        // Written in Timestamp.toString form, which is the form Timestamp.valueOf reads back in
        // load.
        put(props, "dispatchDate", dispatchDate == null ? null : dispatchDate.toString()); //$NON-NLS-1$
        put(props, "bodySize", String.valueOf(bodySize)); //$NON-NLS-1$
        put(props, "bodyHash", bodyHash); //$NON-NLS-1$
        return props;
    }

    public void load(Properties props) {
        repID = props.getProperty("repID"); //$NON-NLS-1$
        parentRepID = props.getProperty("parentRepID"); //$NON-NLS-1$
        repType = props.getProperty("repType"); //$NON-NLS-1$
        subj = props.getProperty("subj"); //$NON-NLS-1$
        rpFrom = props.getProperty("rpFrom"); //$NON-NLS-1$
        rpTo = props.getProperty("rpTo"); //$NON-NLS-1$
        params = props.getProperty("params"); //$NON-NLS-1$
        String date = props.getProperty("dispatchDate"); //$NON-NLS-1$
        dispatchDate = date == null ? null : Timestamp.valueOf(date);
        // A missing bodySize reads as 0; a non-numeric one throws NumberFormatException.
        bodySize = Long.parseLong(props.getProperty("bodySize", "0")); //$NON-NLS-1$ //$NON-NLS-2$
        bodyHash = props.getProperty("bodyHash"); //$NON-NLS-1$
    }

    private static void put(Properties props, String key, String value) {
        // Skips nulls because Properties, being a Hashtable, rejects null values with a
        // NullPointerException.
        if (value != null) props.setProperty(key, value);
    }
}
