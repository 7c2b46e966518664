/*
 * Pairs a recipient address id with a delivery status for one parcel; a new job starts as "N" and
 * is stored by FolderCln.addParcel.
 */
package cz.i.rep.common;

/**
 * The delivery of a sent parcel to one recipient address; "D" once the recipient's delivery
 * receipt has come.
 */
public class JobCln {

    public Integer id;
    public Integer repAddressId;
    public String status = "N"; //$NON-NLS-1$

    public JobCln(Integer repAddressId) {
        this.repAddressId = repAddressId;
    }
}
