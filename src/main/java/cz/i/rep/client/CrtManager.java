/*
 * Keeps the box's certificates in the local table rp_tClientCertif and re-wraps PKCS#12 keys under
 * client secrets. A user key read from a file is stored again under the user's decrypted password
 * inside the UsrCln. A box key is stored under the logged user's decrypted passphrase inside a
 * ClientCertif. Each re-wrapped store holds a single entry, under the alias "key". Reading a store
 * back picks either the first key entry or the one whose certificate serial matches. The caller
 * must give the same secret that was used when the store was written.
 */
package cz.i.rep.client;

import cz.i.rep.client.dbs.DBConnection;
import cz.i.rep.client.dbs.DBException;
import cz.i.rep.client.dbs.DBReader;
import cz.i.rep.client.dbs.DBStatement;
import cz.i.rep.client.dbs.DBStatementFactory;
import cz.i.rep.common.UsrCln;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.sql.Types;
import java.util.Collections;
import java.util.Iterator;

/**
 * The certificates of the user and of the box.
 */
public class CrtManager {

    private static CrtManager instance;

    public static synchronized CrtManager getInstance() {
        if (instance == null) instance = new CrtManager();
        return instance;
    }

    /**
     * Stores the certificate; the newest of a type is the one used.
     */
    public void addClientCertif(ClientCertif certif) throws DBException {
        // The id returned by execute is kept as the row's key. getClientCertif reads only the
        // highest id of a type, so older rows of that type stay in the table but are no longer
        // used.
        certif.id = Integer.valueOf(DBStatementFactory.execute(DBStatement.INSERT, "rp_tClientCertif", new String[] { "type", "keyStore" }, new Object[] { certif.type, certif.keyStore }, null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * @return the newest stored certificate of the type, or null
     */
    public ClientCertif getClientCertif(String type) throws DBException {
        DBConnection conn = new DBConnection();
        DBStatement sm = DBStatementFactory.makeInstance();
        try {
            conn.grantConnection();
            sm.setType(DBStatement.SELECT);
            sm.addTable("rp_tClientCertif"); //$NON-NLS-1$
            sm.addColumn("id"); //$NON-NLS-1$
            sm.addColumn("keyStore"); //$NON-NLS-1$
            // The ordering rides inside the where text. Only the first row is read, so the row
            // with the highest id is the one returned.
            sm.setWhere("type = ? ORDER BY id DESC"); //$NON-NLS-1$
            sm.addPreparedValue(type, Types.CHAR);
            sm.executeQuery(conn);
            DBReader reader = sm.getReader();
            // When no row of the type exists the result is null. ParcelPackager.decrypt then
            // throws, and REPClient.initSSLLayer goes on without a client key.
            if (!reader.nextRow()) return null;
            ClientCertif certif = new ClientCertif();
            certif.id = Integer.valueOf(reader.getInt(0));
            certif.type = type;
            certif.keyStore = reader.getBLOBBytes(1);
            return certif;
        }
        finally {
            // Closed in finally, so the connection is released even when the query throws.
            sm.close();
            conn.releaseConnection();
        }
    }

    /**
     * Imports the key of the PKCS#12 file into the user's certificates, under the user's
     * password, and makes it the user's default certificate.
     */
    public static void importCertificatesFromPCKS12ToStore(UsrCln user, String path, String passphrase) throws Exception {
        KeyStore.PrivateKeyEntry entry = readPKCS12File(path, passphrase);
        // Replaces the user's whole certificate store with this single key, so a user key imported
        // earlier is no longer in it.
        user.certificates = toPKCS12(entry, user.decryptedPassword);
        // The serial is kept as a decimal string. ParcelPackager.sign parses it back with new
        // BigInteger to pick this entry again.
        user.defaultCertifID = ((X509Certificate) entry.getCertificate()).getSerialNumber().toString();
    }

    /**
     * Imports the key of the PKCS#12 file into the box certificate, under the logged user's box
     * passphrase.
     */
    public static void importCertificatesFromPCKS12ToStore(ClientCertif certif, String path, String passphrase) throws Exception {
        KeyStore.PrivateKeyEntry entry = readPKCS12File(path, passphrase);
        // Needs a logged user whose passphrase is already decrypted. The same passphrase opens the
        // store again in ParcelPackager.decrypt and REPClient.initSSLLayer.
        certif.keyStore = toPKCS12(entry, AccessManager.getInstance().getLoggedUser().decryptedPassphrase);
    }

    public static KeyStore loadPKCS12(byte[] data, String password) throws Exception {
        return loadPKCS12(new ByteArrayInputStream(data), password);
    }

    /**
     * @param serial the serial number of the wanted certificate, null for the first key
     * @return the key entry of the PKCS#12 data
     */
    public static KeyStore.PrivateKeyEntry getKeyEntry(byte[] data, String password, BigInteger serial) throws Exception {
        // One password serves both for the store and for its key entry, as in the stores written
        // by toPKCS12.
        return getKeyEntry(loadPKCS12(data, password), password, serial);
    }

    private static KeyStore.PrivateKeyEntry readPKCS12File(String path, String passphrase) throws Exception {
        InputStream in = new FileInputStream(path);
        try {
            // A null serial takes the first key entry, which is how a file of unknown content is
            // read.
            return getKeyEntry(loadPKCS12(in, passphrase), passphrase, null);
        }
        finally {
            in.close();
        }
    }

    private static KeyStore loadPKCS12(InputStream in, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12"); //$NON-NLS-1$
        keyStore.load(in, password.toCharArray());
        return keyStore;
    }

    private static KeyStore.PrivateKeyEntry getKeyEntry(KeyStore keyStore, String password, BigInteger serial) throws Exception {
        // Aliases are walked in the store's own order. Entries that hold only a certificate are
        // skipped.
        for (Iterator i = Collections.list(keyStore.aliases()).iterator(); i.hasNext();) {
            String alias = (String) i.next();
            if (!keyStore.isKeyEntry(alias)) continue;
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, new KeyStore.PasswordProtection(password.toCharArray()));
            if (serial == null || serial.equals(((X509Certificate) entry.getCertificate()).getSerialNumber())) return entry;
        }
        // Reached when the store has no key entry, or none whose certificate has the wanted
        // serial.
        throw new UnrecoverableKeyException("No matching private key in PKCS#12"); //$NON-NLS-1$
    }

    private static byte[] toPKCS12(KeyStore.PrivateKeyEntry entry, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12"); //$NON-NLS-1$
        // Loading from null makes a new, empty store in memory.
        keyStore.load(null, null);
        // The certificate chain is stored with the key, so getCertificate on the entry later gives
        // the X.509 certificate that sign and decrypt need.
        keyStore.setKeyEntry("key", entry.getPrivateKey(), password.toCharArray(), entry.getCertificateChain()); //$NON-NLS-1$
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        keyStore.store(out, password.toCharArray());
        return out.toByteArray();
    }
}
