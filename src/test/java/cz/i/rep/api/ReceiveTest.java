/*
 * Receives parcels that the box sent to itself through a test center and checks the results. It
 * covers where and with which status a parcel is stored, the receipt that receiving sends back,
 * and how a received receipt marks the sender's job. It also covers reading attachments and
 * refusing a parcel whose signed content was altered. The two static helpers are shared with
 * EmailTest.
 */
package cz.i.rep.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import cz.i.rep.common.FolderCln;
import cz.i.rep.common.MailBoxCln;
import cz.i.rep.common.ParcelCln;
import cz.i.rep.common.ParcelData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ReceiveTest extends RepTestSupport {

    @Before
    public void box() throws Exception {
        startCenter();
        newBox();
        REPEngine.downloadAddress(BOX);
    }

    @After
    public void stop() throws Exception {
        stopCenter();
    }

    /**
     * Sends a parcel to the box's own address with a body of 'Body of ' plus the subject and the
     * two files from SendTest.twoFiles.
     */
    static ParcelCln sendToSelf(String subject) throws Exception {
        return REPEngine.sendParcel(subject, "Body of " + subject, Collections.singletonList(BOX), SendTest.twoFiles());
    }

    /**
     * Returns the first parcel of the given type, R or D here, that is still in status N; it fails
     * if none is listed.
     */
    static ParcelData listed(String type) throws Exception {
        return (ParcelData) REPEngine.getParcelList(type, "N").get(0);
    }

    @Test
    public void getParcelStoresItAndSendsReceipt() throws Exception {
        ParcelCln sent = sendToSelf("Hello");
        ParcelCln got = REPEngine.getParcel(listed("R"));
        ParcelCln stored = SendTest.find(MailBoxCln.getDefaultFolderInbox(), got.id);
        // A parcel fetched without options is stored in the inbox with status T, and its temporary
        // copy is removed.
        assertEquals("T", stored.status);
        assertEquals("Hello", stored.envelope.subj);
        assertEquals(BOX, stored.envelope.rpFrom);
        assertEquals(sent.envelope.params, stored.envelope.params);
        assertNull(ParcelCln.getTmpParcel(sent.envelope.repID));
        // Receiving sends one receipt back, listed as type D with the subject D-, then the
        // original subject, then the repID in brackets.
        assertEquals(1, REPEngine.getParcelList("R", "D").size());
        assertEquals("D-Hello [" + sent.envelope.repID + "]", listed("D").getSubj());

        sendToSelf("Quiet");
        // With a folder and false, the parcel goes to ARCHIVE with status D and no new receipt is
        // sent, so the D count stays at 1.
        ParcelCln quiet = REPEngine.getParcel(listed("R"), new FolderCln(9, "ARCHIVE"), false);
        assertEquals("D", SendTest.find(new FolderCln(9, "ARCHIVE"), quiet.id).status);
        assertEquals(1, REPEngine.getParcelList("D").size());

        ParcelData unknown = new ParcelData();
        unknown.setRepId("unknown");
        unknown.setParcelStatus("N");
        // An id unknown to the center fails with 5, and the temporary parcel made for it is kept.
        assertEquals(5, code(() -> REPEngine.getParcel(unknown)));
        assertNotNull(ParcelCln.getTmpParcel("unknown"));
    }

    @Test
    public void receivedReceiptMarksTheJob() throws Exception {
        ParcelCln sent = sendToSelf("Job");
        REPEngine.getParcel(listed("R"));
        // The sent parcel's D job count goes from 0 to 1 only once its receipt has itself been
        // received.
        assertEquals(0, SendTest.jobs(sent.id, "D"));
        REPEngine.getParcel(listed("D"));
        assertEquals(1, SendTest.jobs(sent.id, "D"));
    }

    @Test
    public void attachmentsOfReceivedParcels() throws Exception {
        ParcelCln sent = sendToSelf("Files");
        ParcelCln got = REPEngine.getParcel(listed("R"));
        // Temp files are counted before parsing so the test can show that closing removes what
        // parsing created.
        int tempFiles = new File("temp").list().length;
        Attachments attachments = Attachments.parseFromParcel(got);
        assertEquals(2, attachments.size());
        assertEquals("a.txt", attachments.getName(0));
        assertEquals("b.bin", attachments.getName(1));
        // An index past the last attachment fails with 11, while an unknown name gives null.
        assertEquals(11, code(() -> attachments.getName(2)));
        assertArrayEquals(new byte[] { 0, 1, 2, (byte) 255 }, attachments.getInputStream("b.bin").readAllBytes());
        assertNull(attachments.getInputStream("c.txt"));
        assertEquals("Body of Files", got.mailMessage);
        attachments.close();
        assertEquals(tempFiles, new File("temp").list().length);

        Attachments receipt = Attachments.parseFromParcel(REPEngine.getParcel(listed("D")));
        assertEquals(1, receipt.size());
        Properties system = new Properties();
        // A receipt has one attachment, read with a null name, holding XML properties that include
        // the sent parcel's repID.
        system.loadFromXML(receipt.getInputStream(null));
        assertEquals(sent.envelope.repID, system.getProperty("repID"));
        receipt.close();
    }

    @Test
    public void changedParcelFailsToDownload() throws Exception {
        ParcelCln sent = sendToSelf("Changed");
        File file = new File(centerDir, sent.envelope.repID + ".parcel");
        ByteArrayOutputStream changed = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(file.toPath())); ZipOutputStream out = new ZipOutputStream(changed)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                byte[] data = in.readAllBytes();
                // One bit is flipped in the middle of content.p7m inside the center's stored
                // parcel zip; the other entries are copied unchanged.
                if (e.getName().equals("content.p7m")) data[data.length / 2] ^= 1;
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(data);
            }
        }
        Files.write(file.toPath(), changed.toByteArray());
        // The changed parcel fails with 5, and nothing reaches the inbox.
        assertEquals(5, code(() -> REPEngine.getParcel(listed("R"))));
        assertEquals(0, MailBoxCln.getDefaultFolderInbox().listParcels().size());
    }
}
