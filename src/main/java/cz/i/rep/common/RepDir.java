/*
 * Reads and writes rows of rp_tRepAddressCln for RepAddressCln objects: a static lookup by address
 * name, and insert or update through one shared store method that builds the column and value
 * lists. Each lookup opens its own connection and statement and gives both back before returning.
 * No state is kept between calls apart from the lazily made singleton.
 */
package cz.i.rep.common;

import cz.i.rep.client.dbs.DBConnection;
import cz.i.rep.client.dbs.DBException;
import cz.i.rep.client.dbs.DBReader;
import cz.i.rep.client.dbs.DBStatement;
import cz.i.rep.client.dbs.DBStatementFactory;

import java.sql.Types;
import java.util.Arrays;

/**
 * The local directory of REP addresses.
 */
public class RepDir {

    private static RepDir instance;

    public static synchronized RepDir getInstance() {
        if (instance == null) instance = new RepDir();
        return instance;
    }

    /**
     * @return the stored address of the name, or null
     */
    public static RepAddressCln getRepAddressCln(String repName) throws DBException {
        DBConnection conn = new DBConnection();
        DBStatement sm = DBStatementFactory.makeInstance();
        try {
            conn.grantConnection();
            sm.setType(DBStatement.SELECT);
            sm.addTable("rp_tRepAddressCln"); //$NON-NLS-1$
            sm.addColumn("id"); //$NON-NLS-1$
            sm.addColumn("idRepDir"); //$NON-NLS-1$
            sm.addColumn("repName"); //$NON-NLS-1$
            sm.addColumn("company"); //$NON-NLS-1$
            sm.addColumn("companyIco"); //$NON-NLS-1$
            sm.addColumn("displayedName"); //$NON-NLS-1$
            sm.addColumn("comment"); //$NON-NLS-1$
            sm.addColumn("certificate"); //$NON-NLS-1$
            // The name is bound as a VARCHAR parameter, not spliced into the SQL text.
            sm.setWhere("repName = ?"); //$NON-NLS-1$
            sm.addPreparedValue(repName, Types.VARCHAR);
            sm.executeQuery(conn);
            DBReader reader = sm.getReader();
            // No match yields null; if several rows share the name, only the first row read is
            // used.
            if (!reader.nextRow()) return null;
            RepAddressCln address = new RepAddressCln();
            // Reader indexes follow the addColumn order above, 0 for id through 7 for certificate,
            // so adding a column means shifting these.
            address.setId(Integer.valueOf(reader.getInt(0)));
            address.idRepDir = Integer.valueOf(reader.getInt(1));
            address.setRepName(reader.getString(2));
            address.setCompany(reader.getString(3));
            address.setCompanyIco(reader.getString(4));
            address.setDisplayedName(reader.getString(5));
            address.setComment(reader.getString(6));
            address.setCertificate(reader.getBLOBBytes(7));
            return address;
        }
        finally {
            // Runs on every path, including the early null return and a DBException, and closes
            // the statement before releasing the connection.
            sm.close();
            conn.releaseConnection();
        }
    }

    public void addAddress(RepAddressCln address) throws DBException {
        // The insert's result becomes the local id, which getRepAddressCln later returns from
        // getId and which differs from idRepDir.
        address.setId(Integer.valueOf(store(address, DBStatement.INSERT)));
    }

    public void updateAddress(RepAddressCln address) throws DBException {
        store(address, DBStatement.UPDATE);
    }

    private int store(RepAddressCln address, int type) throws DBException {
        // The first seven values line up with the seven column names; the id is appended eighth
        // only to fill the update's 'id = ?' parameter.
        Object[] values = { address.idRepDir, address.getRepName(), address.getCompany(), address.getCompanyIco(), address.getDisplayedName(), address.getComment(), address.getCertificate(), address.getId() };
        boolean update = type == DBStatement.UPDATE;
        return DBStatementFactory.execute(type, "rp_tRepAddressCln", new String[] { "idRepDir", "repName", "company", "companyIco", "displayedName", "comment", "certificate" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
                update ? values : Arrays.copyOf(values, 7), update ? "id = ?" : null); //$NON-NLS-1$
    }
}
