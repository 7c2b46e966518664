/*
 * Static entry point for a mail-style parcel client: it prepares the local store, logs a user in,
 * looks up and caches recipient addresses, lists, downloads, sends and forwards parcels, and
 * imports PKCS12 certificates. Most methods delegate to the REPClient and AccessManager
 * singletons, SOAPDataProvider for server queries, ParcelPackager for building and unpacking
 * parcel files, UploadFile for HTTP posts, and folder and mailbox classes for local storage. login
 * stores the logged user in AccessManager, where sendEmail and addPKCS12User read it back, and it
 * sets up the SSL layer and proxy that network calls use. Failures leave most public methods
 * wrapped in RKAException with an error code and message parameters.
 */
package cz.i.rep.api;

import cz.i.rep.client.AccessManager;
import cz.i.rep.client.ClientCertif;
import cz.i.rep.client.CrtManager;
import cz.i.rep.client.FileUtils;
import cz.i.rep.client.ParcelPackager;
import cz.i.rep.client.REPClient;
import cz.i.rep.client.dbs.DBConnection;
import cz.i.rep.client.dbs.DBException;
import cz.i.rep.client.dbs.DBReader;
import cz.i.rep.client.dbs.DBStatement;
import cz.i.rep.client.dbs.DBStatementFactory;
import cz.i.rep.client.gui.ProgressDoneIF;
import cz.i.rep.client.http.UploadFile;
import cz.i.rep.client.soap.SOAPDataProvider;
import cz.i.rep.common.FolderCln;
import cz.i.rep.common.JobCln;
import cz.i.rep.common.MailBoxCln;
import cz.i.rep.common.ParcelCln;
import cz.i.rep.common.ParcelData;
import cz.i.rep.common.RepAddress;
import cz.i.rep.common.RepAddressCln;
import cz.i.rep.common.RepDir;
import cz.i.rep.common.UsrCln;
import cz.i.rep.common.UsrDirCln;
import cz.i.rep.cryptoII.Parcel;
import cz.i.rep.cryptoII.REPProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Transport;

import org.apache.log4j.Logger;

/**
 * 
 * 
 * Standard order of the function call of the REPEngine:
 * 
 * <ul>
 * <li>{@link #initClient()}</li>
 * <li>{@link #login(String, String)}</li>
 * <li>{@link #getListAddress(String, String, String)}</li> 
 * <li>{@link #downloadAddress(String)}</li> 
 * <li>{@link #isValidAddress(String)}</li> 
 * <li>{@link #addPKCS12Auth(File, String)}</li> 
 * <li>...</li>
 * </ul>
 * 
 * @see AccessManager 
 *
 */
public class REPEngine {

    /**
     * One logger shared by every static method, used for the info lines written after a parcel is
     * sent, received or forwarded.
     */
    static Logger log = Logger.getLogger(REPEngine.class);

    /**
     * Property keys, looked up by string through getProperty and setProperty.
     */
    public static final String REP_ADDRESS = "REP_ADDRESS"; //$NON-NLS-1$
    /**
     * Address of the application center
     */
    public static final String REP_CENTER_ADDRESS = "CENTER_ADDRESS"; //$NON-NLS-1$
    /**
     * Port of the application center
     */
    public static final String REP_CENTER_PORT = "CENTER_PORT"; //$NON-NLS-1$
    /**
     * IP adress of the REP server with SMTP daemon
     */
    public static final String REP_SMTP_SERVER_ADDRESS = "SMTP_SERVER_ADDRESS"; //$NON-NLS-1$
    /**
     * HTTP proxy keys, kept separate from the USE_PROXY group below; the user key constant is
     * spelled HTPP while its value is written as shown.
     */
    public static final String REP_USE_PROXY_HTTP = "USE_PROXY_HTTP"; //$NON-NLS-1$
    public static final String REP_PROXY_ADDRESS_HTTP = "PROXY_ADDRESS_HTTP"; //$NON-NLS-1$
    public static final String REP_PROXY_PORT_HTTP = "PROXY_PORT_HTTP"; //$NON-NLS-1$
    public static final String REP_PROXY_USER_HTPP = "PROXY_SSL_USER_HTPP"; //$NON-NLS-1$
    public static final String REP_PROXY_PASSW_HTTP = "PROXY_SSL_PASSW_HTTP"; //$NON-NLS-1$
    public static final String REP_USE_PROXY = "USE_PROXY"; //$NON-NLS-1$
    public static final String REP_PROXY_ADDRESS = "PROXY_ADDRESS"; //$NON-NLS-1$
    public static final String REP_PROXY_PORT = "PROXY_PORT"; //$NON-NLS-1$
    public static final String REP_PROXY_SSL_USER = "PROXY_SSL_USER"; //$NON-NLS-1$
    public static final String REP_PROXY_SSL_PASSWP = "PROXY_SSL_PASSW"; //$NON-NLS-1$
    public static final String REP_PROXY_EXCEPTION_LIST = "PROXY_EXCEPTION_LIST"; //$NON-NLS-1$

    /**
     * Init the client
     * <ul>
     * <li>Init local store</li>
     * <li>Load application properties</li>
     * <li>Empty the temp directory from previous run</li>
     * </ul>
     * 
     * @throws RKAException
     */
    public static void initClient() throws RKAException {
        // Order matters: the database must be open before properties can be loaded from it, and
        // the temp folder is cleared last.
        try {
            REPClient.getInstance().initDatabase();
            REPClient.getInstance().loadDBProperties();
            REPClient.getInstance().emptyTempFolder();
        }
        catch (Exception e) {
            // Any failure of the three steps is reported as ERR_AUTH_FAILED, with the placeholder
            // "<local store>" in the user slot of the message parameters.
            throw new RKAException(RKAException.ERR_AUTH_FAILED, new Object[] { e.getMessage(), "<local store>" }, e); //$NON-NLS-1$
        }
    }

    /**
     * Closes all open resources
     * @throws RKAException 
     *  
     */
    public static void closeClient() throws RKAException {
        // Closes the shared connection through a static call; no REPClient instance is touched.
        DBConnection.close();
    }

    /**
     * Init client and set properties
     * 
     * @param properties
     * 
     * @throws RKAException
     * 
     * @see #initClient()
     */
    public static void initClient(Properties properties) throws RKAException {
        try {
            REPClient.getInstance();
            // The supplied properties are placed on the static field before the init sequence
            // below runs.
            REPClient.repPropsDB = properties;
            initClient();
        }
        catch (Exception e) {
            // An RKAException thrown by initClient() is caught here too and wrapped a second time
            // under the same code.
            throw new RKAException(RKAException.ERR_AUTH_FAILED, new Object[] { e.getMessage(), "<local store>" }, e); //$NON-NLS-1$
        }
    }

    /**
     * Log user to the system. After login the security provider is registered and the SSL
     * layer and proxy server are initialised.
     * 
     * @param user
     *            username
     * @param pass
     *            password
     * @throws RKAException
     */
    public static void login(String user, String pass) throws RKAException {
        // loginInt returns null when no valid row matches the name and password hash; a DB or
        // passphrase error surfaces as its own RKAException instead.
        UsrCln aUsrCln = loginInt(user, pass);
        if (aUsrCln == null) throw new RKAException(RKAException.ERR_AUTH_FAILED, new Object[] { "wrong username/password", user }); //$NON-NLS-1$

        try {
            // SSL and proxy setup happens only after a successful login. If it fails, the user set
            // in AccessManager by loginInt stays set, while the caller sees ERR_SSL_INIT.
            initSSL();
        }
        catch (Exception e) {
            throw new RKAException(RKAException.ERR_SSL_INIT, e);
        }
    }

    /**
     * Creates the first privileged user in empty database.
     * 
     * @param user
     * @param pass
     * @param fullName
     *            name of the created user
     * @throws RKAException
     *             if any user already exists
     */
    public static void createUser(String user, String pass, String fullName) throws RKAException {
        // Check if there is any user already registered in the system
        UsrDirCln aUsrDirCln = UsrDirCln.getInstance();
        try {
            // The RKAException thrown on the next line is not a DBException, so it passes straight
            // out of this method rather than being caught below.
            ArrayList allUsers = aUsrDirCln.listUsers();
            if (allUsers != null && !allUsers.isEmpty()) throw new RKAException(RKAException.ERR_USER_ALREADY_CREATED);
        }
        catch (DBException e) {
            // A failure to read the user list is also reported as ERR_USER_ALREADY_CREATED, so
            // callers cannot tell it apart from an existing user.
            throw new RKAException(RKAException.ERR_USER_ALREADY_CREATED, e);
        }

        UsrCln firstUser = null;
        try {
            // The user is created and then added in two steps; an exception in either one becomes
            // ERR_USER_CREATED.
            firstUser = aUsrDirCln.createFirstPrivilegedUser(fullName, user, pass);
            aUsrDirCln.addUser(firstUser);
        }
        catch (Exception e) {
            throw new RKAException(RKAException.ERR_USER_CREATED, e);
        }
    }

    /**
     * Returns all address by name, company, company ICO
     * 
     * @param nameFilter
     * @param companyFilter
     * @param companyIcoFilter
     * @return RepAddress
     * @throws RKAException
     */
    public static RepAddress[] getListAddress(String nameFilter, String companyFilter, String companyIcoFilter) throws RKAException {
        RepAddress[] result = null;
        try {
            // All three filters go to the server in one SOAP query; the local address directory is
            // not touched.
            List list = SOAPDataProvider.getRepAddressList(nameFilter, companyFilter, companyIcoFilter);
            result = new RepAddress[list.size()];
            int index = 0;
            // Copies the untyped list into an array of the same size, keeping server order; an
            // empty list gives an empty array.
            for (Iterator i = list.iterator(); i.hasNext();) {
                RepAddress address = (RepAddress) i.next();
                result[index++] = address;
            }
            return result;
        }
        catch (Exception e) {
            // RKAExceptions from the provider keep their own code, while any other exception
            // becomes ERR_BOX_ERROR with "search" as its parameter.
            if (e instanceof RKAException) {
                throw (RKAException) e;
            }
            else {
                throw new RKAException(RKAException.ERR_BOX_ERROR, new Object[] { "search" }, e); //$NON-NLS-1$
            }

        }

    }

    /**
     * Downloads the address exactly matching <code>REPAddress</code> and stores it in the
     * local address directory, updating an already stored one
     * 
     * @param REPAddress
     * @return RepAddress
     * @throws RKAException
     * @see #getListAddress(String, String, String)
     */
    public static RepAddressCln downloadAddress(String REPAddress) throws RKAException {
        RepAddressCln result = null;
        try {
            // The name is passed as a search filter, which may return several partial matches, so
            // the loop keeps only an exact match on repName.
            List list = SOAPDataProvider.getRepAddressList(REPAddress, null, null);
            RepAddress address = null;
            boolean found = false;
            for (Iterator i = list.iterator(); i.hasNext();) {
                address = (RepAddress) i.next();
                // Pokud je zadana zcela jednoznacna adresa, pak vyhledat a vratit jen tu
                if (address.getRepName().equals(REPAddress)) {
                    found = true;
                    break;
                }

            }
            // When the loop ends without a match, address holds the last list item, so the found
            // flag, not address, decides whether to continue.
            if (!found) {
                throw new RKAException(RKAException.ERR_BOX_NOTFOUND, new Object[] { REPAddress });
            }
            // A second SOAP call fetches the full record by id; the list entry alone is not
            // stored.
            result = new RepAddressCln(SOAPDataProvider.getRepAddress(address.getId()));
            // Overime, jestli uz nemame REPAddress download

            RepAddressCln oldAddress = RepDir.getRepAddressCln(REPAddress);
            if (oldAddress == null) {
                RepDir aRepDir = RepDir.getInstance();
                aRepDir.addAddress(result);
            }
            else {
                // pokud existuje, provedu aktualizaci REPAdresy
                result.setId(oldAddress.getId());
                result.idRepDir = oldAddress.idRepDir;
                result.setComment(oldAddress.getComment());
                result.setDisplayedName(oldAddress.getDisplayedName());
                RepDir aRepDir = RepDir.getInstance();
                aRepDir.updateAddress(result);
            }
            return result;
        }
        catch (Exception e) {
            if (e instanceof RKAException) {
                throw (RKAException) e;
            }
            else {
                throw new RKAException(RKAException.ERR_BOX_ERROR, new Object[] { REPAddress }, e);
            }

        }

    }

    /**
     * Tests if REP address exists in the store and has a valid certificate
     * 
     * @param REPAddress
     * @return boolean
     * @throws RKAException
     */
    public static boolean isValidAddress(String REPAddress) throws RKAException {
        // Reads only the local directory: an address never stored through downloadAddress is
        // reported as invalid, and no server call is made.
        try {
            RepAddressCln address = RepDir.getRepAddressCln(REPAddress);
            if (address == null) return false;
            // True only when a certificate is present and not expired; a missing certificate or an
            // expired one both give false.
            if (address.hasCertificate() && !address.certificateExpired()) {
                return true;
            }
            else {
                return false;
            }
        }
        catch (Exception e) {
            if (e instanceof RKAException) {
                throw (RKAException) e;
            }
            else {
                throw new RKAException(RKAException.ERR_BOX_ERROR, new Object[] { REPAddress }, e);
            }
        }
    }

    /**
     * Returns the full list of the inbox parcels
     * 
     * @throws RKAException
     * 
     * @see #getParcelList(String)
     */
    public static List getParcelList() throws RKAException {
        // Passing null as the type asks for parcels of every type.
        return getParcelList(null);
    }

    /**
     * Returns the full list of the inbox parcels
     * 
     * @param rpType
     *            parcel type, for example "R" - regular parcels,
     *            <code>null</code> - all parcels
     * @throws RKAException
     * 
     * @see #getParcelList()
     */
    public static List getParcelList(String rpType) throws RKAException {
        // Page size for the server calls; each call requests an inclusive index range of this many
        // items.
        final int DIVISOR = 250;

        List result = new ArrayList();
        String repAddress = REPClient.getInstance().getREPAddress();

        try {
            // zjistit pocet PP
            int totalCount = SOAPDataProvider.getParcelDataListInboxTotalCount(repAddress, rpType);
            // The first page is always requested, even for a zero count. For a count of 600 the
            // loop asks for 0–249, 250–499 and 500–749, so the last range runs past the count.
            for (int i = 0; i <= totalCount; i += DIVISOR) {
                result.addAll(SOAPDataProvider.getParcelDataListInbox(repAddress, i, i + DIVISOR - 1, rpType));
            }

            return result;
        }
        catch (Exception e) {
            // Any failure, including a failed count query, discards the pages already collected
            // and throws ERR_GET_PARCEL_LIST with the cause's message.
            throw new RKAException(RKAException.ERR_GET_PARCEL_LIST, new Object[] { e.getMessage() }, e);
        }
    }

    /**
     * Returns the full list of the parcel in the inbox with filter for state
     * 
     * @param rpType
     *            parcel type, for example "R" - regular parcels,
     *            <code>null</code> - all parcels types
     * @param rpStatut
     *            filter for parcels
     * @throws RKAException
     * 
     * @return the full list of the ParcelData objects that match filtering criteria
     * 
     * @see #getParcelList(String)
     */
    public static List getParcelList(String rpType, String rpStatut) throws RKAException {
        // Same paging as the one-argument variant, with the status filter passed to both the count
        // query and each page query.
        final int DIVISOR = 250;

        List result = new ArrayList();
        String repAddress = REPClient.getInstance().getREPAddress();

        try {
            // zjistit pocet PP
            int totalCount = SOAPDataProvider.getParcelDataListInboxTotalCount(repAddress, rpType, rpStatut);
            // For a count of 250 the loop runs for i = 0 and i = 250, asking for 0–249 and then
            // 250–499.
            for (int i = 0; i <= totalCount; i += DIVISOR) {
                result.addAll(SOAPDataProvider.getParcelDataListInbox(repAddress, i, i + DIVISOR - 1, rpType, rpStatut));
            }

            return result;
        }
        catch (Exception e) {
            throw new RKAException(RKAException.ERR_GET_PARCEL_LIST, new Object[] { e.getMessage() }, e);
        }
    }

    /**
     * Returns all expired parcels from the inbox.
     * 
     * @return the list of the expired inbox parcels
     * @throws RKAException
     * @see #getParcelList()
     */
    public static List getParcelListInboxExpired() throws RKAException {
        String repAddress = REPClient.getInstance().getREPAddress();

        try {
            // Unlike the inbox listing, this asks for the whole range 0 to Integer.MAX_VALUE in a
            // single request instead of paging.
            return SOAPDataProvider.getParcelDataListInboxExpired(repAddress, 0, Integer.MAX_VALUE);
        }
        catch (Exception e) {
            throw new RKAException(RKAException.ERR_GET_PARCEL_LIST, new Object[] { e.getMessage() }, e);
        }
    }

    /**
     * Returns all sent parcels by type.
     * 
     * @param rpType
     *            parcel type
     * @return the list of the sent parcels
     * @throws RKAException
     * @see #getParcelList()
     */
    public static List getParcelListSent(String rpType) throws RKAException {
        String repAddress = REPClient.getInstance().getREPAddress();

        try {
            // Also requests the whole range in one call, filtered by type.
            return SOAPDataProvider.getParcelDataListSent(repAddress, 0, Integer.MAX_VALUE, rpType);
        }
        catch (Exception e) {
            throw new RKAException(RKAException.ERR_GET_PARCEL_LIST, new Object[] { e.getMessage() }, e);
        }
    }

    // GET PARCEL

    /**
     * Returns parcel from ParcelData parcel and stores it in the default inbox.
     * 
     * @param parcel
     * @return the parcel
     * @throws RKAException
     * @see #getParcelList()
     * @see #getParcelList(String)
     */
    public static ParcelCln getParcel(ParcelData parcel) throws RKAException {

        // zjisit inbox
        FolderCln folder = null;
        try {
            // The received parcel is stored in the mailbox's default inbox; a DB failure while
            // resolving it becomes ERR_DEFAULT_INBOX.
            folder = MailBoxCln.getDefaultFolderInbox();
        }
        catch (DBException e) {
            throw new RKAException(RKAException.ERR_DEFAULT_INBOX, e);
        }

        // Delivery receipts are enabled for this convenience path; callers who need to suppress
        // them use the three-argument overload.
        return getParcel(parcel, folder, true);

    }

    // SEND PARCEL

    /**
     * Sends parcel
     * 
     * @param subject
     * @param text
     * @param recipients
     * @param attachments
     * @return parcelCln
     * @throws RKAException
     * @see #sendParcel(FolderCln, String, String, List, Attachments)
     */
    public static ParcelCln sendParcel(String subject, String text, List recipients, Attachments attachments) throws RKAException {

        // zjistit odeslane
        FolderCln folder = null;
        try {
            // The sent copy goes to the default sent folder; failing to resolve it gives
            // ERR_DEFAULT_OUTBOX before any parcel is built.
            folder = MailBoxCln.getDefaultFolderSent();
        }
        catch (DBException e) {
            throw new RKAException(RKAException.ERR_DEFAULT_OUTBOX, e);
        }

        return sendParcel(folder, subject, text, recipients, attachments);
    }

    /**
     * Builds a regular parcel, sends it to the recipients and stores it in
     * <code>folderCln</code>
     * 
     * @param folderCln
     * @param subject
     * @param text
     * @param recipients
     * @param attachments
     * @return the sent parcel
     * @throws RKAException
     */
    public static ParcelCln sendParcel(FolderCln folderCln, String subject, String text, List recipients, Attachments attachments) throws RKAException {
        ParcelCln parcelCln = new ParcelCln();
        // "R" marks a regular parcel; getParcel and sendDeliveryParcel on the receiving side check
        // this type before sending a delivery receipt.
        parcelCln.envelope.repType = "R"; //$NON-NLS-1$
        parcelCln.envelope.subj = subject;
        parcelCln.mailMessage = text;
        StringBuffer params = new StringBuffer();

        // The resulting string is
        // "accessReceipt=true;deliveryReceipt=true;specialReceipt=false;expirationPeriod=15;". The
        // recipient's getParcel looks for the substring "deliveryReceipt=true" in it.
        params.append("accessReceipt=true;"); //$NON-NLS-1$
        params.append("deliveryReceipt=true;"); //$NON-NLS-1$
        params.append("specialReceipt=false;"); //$NON-NLS-1$
        params.append("expirationPeriod=15;"); //$NON-NLS-1$

        parcelCln.envelope.params = params.toString();
        // A fresh unique id from REPClient, set before packaging so it is part of the built
        // parcel.
        parcelCln.envelope.repID = REPClient.getInstance().createParcelUniqueRepId();

        parcelCln.envelope.rpFrom = REPClient.getInstance().getREPAddress();
        parcelCln.envelope.dispatchDate = new Timestamp(System.currentTimeMillis());

        String repAddress = ""; //$NON-NLS-1$
        ArrayList jobsClnList = new ArrayList();
        ArrayList repAddressClnList = new ArrayList();
        // Each recipient string must already be in the local address directory, for example
        // through downloadAddress; the first unknown one aborts the send with ERR_INVALID_ADDRESS
        // before any file is written.
        for (Iterator i = recipients.iterator(); i.hasNext();) {
            try {
                // Get address
                repAddress = (String) i.next();
                RepAddressCln addressCln = RepDir.getRepAddressCln(repAddress);

                if (addressCln == null) {
                    throw new RKAException(RKAException.ERR_INVALID_ADDRESS, new String[] { repAddress });
                }
                // One job per recipient, keyed by the local address id; the address objects are
                // kept in a parallel list in the same order for the packager.
                JobCln jobCln = new JobCln(addressCln.getId());
                jobsClnList.add(jobCln);
                repAddressClnList.add(addressCln);
            }
            catch (DBException e) {
                throw new RKAException(RKAException.ERR_INVALID_ADDRESS, new String[] { repAddress }, e);
            }
        }
        parcelCln.setJobClnArr(jobsClnList);

        File attachmentFile = null;
        File fileToSend = null;

        try {
            // Converts the collected addresses to the array form the packager expects; an empty
            // recipient list yields an empty array.
            RepAddressCln[] repAddressCln = new RepAddressCln[repAddressClnList.size()];
            for (int i = 0; i < repAddressClnList.size(); i++) {
                repAddressCln[i] = (RepAddressCln) repAddressClnList.get(i);
            }

            try {
                // The attachments are written to a single file built from the parcel; its length
                // becomes the envelope body size on the next line, before packaging.
                attachmentFile = attachments.buildFromParcel(parcelCln);
            }
            catch (IOException e) {
                throw new RKAException(RKAException.ERR_WRITE_ATTCH, new String[] { e.getMessage() }, e);
            }

            parcelCln.envelope.bodySize = attachmentFile.length();

            try {
                // The packager receives a no-op progress callback, so no progress is reported from
                // this path.
                fileToSend = ParcelPackager.getInstance().createParcel(parcelCln, attachmentFile, repAddressCln, null, new ProgressDoneIF() {
                    public void progressDone(String text, int progress) {
                        // NOP

                    }
                }, null);
            }
            catch (Exception e) {
                throw new RKAException(RKAException.ERR_SEND_PARCEL, new String[] { e.getMessage() }, e);
            }
            // Stores the packaged file in folderCln, locks the parcel and uploads it; see sendFile
            // for the order of these steps.
            sendFile(parcelCln, folderCln, fileToSend);
            log.info("Send parcel: " + parcelCln.envelope.repID + " (" + parcelCln.envelope.subj + ")" + " from: <" + parcelCln.envelope.rpFrom + ">" + " filesize: " + parcelCln.envelope.bodySize);
        }
        finally {
            // Both temporary files are removed whether the send succeeded or not. sendFile has
            // already copied the package into the DB area when not in enterprise mode, so deleting
            // it here does not lose the stored copy.
            FileUtils.deleteFile(fileToSend);
            FileUtils.deleteFile(attachmentFile);
        }

        return parcelCln;
    }

    /**
     * Sends all parcels that the REPClient has in the to send folder.
     * 
     * @see #sendParcel(FolderCln, String, String, List, Attachments)
     * @throws RKAException
     */
    public static void sendToSendFolder() throws RKAException {

        ArrayList arr = null;
        ParcelCln parcelCln = null;

        try {
            // Parcels already packaged and waiting in the to-send folder are uploaded one by one,
            // in list order.
            FolderCln toSendFolder = MailBoxCln.getDefaultFolderToSend();
            arr = toSendFolder.listParcels();

            for (int i = 0; i < arr.size(); i++) {
                parcelCln = (ParcelCln) arr.get(i);

                File responseDataFile = null;
                File fileToSend = null;
                try {
                    // The stored package is resolved relative to the DB folder using the file name
                    // recorded on the parcel.
                    fileToSend = new File(REPClient.getInstance().getDBFolder(), parcelCln.signedContentFile);
                    try {
                        // The parcel is locked before the upload; nothing in this loop unlocks it.
                        parcelCln.lock();
                    }
                    catch (DBException e) {
                        throw new RKAException(RKAException.ERR_SEND_PARCEL, new Object[] { "Can't store outgoing parcel in DB" }, e);
                    }
                    String postFileUrl = REPClient.getInstance().getSendMailUrl();
                    try {
                        responseDataFile = UploadFile.postFile(postFileUrl, fileToSend, null, new ProgressDoneIF() {
                            public void progressDone(String text, int progress) {
                                // NOP

                            }
                        }, true);
                    }
                    catch (Exception e) {
                        throw new RKAException(RKAException.ERR_SEND_PARCEL, new Object[] { "Can't send outgoing parcel" }, e);
                    }

                    // multipartStatus reads the server's response file; a non-null value is the
                    // error text and aborts the whole loop.
                    parcelCln.errorStatusText = Utils.multipartStatus(responseDataFile);
                    if (parcelCln.errorStatusText != null) { throw new RKAException(RKAException.ERR_DOWN_PARCEL, new Object[] { "Can't sent parcel: " + parcelCln.envelope.repID + "(" + parcelCln.envelope.subj + ")" + " [" + parcelCln.errorStatusText + "]" }); }

                    try {
                        ArrayList array = new ArrayList(1);
                        array.add(parcelCln);
                        // On success the parcel is moved into the default sent folder as a
                        // one-element list.
                        MailBoxCln.getDefaultFolderSent().moveTo(array);
                    }
                    catch (DBException e) {
                        throw new RKAException(RKAException.ERR_SEND_DELIVERY, new Object[] { "Can't save parcel into folder" }, e);
                    }
                }
                finally {
                    // Only the response file is deleted; the stored package stays in the DB folder
                    // because the parcel now lives in the sent folder.
                    FileUtils.deleteFile(responseDataFile);
                }
            }
        }
        catch (Exception e) {
            // Every exception, including the RKAExceptions thrown above, is wrapped again as
            // ERR_SEND_PARCEL. The first failing parcel stops the loop, and later parcels stay in
            // the to-send folder.
            throw new RKAException(RKAException.ERR_SEND_PARCEL, new String[] { e.getMessage() }, e);
        }
    }

    /**
     * Downloads the parcel, stores it in the <code>folderCln</code> and
     * optionally sends delivery notification if required
     * 
     * @throws RKAException
     * @see #getParcel(ParcelData)
     * @see #sendDeliveryParcel(ParcelCln)
     */
    public static ParcelCln getParcel(ParcelData parcel, FolderCln folderCln, boolean sendDelivery) throws RKAException {
        REPClient aREPClient = REPClient.getInstance();
        String postFileUrl = aREPClient.getFetchMailUrl();
        ParcelCln parcelCln = new ParcelCln();
        // Asks for the signature count to be recorded on the parcel object that unpackParcel fills
        // in.
        parcelCln.setSignaturesNumber(true);

        File responseParcelFile = null;
        File signedMsgDataFile = null;
        try {
            try {
                // Builds the signed download request for this ParcelData; this request file, not
                // the parcel itself, is posted to the fetch URL.
                signedMsgDataFile = ParcelPackager.getInstance().createDownloadInstructionParcel(parcel, true, null);
            }
            catch (Exception e) {
                throw new RKAException(RKAException.ERR_DOWN_PARCEL, new Object[] { "Can't create parcel packager" }, e);
            }

            ParcelCln tmpParcel;
            log.debug("Searching for tmp parcel: " + parcel.getRepId());
            try {
                // A temporary row keyed by repId marks a download in progress. If an earlier
                // attempt failed after creating it, the existing row is reused instead of creating
                // a second one.
                tmpParcel = ParcelCln.getTmpParcel(parcel.getRepId());
                if (tmpParcel == null) {
                    // neexistuje temp parcel - je to opravdu prvni start
                    tmpParcel = parcel.storeAsTmpParcel();
                    log.debug("new tmp parcel, id: " + tmpParcel.id);
                }
                else {
                    log.debug("old tmp parcel in db, id: " + tmpParcel.id);
                }
            }
            catch (DBException e) {
                throw new RKAException(RKAException.ERR_DOWN_PARCEL, new Object[] { "Error in create row in DB for parcel" }, e);
            }

            try {
                // The last argument here is false, while the send paths pass true.
                responseParcelFile = UploadFile.postFile(postFileUrl, signedMsgDataFile, null, new ProgressDoneIF() {
                    public void progressDone(String text, int progress) {
                        // NOP

                    }
                }, false);
            }
            catch (Exception e) {
                throw new RKAException(RKAException.ERR_DOWN_PARCEL, new Object[] { "Can't request for parcel" }, e);
            }

            try {
                // The temporary row is set to "V" only after the request has returned, and the
                // response is checked for a server error only after that.
                tmpParcel.updateStatus("V"); // stahovam, tzn. v prenosu //$NON-NLS-1$
            }
            catch (Exception e) {
                throw new RKAException(RKAException.ERR_DOWN_PARCEL, new Object[] { "Can't update parcel status to 'V'" }, e);
            }
            parcelCln.errorStatusText = Utils.multipartStatus(responseParcelFile);
            // A non-null status from the response means the server refused or failed the download;
            // the temporary row is left in place for a later retry.
            if (parcelCln.errorStatusText != null) throw new RKAException(RKAException.ERR_DOWN_PARCEL, new Object[] { "Can't read downloaded parcel: " + parcel.getRepId() + "(" + parcel.getSubj() + ")" + " [" + parcelCln.errorStatusText + "]" });

            try {
                // Unpacking also verifies the parcel and fills in parcelCln's envelope, which the
                // following log line and the receipt check read.
                ParcelPackager.getInstance().unpackParcel(parcelCln, responseParcelFile, true, true, new ProgressDoneIF() {
                    public void progressDone(String text, int progress) {
                        // NOP

                    }
                }, null);

            }
            catch (Exception e) {
                throw new RKAException(RKAException.ERR_DOWN_PARCEL, new Object[] { "Can't unpack and verify parcel" }, e);
            }

            log.info("Received parcel: " + parcelCln.envelope.repID + " (" + parcelCln.envelope.subj + ")" + " from: <" + parcelCln.envelope.rpFrom + ">" + " filesize: " + parcelCln.envelope.bodySize);

            try {
                // In enterprise mode the response file itself is handed to the folder; otherwise a
                // copy is made in the DB area, because the response file is deleted in the finally
                // block.
                File newOutputFile = responseParcelFile;
                if (!Utils.isEnterprise()) {
                    newOutputFile = FileUtils.createDBFile();
                    FileUtils.copy(responseParcelFile, newOutputFile);
                }
                // Storing, marking "D" and deleting the temporary row happen in this order, so the
                // temporary row goes away only after the parcel is safely stored.
                folderCln.addParcel(parcelCln, newOutputFile);
                parcelCln.updateStatus("D"); //$NON-NLS-1$
                FolderCln.deleteParcel(tmpParcel);
            }
            catch (DBException e) {
                throw new RKAException(RKAException.ERR_DOWN_PARCEL, new Object[] { "Can't save parcel into folder" }, e);
            }

            try {
                parcelCln.checkParcelJobs();
            }
            catch (DBException e) {
                throw new RKAException(RKAException.ERR_DOWN_PARCEL, new Object[] { "Can't do update jobs." }, e);
            }

            // Delivery-notify - pokud si to prijemce odstahuje - pokud ano a zaroven
            // so je vyzadan

            if (parcelCln.envelope.repType != null && parcelCln.envelope.repType.equals("R") && parcelCln.envelope.params.indexOf("deliveryReceipt=true") != -1 && !parcel.getParcelStatus().equals("D") && sendDelivery) { //$NON-NLS-1$
                sendDeliveryParcel(parcelCln);
            }

        }
        finally {
            // Temporary files are removed on every path; the forward copy exists only when
            // unpacking produced one.
            FileUtils.deleteFile(responseParcelFile);
            FileUtils.deleteFile(signedMsgDataFile);
            if (parcelCln.signedContentFileForForward != null) {
                FileUtils.deleteFile(parcelCln.signedContentFileForForward);
            }
            try {
                // Unlocking the ParcelData is attempted on every path, and a failure is ignored so
                // that it cannot hide the original exception or result.
                parcel.unlock();
            }
            catch (Exception e) {
                // pustit jindy
            }
        }

        return parcelCln;
    }

    /**
     * Sends a "D" receipt back to the sender of a received regular parcel whose params ask for
     * one, then marks the received parcel "T"; otherwise it only logs at debug level.
     */
    public static void sendDeliveryParcel(ParcelCln parcel) throws RKAException {
        // Delivery-notify - pokud si to prijemce odstahuje - pokud ano a zaroven
        // so je vyzadan
        if (parcel.envelope.repType != null && parcel.envelope.repType.equals("R") && parcel.envelope.params.indexOf("deliveryReceipt=true") != -1) { //$NON-NLS-1$

            ParcelCln stdParcel = new ParcelCln();
            ParcelCln sysParcel = new ParcelCln();

            stdParcel.envelope.repType = "D"; //$NON-NLS-1$
            // The receipt gets its own id and records the received parcel's id as parentRepID. It
            // is addressed from this client back to the original sender.
            stdParcel.envelope.repID = REPClient.getInstance().createParcelUniqueRepId();
            stdParcel.envelope.parentRepID = parcel.envelope.repID;
            stdParcel.envelope.rpFrom = REPClient.getInstance().getREPAddress();
            stdParcel.envelope.rpTo = parcel.envelope.rpFrom;
            // The subject is built as type, dash, original subject and bracketed parent id; for
            // subject "Invoice" and parent id "X1" it becomes "D-Invoice [X1]".
            stdParcel.envelope.subj = stdParcel.envelope.repType.concat("-").concat(parcel.envelope.subj).concat(" [").concat(stdParcel.envelope.parentRepID).concat("]"); //$NON-NLS-1$ 
            // The receipt carries the original params string unchanged.
            stdParcel.envelope.params = parcel.envelope.params;
            stdParcel.envelope.dispatchDate = new Timestamp(System.currentTimeMillis());

            // System part refers to the received parcel, with sender and recipient swapped
            sysParcel.envelope.repID = parcel.envelope.repID;
            sysParcel.envelope.subj = parcel.envelope.subj;
            sysParcel.envelope.bodyHash = parcel.envelope.bodyHash;
            sysParcel.envelope.rpTo = stdParcel.envelope.rpFrom;
            sysParcel.envelope.rpFrom = stdParcel.envelope.rpTo;

            FolderCln folderCln = null;
            try {
                folderCln = MailBoxCln.getDefaultFolderSent();
            }
            catch (DBException e) {
                throw new RKAException(RKAException.ERR_DEFAULT_OUTBOX, e);
            }

            // The receipt is packaged with its system part and sent into the default sent folder;
            // the status update below runs only if this does not throw.
            sendSystemParcel(stdParcel, sysParcel, folderCln);

            try {
                // "T" is written only after the receipt has been sent, so a failed send leaves the
                // received parcel's status unchanged.
                parcel.updateStatus("T"); //$NON-NLS-1$
            }
            catch (DBException e) {
                throw new RKAException(RKAException.ERR_SEND_DELIVERY, new Object[] { "Can't update parcel status." }, e);
            }
        }
        else
            //$NON-NLS-1$
            log.debug("Delivery notify is not required for this parcel: " + parcel.envelope.repID + " (" + parcel.envelope.subj + ")");
    }

    /**
     * Packages a parcel together with its system part, then stores, locks and uploads it through
     * sendFile; the temporary package is always deleted and the parcel is unlocked if sendFile
     * left it locked.
     */
    public static void sendSystemParcel(ParcelCln parcel, ParcelCln sysParcel, FolderCln folderCln) throws RKAException {

        File fileToSend = null;
        try {
            try {
                // No progress reporting on this path; the callback does nothing.
                fileToSend = ParcelPackager.getInstance().createSystemParcel(parcel, sysParcel, new ProgressDoneIF() {
                    public void progressDone(String text, int progress) {
                        // NOP

                    }
                }, null);
            }
            catch (Exception e) {
                throw new RKAException(RKAException.ERR_SEND_PARCEL, new Object[] { "Can't create outgoing parcel" }, e);
            }

            sendFile(parcel, folderCln, fileToSend);

            log.info("Send system parcel: " + parcel.envelope.repID + " (" + parcel.envelope.subj + ")" + " from: <" + parcel.envelope.rpFrom + ">" + " filesize: " + parcel.envelope.bodySize);
        }
        finally {
            FileUtils.deleteFile(fileToSend);
            try {
                // sendFile locks the parcel after storing it, so this releases that lock on
                // success and failure alike; an unlock failure is swallowed.
                if (parcel.isLocked()) parcel.unlock();
            }
            catch (Exception e) {
                // pustit jindy
            }

        }
    }

    /**
     * Forwards a stored parcel by SMTP to the given addresses, attaching either a zip of the
     * regular parcel or its raw body, plus the envelope XML as text, and signing with the logged
     * user's certificates.
     */
    public static void sendEmail(ParcelCln parcel, String[] address) throws RKAException {

        File attchFile = null;
        File envelopeFile = null;
        Attachments attch = null;
        String attchName = null;
        try {
            // Parses the attachments back out of the stored parcel; they are closed in the finally
            // block.
            attch = Attachments.parseFromParcel(parcel);
            // if its not a system parcel, zip everything, include envelope.xml
            if (parcel.isRegular()) {
                try {
                    // Regular parcels are rebuilt as one zip of their attachments, sent under the
                    // name "parcel.zip".
                    attchFile = attch.buildFromParcel(parcel);
                    attchName = "parcel.zip"; //$NON-NLS-1$
                }
                catch (IOException e) {
                    throw new RKAException(RKAException.ERR_WRITE_ATTCH, new String[] { e.getMessage() }, e);
                }
            } else {
                // if its system parcel, attachment is not zipped, but just directly
                // parcel body
                attchFile = FileUtils.createTempFile();
                InputStream in = null;
                FileOutputStream fos = null;
                try {
                    // Copies the body stream into a temp file in 1000-byte chunks, writing only
                    // the bytes each read returned, until read reports -1 at end of stream.
                    fos = new FileOutputStream(attchFile);
                    in = attch.getInputStream(null);
                    byte[] b = new byte[1000];
                    int read;
                    while ((read = in.read(b, 0, 1000)) != -1) {
                        fos.write(b, 0, read);
                    }
                    attchName = "parcel.xml"; //$NON-NLS-1$
                }
                catch (IOException e) {
                    throw new RKAException(RKAException.ERR_WRITE_ATTCH, new String[] { e.getMessage() }, e);
                }
                finally {
                    // Both streams are closed in the finally block and close errors are ignored,
                    // so a failed close does not replace an earlier exception.
                    try {
                        if (in != null) in.close();
                        if (fos != null) fos.close();
                    }
                    catch (IOException e) {
                    }
                }

            }

            // The envelope is written to a temp file first and then read back as a string, because
            // the mail builder takes the envelope as text.
            envelopeFile = FileUtils.createTempFile();
            try {
                ParcelPackager.saveXMLEnvelope(parcel, envelopeFile);
            }
            catch (Exception e) {
                throw new RKAException(RKAException.ERR_SEND_PARCEL, new String[] { e.getMessage() }, e);
            }
            String envelope = FileUtils.getFileContent(envelopeFile);

            // Requires a logged-in user from login; its certificates and decrypted password are
            // used for signing.
            UsrCln usrCln = AccessManager.getInstance().getLoggedUser();
            byte[] passPhraseUser = null;
            try {
                passPhraseUser = AccessManager.getUTF8Bytes(usrCln.decryptedPassword);
            }
            catch (Exception e) {
                throw new RKAException(RKAException.ERR_WRITE_ATTCH, new String[] { e.getMessage() }, e);

            }

            String userCertSerialNumber = null;
            // A serial number is taken only when the user's strategy is "DEFAULT"; otherwise it
            // stays null and the mail builder gets no serial.
            if (usrCln.certifStrategy.equals("DEFAULT")) { //$NON-NLS-1$
                userCertSerialNumber = usrCln.defaultCertifID;
            }

            String subject = parcel.envelope.subj;
            try {
                // The argument after the password is 2 when no serial was chosen and 3 when one
                // was. The serial string is parsed as a decimal BigInteger.
                Message msg = Parcel.sendMultipart(REPClient.getInstance().getSMTPServerAddress(), address, subject, parcel.txtMessage, envelope, attchFile, attchName, usrCln.certificates, usrCln.decryptedPassword, userCertSerialNumber == null ? 2 : 3, userCertSerialNumber == null ? null : new BigInteger(userCertSerialNumber), -1);

                // Send the message.
                Transport.send(msg);
            }
            catch (Exception e) {
                throw new RKAException(RKAException.ERR_SEND_PARCEL, new String[] { e.getMessage() }, e);
            }

        }
        finally {
            // Cleanup runs on every path; deleting the temp files after closing the attachments
            // keeps no open stream on them.
            if (attch != null) {
                attch.close();
            }

            FileUtils.deleteFile(attchFile);
            FileUtils.deleteFile(envelopeFile);
        }

        // Logged only after a successful send, because any exception leaves the method before this
        // line.
        log.info("Forwarded email for parcel: " + parcel.envelope.repID + " (" + parcel.envelope.subj + ")" + " from: <" + parcel.envelope.rpFrom + ">" + " filesize: " + parcel.envelope.bodySize);
    }

    // -- private

    private static UsrCln loginInt(String userName, String password) throws RKAException {

        // Vygenerovat hash zadaneho password
        String passwordHash = null;

        try {
            // The typed password is hashed and Base64-encoded so that it can be matched against
            // the stored passwordHash column.
            passwordHash = AccessManager.getHashBase64Encoded(password);
        }
        catch (Exception e) {
            throw new RKAException(RKAException.ERR_AUTH_FAILED, new Object[] { "wrong BASE64", userName }, e);
        }

        // A fresh connection wrapper and statement; both are released in the finally block whether
        // or not a row is found.
        DBConnection conn = new DBConnection();
        DBStatement sm = DBStatementFactory.makeInstance();
        UsrCln aUsrCln = null;
        try {
            conn.grantConnection();
            sm.setType(DBStatement.SELECT);
            sm.addTable("rp_tUsrCln"); //$NON-NLS-1$
            sm.addColumn("usercln_id"); //$NON-NLS-1$
            sm.addColumn("fullName"); //$NON-NLS-1$
            sm.addColumn("userName"); //$NON-NLS-1$
            sm.addColumn("passwordHash"); //$NON-NLS-1$
            sm.addColumn("certificates"); //$NON-NLS-1$
            sm.addColumn("usrRole"); //$NON-NLS-1$
            sm.addColumn("isValid"); //$NON-NLS-1$
            sm.addColumn("rpbxKeysPassp"); //$NON-NLS-1$
            sm.addColumn("defaultCertifID"); //$NON-NLS-1$
            sm.addColumn("certifStrategy"); //$NON-NLS-1$

            // Both values are bound as prepared parameters, hash first and then user name,
            // matching the order of the placeholders; only rows with isValid=1 can log in.
            sm.setWhere("passwordHash = ?" + //$NON-NLS-1$
                    " AND userName = ?" + //$NON-NLS-1$
                    " AND isValid=1"); //$NON-NLS-1$
            sm.addPreparedValue(passwordHash, Types.CHAR);
            sm.addPreparedValue(userName, Types.CHAR);

            sm.executeQuery(conn);
            DBReader reader = sm.getReader();

            // Only the first matching row is read; with no row aUsrCln stays null and the caller
            // reports a wrong username or password.
            if (reader.nextRow()) {
                aUsrCln = new UsrCln();
                // Column indexes follow the order of the addColumn calls above, starting at 0 for
                // usercln_id.
                aUsrCln.id = new Integer(reader.getInt(0));
                aUsrCln.fullName = reader.getString(1);
                aUsrCln.userName = reader.getString(2);
                aUsrCln.passwordHash = reader.getString(3);
                aUsrCln.certificates = reader.getBLOBBytes(4);
                aUsrCln.usrRole = reader.getString(5);
                aUsrCln.isValid = (reader.getInt(6) == 0 ? false : true);
                aUsrCln.encryptedPassphrase = reader.getString(7);
                aUsrCln.defaultCertifID = reader.getString(8);
                aUsrCln.certifStrategy = reader.getString(9);
                // The plain password is kept on the user object because it is the key for
                // decrypting the stored passphrase, and sendEmail passes it to the mail builder
                // later.
                aUsrCln.decryptedPassword = password;
                try {
                    // A wrong key or corrupted passphrase fails the whole login with
                    // ERR_AUTH_FAILED, even though the password hash matched.
                    aUsrCln.decryptedPassphrase = AccessManager.getDecryptedPassPhrase(aUsrCln.decryptedPassword, aUsrCln.encryptedPassphrase);
                }
                catch (Exception e) {
                    throw new RKAException(RKAException.ERR_AUTH_FAILED, new Object[] { "decrypt password", userName }, e);
                }

                // Nastavit
                AccessManager.getInstance().setLoggedUser(aUsrCln);

            }
        }
        catch (DBException e) {
            throw new RKAException(RKAException.ERR_AUTH_FAILED, new Object[] { e.getMessage(), userName }, e);
        }
        finally {
            try {
                // The statement is closed and the connection released on every path, and errors
                // from either are swallowed so that they cannot replace the login result or
                // exception.
                if (sm != null) sm.close();
                conn.releaseConnection();
            }
            catch (Exception e) {
            }
        }
        return aUsrCln;
    }

    private static void initSSL() throws Exception {

        try {
            // Registers the security provider before the SSL layer is built.
            REPProvider.register();
        }
        catch (Exception ex) {
            // A registration failure is only printed, and setup continues with the SSL layer and
            // proxy.
            System.out.println(ex.getMessage());
            ex.printStackTrace();
        }

        // SSL is set up before the proxy, and exceptions from either one propagate to login, which
        // wraps them as ERR_SSL_INIT.
        REPClient.getInstance().initSSLLayer();
        REPClient.getInstance().initProxyServer();

    }

    /**
     * Shared upload step: stores the package in folderCln, locks the parcel, posts the file to the
     * send URL, checks the server reply and then moves the parcel into folderCln as a one-element
     * list.
     */
    private static void sendFile(ParcelCln parcel, FolderCln folderCln, File fileToSend) throws RKAException {
        File responseDataFile = null;
        try {
            File dbFile = fileToSend;
            // Outside enterprise mode the folder keeps its own copy in the DB area, so the caller
            // may delete fileToSend afterwards; in enterprise mode the given file itself is
            // registered.
            if (!Utils.isEnterprise()) {
                dbFile = FileUtils.createDBFile();
                FileUtils.copy(fileToSend, dbFile);
            }
            try {
                folderCln.addParcel(parcel, dbFile);
                // The parcel is stored before it is locked, and both happen before the upload, so
                // a failed upload leaves a stored, locked parcel; sendSystemParcel's finally
                // releases that lock.
                parcel.lock();
            }
            catch (DBException e) {
                throw new RKAException(RKAException.ERR_SEND_PARCEL, new Object[] { "Can't store outgoing parcel in DB" }, e);
            }
            String postFileUrl = REPClient.getInstance().getSendMailUrl();
            try {
                // The original file is uploaded, not the DB copy; the boolean argument is true
                // here, as in sendToSendFolder.
                responseDataFile = UploadFile.postFile(postFileUrl, fileToSend, null, new ProgressDoneIF() {
                    public void progressDone(String text, int progress) {
                        // NOP

                    }
                }, true);
            }
            catch (Exception e) {
                throw new RKAException(RKAException.ERR_SEND_PARCEL, new Object[] { "Can't send outgoing parcel" }, e);
            }

            // A null status means the server accepted the upload; any other value is the server's
            // error text and stops the method before the folder move.
            parcel.errorStatusText = Utils.multipartStatus(responseDataFile);
            if (parcel.errorStatusText != null) { throw new RKAException(RKAException.ERR_DOWN_PARCEL, new Object[] { "Can't sent parcel: " + parcel.envelope.repID + "(" + parcel.envelope.subj + ")" + " [" + parcel.errorStatusText + "]" }); }

            try {
                ArrayList arr = new ArrayList(1);
                arr.add(parcel);
                folderCln.moveTo(arr);
            }
            catch (DBException e) {
                throw new RKAException(RKAException.ERR_SEND_DELIVERY, new Object[] { "Can't save parcel into folder" }, e);
            }

        }
        finally {
            // Only the server's response file is cleaned up here; the package file belongs to the
            // caller.
            FileUtils.deleteFile(responseDataFile);
        }
    }

    /**
     * Gets the DB property from REPClient
     * 
     * @param code
     * @see REPClient#getDBProperty(String)
     * @return the Property
     */
    public static String getProperty(String code) {
        // Reads the value held by REPClient for the key, such as one of the constants above.
        return REPClient.getInstance().getDBProperty(code);
    }

    /**
     * Sets db property into REPClient
     * 
     * @param code
     * @param textValue
     * @see REPClient#setDBProperty(String, String)
     */
    public static void setProperty(String code, String textValue) {
        // Only hands the value to REPClient; storeProperties is the method here that calls
        // saveDBProperties.
        REPClient.getInstance().setDBProperty(code, textValue);
    }

    /**
     * Stores current REPClient properties into DB
     * 
     * @see REPClient#saveDBProperties()
     * @throws RKAException
     */
    public static void storeProperties() throws RKAException {
        try {
            // Any DBException is logged at fatal level and rethrown as ERR_LOCAL_STORE.
            REPClient.getInstance().saveDBProperties();
        }
        catch (DBException e) {
            log.fatal("Cannot store REPClient properties: " + e.getMessage());
            throw new RKAException(RKAException.ERR_LOCAL_STORE, e);
        }
    }

    /**
     * 
     * Imports certificates from the PKCS12 file into the logged user and stores the user
     * 
     * @param path
     * @param passphrase
     * @throws RKAException
     */
    public static void addPKCS12User(File path, String passphrase) throws RKAException {
        // Works on the user set by login; certificates from the file are imported into that user
        // object.
        AccessManager accessManager = AccessManager.getInstance();

        UsrCln loggedUser = accessManager.getLoggedUser();
        try {
            // The import changes the in-memory user first; updateUser then writes it to the
            // database, and a failure of either step becomes ERR_IMP_KEY.
            CrtManager.importCertificatesFromPCKS12ToStore(loggedUser, path.getAbsolutePath(), passphrase);
            // Ulozim uzivatele s certifikaty do DB
            UsrDirCln.getInstance().updateUser(loggedUser);
        }
        catch (Exception e) {
            throw new RKAException(RKAException.ERR_IMP_KEY, e);
        }

    }

    /**
     * Add this certificate as authorisation certificate
     * 
     * @param path
     * @param passphrase
     * @throws RKAException
     */
    public static void addPKCS12Auth(File path, String passphrase) throws RKAException {
        // A new client certificate record of type "A" receives the imported certificates before
        // being registered with CrtManager.
        ClientCertif authClientCertif = new ClientCertif();
        authClientCertif.type = "A"; //$NON-NLS-1$

        try {
            CrtManager.importCertificatesFromPCKS12ToStore(authClientCertif, path.getAbsolutePath(), passphrase);
            CrtManager.getInstance().addClientCertif(authClientCertif);
        }
        catch (Exception e) {
            throw new RKAException(RKAException.ERR_IMP_KEY, e);
        }

    }

    /**
     * Same flow as addPKCS12Auth, but the certificate record is typed "E"; a failed import or
     * registration becomes ERR_IMP_KEY.
     */
    public static void addPKCS12Encrypt(File path, String passphrase) throws RKAException {
        ClientCertif encryptClientCertif = new ClientCertif();
        encryptClientCertif.type = "E"; //$NON-NLS-1$

        try {
            CrtManager.importCertificatesFromPCKS12ToStore(encryptClientCertif, path.getAbsolutePath(), passphrase);
            CrtManager.getInstance().addClientCertif(encryptClientCertif);
        }
        catch (Exception e) {
            throw new RKAException(RKAException.ERR_IMP_KEY, e);
        }

    }

}
