/*
 * Process-wide client context. It fixes a folder layout relative to the working directory and
 * caches properties in the static repPropsDB, persisted to the table rp_tProperties. The center
 * URLs are derived from those properties. It also sets JVM-wide network state: the default HTTPS
 * socket factory, the proxy system properties, a proxy selector and an authenticator.
 * getDBProperty returns null until the cache is loaded or set, so properties must be present
 * before the URL and proxy methods are useful. initSSLLayer needs a logged user once an "A"
 * certificate is stored. Calling the network setup again replaces the earlier global settings.
 */
package cz.i.rep.client;

import cz.i.rep.api.REPEngine;
import cz.i.rep.client.dbs.DBConnection;
import cz.i.rep.client.dbs.DBException;
import cz.i.rep.client.dbs.DBReader;
import cz.i.rep.client.dbs.DBStatement;
import cz.i.rep.client.dbs.DBStatementFactory;
import cz.i.rep.common.UsrCln;

import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The monolithic client: its local store lies in the folder <code>db</code> of the working
 * directory, its temporary files in <code>temp</code>.
 */
public class REPClient {

    /** Properties of the client kept in the local store. */
    public static Properties repPropsDB;

    /** JDBC URL of the local store; its schema is run when the store is opened. */
    public String connUrlStr = "jdbc:h2:./db/rep;INIT=RUNSCRIPT FROM 'classpath:cz/i/rep/client/dbs/rep.sql'"; //$NON-NLS-1$

    private static REPClient instance;

    public static synchronized REPClient getInstance() {
        if (instance == null) instance = new REPClient();
        return instance;
    }

    public File getDBFolder() {
        // Relative to the working directory, like the ./db path in connUrlStr, so each working
        // folder has its own store.
        return new File("db"); //$NON-NLS-1$
    }

    public File getTempFolder() {
        return new File("temp"); //$NON-NLS-1$
    }

    /**
     * Makes the folders and opens the local store.
     */
    public void initDatabase() throws DBException {
        getDBFolder().mkdirs();
        getTempFolder().mkdirs();
        // Opening a connection lets H2 create the store and run the schema script named by INIT.
        new DBConnection().grantConnection();
    }

    /**
     * Adds the stored properties to {@link #repPropsDB}; a value already there is kept.
     */
    public void loadDBProperties() throws DBException {
        // The cache is created on first use. Rows are merged in without overwriting values already
        // held, so a setDBProperty made before loading wins.
        if (repPropsDB == null) repPropsDB = new Properties();
        DBConnection conn = new DBConnection();
        DBStatement sm = DBStatementFactory.makeInstance();
        try {
            conn.grantConnection();
            sm.setType(DBStatement.SELECT);
            sm.addTable("rp_tProperties"); //$NON-NLS-1$
            sm.addColumn("code"); //$NON-NLS-1$
            sm.addColumn("textValue"); //$NON-NLS-1$
            sm.executeQuery(conn);
            DBReader reader = sm.getReader();
            while (reader.nextRow()) {
                String code = reader.getString(0);
                String value = reader.getString(1);
                // Rows with a null value are skipped. For a repeated code, the first row read is
                // kept.
                if (value != null && !repPropsDB.containsKey(code)) repPropsDB.setProperty(code, value);
            }
        }
        finally {
            sm.close();
            conn.releaseConnection();
        }
    }

    /**
     * Writes all properties into the local store.
     */
    public void saveDBProperties() throws DBException {
        // The table is cleared and then rewritten from the cache, so a property removed with
        // setDBProperty also disappears from the store.
        DBStatementFactory.execute(DBStatement.DELETE, "rp_tProperties", new String[0], new Object[0], null); //$NON-NLS-1$
        for (Iterator i = repPropsDB.stringPropertyNames().iterator(); i.hasNext();) {
            String code = (String) i.next();
            DBStatementFactory.execute(DBStatement.INSERT, "rp_tProperties", new String[] { "code", "textValue" }, new Object[] { code, repPropsDB.getProperty(code) }, null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
    }

    public String getDBProperty(String code) {
        // Null both for an unset code and when the cache was never created.
        return repPropsDB == null ? null : repPropsDB.getProperty(code);
    }

    public void setDBProperty(String code, String textValue) {
        if (repPropsDB == null) repPropsDB = new Properties();
        // A null value removes the code, so the next saveDBProperties drops its row.
        if (textValue == null) repPropsDB.remove(code);
        else repPropsDB.setProperty(code, textValue);
    }

    public void emptyTempFolder() {
        File[] files = getTempFolder().listFiles();
        // Only entries directly in the folder are deleted; delete leaves any non-empty subfolder
        // in place without an error.
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }

    public String getREPAddress() {
        return getDBProperty(REPEngine.REP_ADDRESS);
    }

    public String getSMTPServerAddress() {
        return getDBProperty(REPEngine.REP_SMTP_SERVER_ADDRESS);
    }

    public String getCenterUrl() {
        return "https://" + getDBProperty(REPEngine.REP_CENTER_ADDRESS) + ":" + getDBProperty(REPEngine.REP_CENTER_PORT); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public String getSendMailUrl() {
        return getCenterUrl() + "/sendmail"; //$NON-NLS-1$
    }

    public String getFetchMailUrl() {
        return getCenterUrl() + "/fetchmail"; //$NON-NLS-1$
    }

    public String getSoapUrl() {
        return getCenterUrl() + "/soap"; //$NON-NLS-1$
    }

    public String createParcelUniqueRepId() {
        // A random UUID string of 36 characters with hyphens, for example
        // "123e4567-e89b-12d3-a456-426614174000".
        return UUID.randomUUID().toString();
    }

    /**
     * Sets the default socket factory of HTTPS connections: the box's authentication
     * certificate ("A") as the client key, when one is stored, and the JVM's default trust.
     */
    public void initSSLLayer() throws Exception {
        KeyManager[] keyManagers = null;
        ClientCertif auth = CrtManager.getInstance().getClientCertif("A"); //$NON-NLS-1$
        if (auth != null) {
            UsrCln user = AccessManager.getInstance().getLoggedUser();
            // The same passphrase opens the store and recovers the key, matching how CrtManager
            // wrote the box certificate.
            char[] passphrase = user.decryptedPassphrase.toCharArray();
            KeyStore keyStore = CrtManager.loadPKCS12(auth.keyStore, user.decryptedPassphrase);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore, passphrase);
            keyManagers = factory.getKeyManagers();
        }
        SSLContext context = SSLContext.getInstance("TLS"); //$NON-NLS-1$
        // Null trust managers and a null random source select the JVM defaults. Without an "A"
        // certificate, no client key is offered at all.
        context.init(keyManagers, null, null);
        // Affects HttpsURLConnection instances created after this call.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /**
     * Sets the JVM's proxy properties, a proxy selector that follows them and the proxy
     * credentials, from the DB properties.
     */
    public void initProxyServer() {
        // Plain HTTP reads the REP_*_HTTP properties; HTTPS reads the properties without that
        // suffix.
        setProxy("http", REPEngine.REP_USE_PROXY_HTTP, REPEngine.REP_PROXY_ADDRESS_HTTP, REPEngine.REP_PROXY_PORT_HTTP); //$NON-NLS-1$
        setProxy("https", REPEngine.REP_USE_PROXY, REPEngine.REP_PROXY_ADDRESS, REPEngine.REP_PROXY_PORT); //$NON-NLS-1$
        String exceptions = getDBProperty(REPEngine.REP_PROXY_EXCEPTION_LIST);
        if (exceptions == null || exceptions.trim().length() == 0) System.clearProperty("http.nonProxyHosts"); //$NON-NLS-1$
        else System.setProperty("http.nonProxyHosts", exceptions.trim().replaceAll("[\\s,;]+", "|")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // The JVM's own selector never proxies loopback hosts once an exception list is set; this
        // one proxies every host that the list doesn't name.
        ProxySelector.setDefault(new ProxySelector() {
            public List select(URI uri) {
                // Reads the per-scheme property, for example https.proxyHost. A scheme with no
                // such property is never proxied.
                String host = System.getProperty(uri.getScheme() + ".proxyHost"); //$NON-NLS-1$
                String exceptions = System.getProperty("http.nonProxyHosts"); //$NON-NLS-1$
                // The list becomes a case-insensitive pattern with literal dots and "*" as any
                // text: "localhost|*.rep.cz" turns into "localhost|.*\.rep\.cz" and matches
                // "box.rep.cz". The whole host name must match. When no port is set, port 80 is
                // used.
                if (host == null || exceptions != null && uri.getHost().matches("(?i)" + exceptions.replace(".", "\\.").replace("*", ".*"))) return Collections.singletonList(Proxy.NO_PROXY); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, Integer.parseInt(System.getProperty(uri.getScheme() + ".proxyPort", "80"))))); //$NON-NLS-1$ //$NON-NLS-2$
            }

            // Failed proxy connections are not recorded, since there is no other route to choose.
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        Authenticator.setDefault(new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                // Answers only proxy challenges; server challenges get no credentials from here.
                if (getRequestorType() != RequestorType.PROXY) return null;
                boolean https = "https".equalsIgnoreCase(getRequestingURL().getProtocol()); //$NON-NLS-1$
                // Credentials are read from the cache when the challenge comes, so later changes
                // to the properties take effect without another setup. With no user set, no
                // credentials are given; with no password set, an empty one is used.
                String user = getDBProperty(https ? REPEngine.REP_PROXY_SSL_USER : REPEngine.REP_PROXY_USER_HTPP);
                String password = getDBProperty(https ? REPEngine.REP_PROXY_SSL_PASSWP : REPEngine.REP_PROXY_PASSW_HTTP);
                return user == null ? null : new PasswordAuthentication(user, password == null ? new char[0] : password.toCharArray());
            }
        });
    }

    private void setProxy(String protocol, String useCode, String addressCode, String portCode) {
        // The proxy is enabled only when the flag is "true" in any letter case and an address is
        // set. Otherwise both properties are cleared, turning off a proxy set by an earlier call.
        if ("true".equalsIgnoreCase(getDBProperty(useCode)) && getDBProperty(addressCode) != null) { //$NON-NLS-1$
            System.setProperty(protocol + ".proxyHost", getDBProperty(addressCode)); //$NON-NLS-1$
            if (getDBProperty(portCode) != null) System.setProperty(protocol + ".proxyPort", getDBProperty(portCode)); //$NON-NLS-1$
        }
        else {
            System.clearProperty(protocol + ".proxyHost"); //$NON-NLS-1$
            System.clearProperty(protocol + ".proxyPort"); //$NON-NLS-1$
        }
    }
}
