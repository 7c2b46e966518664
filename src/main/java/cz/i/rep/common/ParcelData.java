/*
 * A bean for one parcel as listed by the center, filled by SOAPDataProvider.parcels.
 * storeAsTmpParcel copies its fields into a new ParcelCln and inserts it locked and with no
 * folder, the form that getTmpParcel finds. unlock later clears the lock on that row, finding it
 * by repID.
 */
package cz.i.rep.common;

import cz.i.rep.client.dbs.DBException;
import cz.i.rep.client.dbs.DBStatement;
import cz.i.rep.client.dbs.DBStatementFactory;

import java.sql.Timestamp;

/**
 * A parcel of the box's inbox at the center, as its lists give it. Its status is "N" while this
 * box has not downloaded it, "D" after.
 */
public class ParcelData {

    private String repId;
    private String subj;
    private String rpFrom;
    private String rpType;
    private String parcelStatus;
    private Timestamp dispatchDate;

    public String getRepId() {
        return repId;
    }

    public void setRepId(String repId) {
        this.repId = repId;
    }

    public String getSubj() {
        return subj;
    }

    public void setSubj(String subj) {
        this.subj = subj;
    }

    public String getRpFrom() {
        return rpFrom;
    }

    public void setRpFrom(String rpFrom) {
        this.rpFrom = rpFrom;
    }

    public String getRpType() {
        return rpType;
    }

    public void setRpType(String rpType) {
        this.rpType = rpType;
    }

    public String getParcelStatus() {
        return parcelStatus;
    }

    public void setParcelStatus(String parcelStatus) {
        this.parcelStatus = parcelStatus;
    }

    public Timestamp getDispatchDate() {
        return dispatchDate;
    }

    public void setDispatchDate(Timestamp dispatchDate) {
        this.dispatchDate = dispatchDate;
    }

    /**
     * Inserts the temporary, locked row of the download of this parcel.
     */
    public ParcelCln storeAsTmpParcel() throws DBException {
        ParcelCln parcel = new ParcelCln();
        parcel.envelope.repID = repId;
        parcel.envelope.repType = rpType;
        parcel.envelope.subj = subj;
        parcel.envelope.rpFrom = rpFrom;
        parcel.envelope.dispatchDate = dispatchDate;
        // The center's parcel status becomes the local status of the temporary row.
        parcel.status = parcelStatus;
        // A null folder id marks the row as temporary. Fields not copied, such as rpTo and
        // bodyHash, are inserted as NULL, and bodySize is inserted as 0.
        parcel.id = ParcelCln.insert(parcel, null, true);
        return parcel;
    }

    /**
     * Unlocks the temporary row of this parcel.
     */
    public void unlock() throws DBException {
        // Matches by repID among rows with no folder, so it clears the lock on every temporary row
        // of this parcel, not only the one storeAsTmpParcel made.
        DBStatementFactory.execute(DBStatement.UPDATE, "rp_tParcelCln", new String[] { "locked" }, new Object[] { Integer.valueOf(0), repId }, "repID = ? AND foldercln_id IS NULL"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
