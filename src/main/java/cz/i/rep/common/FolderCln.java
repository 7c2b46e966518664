/*
 * Stands for one folder row id and runs the store operations on its parcels. It inserts a parcel
 * with its jobs, moves parcels by rewriting their folder id, lists the folder, copies out a
 * parcel's file, and deletes a parcel with its jobs and file. Every statement goes through
 * DBStatementFactory.execute or ParcelCln.select on the shared connection.
 */
package cz.i.rep.common;

import cz.i.rep.client.FileUtils;
import cz.i.rep.client.REPClient;
import cz.i.rep.client.dbs.DBException;
import cz.i.rep.client.dbs.DBStatement;
import cz.i.rep.client.dbs.DBStatementFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A folder of local parcels; a parcel's file lies in the DB folder under the name its row holds.
 */
public class FolderCln {

    public static final int INBOX = 1;
    public static final int SENT = 2;
    public static final int TOSEND = 3;

    public Integer id;
    public String name;

    public FolderCln(int id, String name) {
        this.id = Integer.valueOf(id);
        this.name = name;
    }

    /**
     * Stores the parcel with its jobs in this folder; the file is named in its row.
     */
    public void addParcel(ParcelCln parcel, File file) throws DBException {
        // Only the file's name is stored, so the file must lie in the DB folder, where
        // getContentFile and deleteParcel look for it.
        parcel.signedContentFile = file.getName();
        // The parcel row is inserted unlocked, and its generated key becomes parcel.id before the
        // jobs are inserted, since each job row refers to it.
        parcel.id = ParcelCln.insert(parcel, id, false);
        for (Iterator i = parcel.getJobClnArr().iterator(); i.hasNext();) {
            JobCln job = (JobCln) i.next();
            job.id = Integer.valueOf(DBStatementFactory.execute(DBStatement.INSERT, "rp_tJobCln", new String[] { "parcelcln_id", "repaddresscln_id", "status" }, new Object[] { parcel.id, job.repAddressId, job.status }, null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }
    }

    public void moveTo(ArrayList parcels) throws DBException {
        for (Iterator i = parcels.iterator(); i.hasNext();) {
            ParcelCln parcel = (ParcelCln) i.next();
            // Values bind columns first, then the where clause: the folder id goes to foldercln_id
            // and the parcel id to id = ?.
            DBStatementFactory.execute(DBStatement.UPDATE, "rp_tParcelCln", new String[] { "foldercln_id" }, new Object[] { id, parcel.id }, "id = ?"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
    }

    public ArrayList listParcels() throws DBException {
        // The ORDER BY is carried in the where text after the single bound value, so parcels come
        // back by ascending id.
        return ParcelCln.select("foldercln_id = ? ORDER BY id", id); //$NON-NLS-1$
    }

    /**
     * @return a temp copy of the parcel's file, for the caller to delete
     */
    public static File getContentFile(Integer parcelId) throws DBException {
        ArrayList parcels = ParcelCln.select("id = ?", parcelId); //$NON-NLS-1$
        if (parcels.isEmpty()) throw new DBException("No parcel " + parcelId); //$NON-NLS-1$
        File file = FileUtils.createTempFile();
        FileUtils.copy(new File(REPClient.getInstance().getDBFolder(), ((ParcelCln) parcels.get(0)).signedContentFile), file);
        return file;
    }

    /**
     * Deletes the parcel's row, its jobs and its file.
     */
    public static void deleteParcel(ParcelCln parcel) throws DBException {
        // Jobs are removed first, so no job row is left referring to a deleted parcel row.
        DBStatementFactory.execute(DBStatement.DELETE, "rp_tJobCln", new String[0], new Object[] { parcel.id }, "parcelcln_id = ?"); //$NON-NLS-1$ //$NON-NLS-2$
        DBStatementFactory.execute(DBStatement.DELETE, "rp_tParcelCln", new String[0], new Object[] { parcel.id }, "id = ?"); //$NON-NLS-1$ //$NON-NLS-2$
        if (parcel.signedContentFile != null) FileUtils.deleteFile(new File(REPClient.getInstance().getDBFolder(), parcel.signedContentFile));
    }
}
