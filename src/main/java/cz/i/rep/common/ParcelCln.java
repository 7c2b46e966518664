/*
 * Maps a parcel row to an object holding its Envelope, local status, lock and signature flags,
 * file name and jobs, and runs the row-level statements on it. insert writes the values in COLUMNS
 * order, and select reads them back at the same positions, with id in place of foldercln_id at
 * index 0, so both must change together. The instance updates write the row first and change the
 * field only after the statement succeeds.
 */
package cz.i.rep.common;

import cz.i.rep.client.dbs.DBConnection;
import cz.i.rep.client.dbs.DBException;
import cz.i.rep.client.dbs.DBReader;
import cz.i.rep.client.dbs.DBStatement;
import cz.i.rep.client.dbs.DBStatementFactory;

import java.io.File;
import java.util.ArrayList;

/**
 * A parcel of the local store. A row with no folder is the temporary row of a download in
 * progress. Local statuses: "V" downloading, "D" downloaded, "T" delivery receipt sent.
 */
public class ParcelCln {

    private static final String TABLE = "rp_tParcelCln"; //$NON-NLS-1$
    /**
     * insert's value array and select's reader indexes both follow this order. Index 0 is the
     * folder id, which select never reads back.
     */
    private static final String[] COLUMNS = { "foldercln_id", "repID", "parentRepID", "repType", "subj", "rpFrom", "rpTo", "params", "dispatchDate", "bodySize", "bodyHash", "status", "locked", "has3Signatures", "signedContentFile" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$ //$NON-NLS-14$ //$NON-NLS-15$

    public Envelope envelope = new Envelope();
    public Integer id;
    public String status;
    public String mailMessage;
    public String txtMessage;
    /** name of the parcel's file in the DB folder */
    public String signedContentFile;
    public File signedContentFileForForward;
    public String errorStatusText;
    private boolean has3Signatures;
    private boolean locked;
    /**
     * Filled by callers through setJobClnArr; select leaves it empty, so loaded parcels carry no
     * jobs.
     */
    private ArrayList jobClnArr = new ArrayList();

    public void setSignaturesNumber(boolean has3Signatures) {
        this.has3Signatures = has3Signatures;
    }

    public boolean getHas3Signatures() {
        return has3Signatures;
    }

    public void setJobClnArr(ArrayList jobClnArr) {
        this.jobClnArr = jobClnArr;
    }

    public ArrayList getJobClnArr() {
        return jobClnArr;
    }

    public boolean isRegular() {
        return "R".equals(envelope.repType); //$NON-NLS-1$
    }

    public boolean isLocked() {
        return locked;
    }

    public void lock() throws DBException {
        setLocked(true);
    }

    public void unlock() throws DBException {
        setLocked(false);
    }

    private void setLocked(boolean locked) throws DBException {
        // Stores the flag as 1 or 0, binding the new flag first and then the id for the where
        // clause; the field changes only if the update did not throw.
        DBStatementFactory.execute(DBStatement.UPDATE, TABLE, new String[] { "locked" }, new Object[] { Integer.valueOf(locked ? 1 : 0), id }, "id = ?"); //$NON-NLS-1$ //$NON-NLS-2$
        this.locked = locked;
    }

    public void updateStatus(String status) throws DBException {
        DBStatementFactory.execute(DBStatement.UPDATE, TABLE, new String[] { "status" }, new Object[] { status, id }, "id = ?"); //$NON-NLS-1$ //$NON-NLS-2$
        this.status = status;
    }

    /**
     * @return the temporary row of the repId, or null
     */
    public static ParcelCln getTmpParcel(String repId) throws DBException {
        // A temporary row is one with no folder; if several match, the first one the query returns
        // is taken.
        ArrayList parcels = select("repID = ? AND foldercln_id IS NULL", repId); //$NON-NLS-1$
        return parcels.isEmpty() ? null : (ParcelCln) parcels.get(0);
    }

    /**
     * For a received delivery receipt, marks delivered the job of its parent parcel for the
     * receipt's sender.
     */
    public void checkParcelJobs() throws DBException {
        // Only a delivery receipt with a parent does anything; any other parcel returns without
        // touching the store.
        if (!"D".equals(envelope.repType) || envelope.parentRepID == null) return; //$NON-NLS-1$
        // Values bind in order to the status column, the parent's repID and the sender's repName.
        // Only the parent's jobs for that sender become "D"; for example, a receipt from one
        // recipient marks only that recipient's job.
        DBStatementFactory.execute(DBStatement.UPDATE, "rp_tJobCln", new String[] { "status" }, new Object[] { "D", envelope.parentRepID, envelope.rpFrom }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                "parcelcln_id IN (SELECT id FROM rp_tParcelCln WHERE repID = ?) AND repaddresscln_id IN (SELECT id FROM rp_tRepAddressCln WHERE repName = ?)"); //$NON-NLS-1$
    }

    /**
     * Inserts the parcel's row.
     * 
     * @return its id
     */
    static Integer insert(ParcelCln p, Integer folderId, boolean locked) throws DBException {
        Envelope e = p.envelope;
        // Values follow COLUMNS one to one. bodySize is boxed as a Long so it binds as BIGINT, and
        // the flags are Integer 1 or 0. The result is the generated key, or the row count if the
        // driver returns no key.
        return Integer.valueOf(DBStatementFactory.execute(DBStatement.INSERT, TABLE, COLUMNS, new Object[] { folderId, e.repID, e.parentRepID, e.repType, e.subj, e.rpFrom, e.rpTo, e.params, e.dispatchDate, Long.valueOf(e.bodySize), e.bodyHash, p.status, Integer.valueOf(locked ? 1 : 0), Integer.valueOf(p.has3Signatures ? 1 : 0), p.signedContentFile }, null));
    }

    /**
     * @return the parcels of the rows that match the where clause with its one value
     */
    static ArrayList select(String where, Object value) throws DBException {
        ArrayList result = new ArrayList();
        DBConnection conn = new DBConnection();
        DBStatement sm = DBStatementFactory.makeInstance();
        try {
            conn.grantConnection();
            sm.setType(DBStatement.SELECT);
            sm.addTable(TABLE);
            // id takes the place of foldercln_id, so the reader's index 0 is id and indexes 1 to
            // 14 line up with COLUMNS.
            sm.addColumn("id"); //$NON-NLS-1$
            for (int i = 1; i < COLUMNS.length; i++) {
                sm.addColumn(COLUMNS[i]);
            }
            sm.setWhere(where);
            // The where text must hold exactly one ?, bound with the type of value; for example, a
            // String repId binds as VARCHAR.
            sm.addPreparedValue(value, DBStatementFactory.sqlType(value));
            sm.executeQuery(conn);
            DBReader r = sm.getReader();
            while (r.nextRow()) {
                ParcelCln p = new ParcelCln();
                p.id = Integer.valueOf(r.getInt(0));
                p.envelope.repID = r.getString(1);
                p.envelope.parentRepID = r.getString(2);
                p.envelope.repType = r.getString(3);
                p.envelope.subj = r.getString(4);
                p.envelope.rpFrom = r.getString(5);
                p.envelope.rpTo = r.getString(6);
                p.envelope.params = r.getString(7);
                p.envelope.dispatchDate = r.getTimestamp(8);
                p.envelope.bodySize = r.getLong(9);
                p.envelope.bodyHash = r.getString(10);
                p.status = r.getString(11);
                // Any nonzero flag reads as true; a NULL reads as 0 and therefore as false.
                p.locked = r.getInt(12) != 0;
                p.has3Signatures = r.getInt(13) != 0;
                p.signedContentFile = r.getString(14);
                result.add(p);
            }
            return result;
        }
        finally {
            sm.close();
            conn.releaseConnection();
        }
    }
}
