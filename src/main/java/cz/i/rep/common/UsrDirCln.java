/*
 * Manages rows of rp_tUsrCln: it lists users, builds the first privileged user in memory, and
 * inserts or updates a UsrCln through one store method that maps its public fields to columns.
 * Creating a user does not save it; the caller must pass the returned object to addUser, which
 * also fills in its id.
 */
package cz.i.rep.common;

import cz.i.rep.client.AccessManager;
import cz.i.rep.client.dbs.DBConnection;
import cz.i.rep.client.dbs.DBException;
import cz.i.rep.client.dbs.DBReader;
import cz.i.rep.client.dbs.DBStatement;
import cz.i.rep.client.dbs.DBStatementFactory;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Base64;

/**
 * The users stored in the local store.
 */
public class UsrDirCln {

    public static final String ROLE_PRIVILEGED = "ADMIN"; //$NON-NLS-1$

    private static UsrDirCln instance;

    public static synchronized UsrDirCln getInstance() {
        if (instance == null) instance = new UsrDirCln();
        return instance;
    }

    /**
     * Only id, full name and user name are read, so the other fields of listed users keep their
     * defaults (null, or false for isValid). An empty table gives an empty list.
     */
    public ArrayList listUsers() throws DBException {
        ArrayList result = new ArrayList();
        DBConnection conn = new DBConnection();
        DBStatement sm = DBStatementFactory.makeInstance();
        try {
            conn.grantConnection();
            sm.setType(DBStatement.SELECT);
            sm.addTable("rp_tUsrCln"); //$NON-NLS-1$
            sm.addColumn("usercln_id"); //$NON-NLS-1$
            sm.addColumn("fullName"); //$NON-NLS-1$
            sm.addColumn("userName"); //$NON-NLS-1$
            sm.executeQuery(conn);
            DBReader reader = sm.getReader();
            while (reader.nextRow()) {
                UsrCln user = new UsrCln();
                user.id = Integer.valueOf(reader.getInt(0));
                user.fullName = reader.getString(1);
                user.userName = reader.getString(2);
                result.add(user);
            }
            return result;
        }
        finally {
            sm.close();
            conn.releaseConnection();
        }
    }

    /**
     * Makes a valid privileged user with a new random box passphrase, kept encrypted with the
     * password.
     */
    public UsrCln createFirstPrivilegedUser(String fullName, String userName, String password) throws Exception {
        // The 24 random bytes become a 32-character Base64 string (24 / 3 * 4), and that string is
        // what gets encrypted with the password; the raw bytes are not kept on the user.
        byte[] passphrase = new byte[24];
        new SecureRandom().nextBytes(passphrase);
        UsrCln user = new UsrCln();
        user.fullName = fullName;
        user.userName = userName;
        // Only the hash of the password is set; the password itself is not kept on the object.
        user.passwordHash = AccessManager.getHashBase64Encoded(password);
        user.usrRole = ROLE_PRIVILEGED;
        user.isValid = true;
        user.encryptedPassphrase = AccessManager.getEncryptedPassPhrase(password, Base64.getEncoder().encodeToString(passphrase));
        // defaultCertifID and certificates stay null here, and id stays null until addUser stores
        // the user.
        user.certifStrategy = "DEFAULT"; //$NON-NLS-1$
        return user;
    }

    public void addUser(UsrCln user) throws DBException {
        user.id = Integer.valueOf(store(user, DBStatement.INSERT));
    }

    public void updateUser(UsrCln user) throws DBException {
        store(user, DBStatement.UPDATE);
    }

    private int store(UsrCln user, int type) throws DBException {
        // isValid goes to the column as 1 or 0. The id comes last so an update can bind it to
        // 'usercln_id = ?'.
        Object[] values = { user.fullName, user.userName, user.passwordHash, user.certificates, user.usrRole, Integer.valueOf(user.isValid ? 1 : 0), user.encryptedPassphrase, user.defaultCertifID, user.certifStrategy, user.id };
        boolean update = type == DBStatement.UPDATE;
        return DBStatementFactory.execute(type, "rp_tUsrCln", new String[] { "fullName", "userName", "passwordHash", "certificates", "usrRole", "isValid", "rpbxKeysPassp", "defaultCertifID", "certifStrategy" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
                update ? values : Arrays.copyOf(values, 9), update ? "usercln_id = ?" : null); //$NON-NLS-1$
    }
}
