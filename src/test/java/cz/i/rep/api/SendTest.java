/*
 * Checks sending through REPEngine against a RepCenter process. Each test starts its own center
 * and box and downloads the addresses BOX and OTHER. Helpers read local folders, count rp_tJobCln
 * rows with direct SQL, and query the center's parcel list by switching REP_ADDRESS to another box
 * for a moment. The tests cover attachment errors, multi-recipient sends, queuing when the center
 * is unreachable, delivery receipts, and listing, filtering and expiry.
 */
package cz.i.rep.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cz.i.rep.client.dbs.DBConnection;
import cz.i.rep.common.FolderCln;
import cz.i.rep.common.MailBoxCln;
import cz.i.rep.common.ParcelCln;
import cz.i.rep.common.ParcelData;
import cz.i.rep.common.RepAddressCln;
import cz.i.rep.common.RepDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SendTest extends RepTestSupport {

    static final String OTHER = "box.alphabet@rep.cz";

    @Before
    public void box() throws Exception {
        // A center per test gives empty inbox and sent lists and a new port each time. Downloading
        // both addresses puts their certificates in the local directory before any send.
        startCenter();
        newBox();
        REPEngine.downloadAddress(BOX);
        REPEngine.downloadAddress(OTHER);
    }

    @After
    public void stop() throws Exception {
        stopCenter();
    }

    static Attachments twoFiles() throws Exception {
        // Each call uses a new temp directory, so a.txt and b.bin repeat by name across calls but
        // never by path. b.bin includes byte 255 to carry non-text content.
        Path dir = Files.createTempDirectory(new File(".").toPath(), "att");
        Files.write(dir.resolve("a.txt"), "first".getBytes());
        Files.write(dir.resolve("b.bin"), new byte[] { 0, 1, 2, (byte) 255 });
        Attachments attachments = Attachments.createAttachments();
        attachments.add(dir.resolve("a.txt").toString());
        attachments.add(dir.resolve("b.bin").toString());
        return attachments;
    }

    static ParcelCln find(FolderCln folder, Integer id) throws Exception {
        for (Object o : folder.listParcels()) {
            // Compares Integer ids with equals and returns null when no parcel has the id.
            if (((ParcelCln) o).id.equals(id)) return (ParcelCln) o;
        }
        return null;
    }

    static int jobs(Integer parcelId, String status) throws Exception {
        // status is a LIKE pattern, so "%" counts every job of the parcel whatever its status.
        PreparedStatement st = new DBConnection().getConnection().prepareStatement("SELECT COUNT(*) FROM rp_tJobCln WHERE parcelcln_id = ? AND status LIKE ?");
        st.setInt(1, parcelId);
        st.setString(2, status);
        ResultSet rs = st.executeQuery();
        rs.next();
        return rs.getInt(1);
    }

    static boolean atCenter(String box, String repId) throws Exception {
        // The center lists parcels for whichever box REP_ADDRESS names, so the property is
        // switched and then restored in finally, even if the call throws.
        String own = REPEngine.getProperty(REPEngine.REP_ADDRESS);
        REPEngine.setProperty(REPEngine.REP_ADDRESS, box);
        try {
            for (Object o : REPEngine.getParcelList()) {
                if (((ParcelData) o).getRepId().equals(repId)) return true;
            }
            return false;
        }
        finally {
            REPEngine.setProperty(REPEngine.REP_ADDRESS, own);
        }
    }

    @Test
    public void sendParcelSignsEncryptsStoresAndUploads() throws Exception {
        Attachments attachments = twoFiles();
        // A path that does not exist gives 15. A second file named a.txt from another directory
        // gives 14, so names must be unique within one Attachments.
        assertEquals(15, code(() -> attachments.add("missing.txt")));
        Files.createDirectories(Path.of("dup"));
        Files.write(Path.of("dup/a.txt"), new byte[1]);
        assertEquals(14, code(() -> attachments.add("dup/a.txt")));

        // Two recipients give one parcel in Sent with rpTo "BOX,OTHER", two job rows, and a copy
        // in each box's center inbox.
        ParcelCln sent = REPEngine.sendParcel("Subject", "Text", Arrays.asList(BOX, OTHER), attachments);
        assertEquals(BOX + "," + OTHER, find(MailBoxCln.getDefaultFolderSent(), sent.id).envelope.rpTo);
        assertEquals(2, jobs(sent.id, "%"));
        assertTrue(atCenter(BOX, sent.envelope.repID));
        assertTrue(atCenter(OTHER, sent.envelope.repID));

        // With a folder argument, the parcel is kept in that folder instead of Sent.
        ParcelCln inInbox = REPEngine.sendParcel(MailBoxCln.getDefaultFolderInbox(), "Other", "Text", Collections.singletonList(OTHER), twoFiles());
        assertTrue(find(MailBoxCln.getDefaultFolderInbox(), inInbox.id) != null);

        // box.beta was never downloaded, so the send fails with 16. Afterwards the center's sent
        // list holds only the two earlier parcels, and local Sent only the first, because the
        // second went to Inbox.
        assertEquals(16, code(() -> REPEngine.sendParcel("Lost", "Text", Arrays.asList(BOX, "box.beta@rep.cz"), twoFiles())));
        assertEquals(2, REPEngine.getParcelListSent(null).size());
        assertEquals(1, MailBoxCln.getDefaultFolderSent().listParcels().size());
    }

    @Test
    public void sendToSendFolderSendsWhatTheCenterRefusedBefore() throws Exception {
        // A port that was just free makes the connection fail with 6, and the parcel waits locked
        // in ToSend.
        REPEngine.setProperty(REPEngine.REP_CENTER_PORT, String.valueOf(freePort()));
        FolderCln toSend = MailBoxCln.getDefaultFolderToSend();
        assertEquals(6, code(() -> REPEngine.sendParcel(toSend, "Later", "Text", Collections.singletonList(BOX), twoFiles())));
        ParcelCln waiting = (ParcelCln) toSend.listParcels().get(0);
        assertTrue(waiting.isLocked());

        REPEngine.setProperty(REPEngine.REP_CENTER_PORT, String.valueOf(centerPort));
        // With the real port back, the queued parcel moves to Sent under the same id and reaches
        // BOX's center inbox.
        REPEngine.sendToSendFolder();
        assertEquals(0, toSend.listParcels().size());
        assertTrue(find(MailBoxCln.getDefaultFolderSent(), waiting.id) != null);
        assertTrue(atCenter(BOX, waiting.envelope.repID));

        // The address is known locally with a certificate, but it is not in the center's address
        // file. The center refuses it (5), a retry gives 6, and the parcel stays in ToSend.
        RepAddressCln unknown = new RepAddressCln();
        unknown.setRepName("nobody@rep.cz");
        unknown.setCertificate(Files.readAllBytes(new File(DATA, "key.der").toPath()));
        RepDir.getInstance().addAddress(unknown);
        assertEquals(5, code(() -> REPEngine.sendParcel(toSend, "Refused", "Text", Collections.singletonList("nobody@rep.cz"), twoFiles())));
        assertEquals(6, code(() -> REPEngine.sendToSendFolder()));
        assertEquals(1, toSend.listParcels().size());
    }

    @Test
    public void sendDeliveryParcelAnswersOnlyWhenAsked() throws Exception {
        // The receipt goes back to BOX, the sender. The original's status becomes "T", and the
        // receipt, last in Sent, has subject "D-" + subject + " [repID]".
        ParcelCln received = REPEngine.sendParcel("Invoice", "Text", Collections.singletonList(OTHER), twoFiles());
        REPEngine.sendDeliveryParcel(received);
        assertEquals("T", find(MailBoxCln.getDefaultFolderSent(), received.id).status);
        List sent = MailBoxCln.getDefaultFolderSent().listParcels();
        ParcelCln receipt = (ParcelCln) sent.get(sent.size() - 1);
        assertEquals("D-Invoice [" + received.envelope.repID + "]", receipt.envelope.subj);
        assertTrue(atCenter(BOX, receipt.envelope.repID));

        // With deliveryReceipt=false no receipt is sent, so Sent keeps the size measured before.
        received.envelope.params = "deliveryReceipt=false;";
        REPEngine.sendDeliveryParcel(received);
        assertEquals(sent.size(), MailBoxCln.getDefaultFolderSent().listParcels().size());
    }

    static void sendSystem(String params, long age) throws Exception {
        // A type-"D" parcel from BOX to itself. The "S" + nanoTime repID keeps ids unique, and
        // dispatchDate lies age ms in the past.
        ParcelCln parcel = new ParcelCln();
        parcel.envelope.repType = "D";
        parcel.envelope.repID = "S" + System.nanoTime();
        parcel.envelope.rpFrom = BOX;
        parcel.envelope.rpTo = BOX;
        parcel.envelope.subj = "system";
        parcel.envelope.params = params;
        parcel.envelope.dispatchDate = new Timestamp(System.currentTimeMillis() - age);
        REPEngine.sendSystemParcel(parcel, new ParcelCln(), MailBoxCln.getDefaultFolderSent());
    }

    @Test
    public void parcelListsFilterPageAndFindExpired() throws Exception {
        // Only this parcel is 2 days old against a 1-day period, so it alone is expired. The total
        // is 1 + 250 + 1 regular = 252, all in BOX's inbox.
        sendSystem("expirationPeriod=1;", 2 * 24 * 3600 * 1000L);
        for (int i = 0; i < 250; i++) {
            sendSystem("expirationPeriod=1;", 0);
        }
        ParcelCln regular = REPEngine.sendParcel("Regular", "Text", Collections.singletonList(BOX), twoFiles());
        assertEquals(252, REPEngine.getParcelList().size());
        assertEquals(regular.envelope.repID, ((ParcelData) REPEngine.getParcelList("R").get(0)).getRepId());
        // None have been fetched, so the regular parcel is still "N" and none is "D".
        assertEquals(1, REPEngine.getParcelList("R", "N").size());
        assertEquals(0, REPEngine.getParcelList("R", "D").size());
        List expired = REPEngine.getParcelListInboxExpired();
        assertEquals(1, expired.size());
        assertEquals("D", ((ParcelData) expired.get(0)).getRpType());
        // Type "R" picks just the regular parcel from BOX's sent list; a null type lists all 252.
        assertEquals(1, REPEngine.getParcelListSent("R").size());
        assertEquals(252, REPEngine.getParcelListSent(null).size());
    }
}
