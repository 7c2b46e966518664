/*
 * Checks the local store's life cycle and user handling. initClient must create the store, clear
 * temp and take handed properties, and closeClient must close the connection. The tests also cover
 * creating the single user, login with its password check and passphrase decryption, and stored
 * versus handed properties. The last checks are PKCS#12 imports and the text
 * RKAException.formatException makes of chained exceptions.
 */
package cz.i.rep.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cz.i.rep.client.AccessManager;
import cz.i.rep.client.CrtManager;
import cz.i.rep.client.dbs.DBConnection;
import cz.i.rep.common.UsrCln;
import cz.i.rep.common.UsrDirCln;

import java.io.File;
import java.io.FileInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.Test;

public class LocalStoreTest extends RepTestSupport {

    @Test
    public void initClientMakesStoreEmptiesTempAndTakesProperties() throws Exception {
        // The store is closed and its db folder removed so initClient must create it anew; a file
        // left in temp must be gone afterwards.
        newStore();
        REPEngine.closeClient();
        delete(new File("db"));
        new File("temp/left.tmp").createNewFile();
        Properties props = new Properties();
        props.setProperty(REPEngine.REP_ADDRESS, "handed@rep.cz");
        REPEngine.initClient(props);
        assertTrue(new File("db/rep.mv.db").exists());
        assertFalse(new File("temp/left.tmp").exists());
        assertEquals("handed@rep.cz", REPEngine.getProperty(REPEngine.REP_ADDRESS));
    }

    @Test
    public void closeClientClosesStoreThatInitClientReopens() throws Exception {
        newStore();
        // The connection is fetched before closing so the test can show that closeClient closes
        // the very JDBC connection in use.
        Connection connection = new DBConnection().getConnection();
        REPEngine.closeClient();
        assertTrue(connection.isClosed());
        // After reopening, the store is usable again: a user can be created and then listed.
        REPEngine.initClient();
        REPEngine.createUser("user", "pass", "Test User");
        assertEquals(1, UsrDirCln.getInstance().listUsers().size());
    }

    @Test
    public void createUserOnlyOnce() throws Exception {
        newStore();
        REPEngine.createUser("user", "pass", "Test User");
        // A second createUser fails with 20 and leaves only the one user.
        assertEquals(20, code(() -> REPEngine.createUser("other", "pass", "Other")));
        assertEquals(1, UsrDirCln.getInstance().listUsers().size());
    }

    @Test
    public void loginChecksPasswordAndDecryptsPassphrase() throws Exception {
        newStore();
        REPEngine.createUser("user", "pass", "Test User");
        // A wrong password and an unknown user give the same code 1, and neither leaves a logged
        // user.
        assertEquals(1, code(() -> REPEngine.login("user", "wrong")));
        assertEquals(1, code(() -> REPEngine.login("nobody", "pass")));
        assertNull(AccessManager.getInstance().getLoggedUser());
        REPEngine.login("user", "pass");
        UsrCln user = AccessManager.getInstance().getLoggedUser();
        assertEquals("Test User", user.fullName);
        // Login keeps the decrypted passphrase on the user, and the encrypted text does not
        // contain it in plain form.
        assertEquals(AccessManager.getDecryptedPassPhrase("pass", user.encryptedPassphrase), user.decryptedPassphrase);
        assertFalse(user.encryptedPassphrase.contains(user.decryptedPassphrase));
    }

    @Test
    public void storedPropertiesComeBackAfterNewInit() throws Exception {
        newStore();
        REPEngine.setProperty(REPEngine.REP_SMTP_SERVER_ADDRESS, "smtp.stored");
        REPEngine.setProperty(REPEngine.REP_CENTER_PORT, "4443");
        REPEngine.storeProperties();
        REPEngine.closeClient();
        Properties handed = new Properties();
        // A handed property wins over the stored one (5553 over 4443), while a stored property
        // that is not handed keeps its stored value.
        handed.setProperty(REPEngine.REP_CENTER_PORT, "5553");
        REPEngine.initClient(handed);
        assertEquals("smtp.stored", REPEngine.getProperty(REPEngine.REP_SMTP_SERVER_ADDRESS));
        assertEquals("5553", REPEngine.getProperty(REPEngine.REP_CENTER_PORT));
    }

    @Test
    public void pkcs12ImportsAreStored() throws Exception {
        newStore();
        REPEngine.createUser("user", "pass", "Test User");
        REPEngine.login("user", "pass");
        // A wrong PKCS#12 password fails both the user and the auth import with code 23.
        assertEquals(23, code(() -> REPEngine.addPKCS12User(KEY, "wrong")));
        assertEquals(23, code(() -> REPEngine.addPKCS12Auth(KEY, "wrong")));
        REPEngine.addPKCS12User(KEY, KEY_PASS);
        REPEngine.addPKCS12Auth(KEY, KEY_PASS);
        REPEngine.addPKCS12Encrypt(KEY, KEY_PASS);
        // Logging in again reloads the user so the imported data can be checked.
        REPEngine.login("user", "pass");
        UsrCln user = AccessManager.getInstance().getLoggedUser();
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream(new File(DATA, "key.der")));
        // The default certificate is the key's serial number as a decimal string, and the user's
        // keys open with the login password.
        assertEquals(cert.getSerialNumber().toString(), user.defaultCertifID);
        assertNotNull(CrtManager.getKeyEntry(user.certificates, "pass", cert.getSerialNumber()));
        // The A and E client certificates are kept under the box passphrase, not under the login
        // password.
        assertNotNull(CrtManager.getKeyEntry(CrtManager.getInstance().getClientCertif("A").keyStore, user.decryptedPassphrase, null));
        assertNotNull(CrtManager.getKeyEntry(CrtManager.getInstance().getClientCertif("E").keyStore, user.decryptedPassphrase, null));
    }

    @Test
    public void formatExceptionFollowsCausesAndNextExceptions() {
        SQLException sql = new SQLException("first", "S1000", 7);
        sql.setNextException(new SQLException("second", "S2000", 8));
        // The asserts expect the exception's class and message followed by the cause's message,
        // then stack frames indented after the separator. Each SQLException in the chain must
        // appear with its code and state, ended by '|', and no frames from org.junit may appear.
        String text = RKAException.formatException(new RKAException(22, sql), "\n");
        assertTrue(text.startsWith("cz.i.rep.api.RKAException: Cannot read/write to persistent store.: first(\n  cz.i.rep.api.LocalStoreTest."));
        assertTrue(text.contains("java.sql.SQLException: first(\n  [Code: 7, State: S1000 - first]|"));
        assertTrue(text.contains("[Code: 8, State: S2000 - second]|"));
        assertFalse(text.contains("org.junit"));
    }
}
