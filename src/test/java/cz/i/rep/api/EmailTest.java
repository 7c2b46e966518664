/*
 * Forwards received parcels by e-mail to a local GreenMail SMTP server and checks the resulting
 * messages. The checks cover the S/MIME signature and signer, the part layout and the zipped
 * parcel content. They also cover the form used for receipts and the error when no server listens.
 */
package cz.i.rep.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cz.i.rep.client.AccessManager;
import cz.i.rep.common.ParcelCln;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EmailTest extends RepTestSupport {

    /**
     * A fresh SMTP server is started per test on a free port and stopped in stop().
     */
    GreenMail smtp;

    @Before
    public void box() throws Exception {
        startCenter();
        newBox();
        REPEngine.downloadAddress(BOX);
        int port = freePort();
        smtp = new GreenMail(new ServerSetup(port, "localhost", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        // The port goes through a system property, which Parcel copies into the mail session along
        // with the host set here.
        System.setProperty("mail.smtp.port", String.valueOf(port));
        REPEngine.setProperty(REPEngine.REP_SMTP_SERVER_ADDRESS, "localhost");
    }

    @After
    public void stop() throws Exception {
        smtp.stop();
        stopCenter();
    }

    /** @return the parts of the message's signed content, after checking its signer */
    static MimeMultipart signedParts(MimeMessage message) throws Exception {
        // Only the first signer is checked; its certificate is looked up by the signer's id among
        // the certificates carried in the message.
        SMIMESigned signed = new SMIMESigned((MimeMultipart) message.getContent());
        SignerInformation signer = (SignerInformation) signed.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder cert = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
        // The signer's serial number, in decimal, must equal the logged user's default
        // certificate, so forwarding signs with that key.
        assertEquals(AccessManager.getInstance().getLoggedUser().defaultCertifID, cert.getSerialNumber().toString());
        // The signed content is itself the multipart of text, envelope and attachment.
        return (MimeMultipart) signed.getContent().getContent();
    }

    @Test
    public void sendEmailForwardsSignedParcel() throws Exception {
        ParcelCln sent = ReceiveTest.sendToSelf("Mail");
        ParcelCln got = REPEngine.getParcel(ReceiveTest.listed("R"));
        REPEngine.sendEmail(got, new String[] { "a@example.org", "b@example.org" });
        MimeMessage[] messages = smtp.getReceivedMessages();
        // Two recipients yield two received copies of the one message.
        assertEquals(2, messages.length);
        assertEquals("Mail", messages[1].getSubject());
        MimeMultipart parts = signedParts(messages[0]);
        assertEquals("Body of Mail", parts.getBodyPart(0).getContent());
        assertEquals("envelope.xml", parts.getBodyPart(1).getFileName());
        assertTrue(parts.getBodyPart(1).getContent().toString().contains(sent.envelope.repID));
        // A normal parcel is attached as parcel.zip, holding the body as $body.txt followed by the
        // two files.
        BodyPart zip = parts.getBodyPart(2);
        assertEquals("parcel.zip", zip.getFileName());
        List names = new ArrayList();
        ZipInputStream in = new ZipInputStream(zip.getInputStream());
        for (ZipEntry e; (e = in.getNextEntry()) != null;) {
            names.add(e.getName());
        }
        assertEquals("[$body.txt, a.txt, b.bin]", names.toString());

        REPEngine.sendEmail(REPEngine.getParcel(ReceiveTest.listed("D")), new String[] { "a@example.org" });
        MimeMessage receipt = null;
        // The receipt's subject starts with D-Mail; the last such message found is kept.
        for (MimeMessage m : smtp.getReceivedMessages()) {
            if (m.getSubject().startsWith("D-Mail")) receipt = m;
        }
        // A receipt is attached as parcel.xml instead, and that file carries the sent parcel's
        // repID.
        BodyPart system = signedParts(receipt).getBodyPart(2);
        assertEquals("parcel.xml", system.getFileName());
        assertTrue(new String(system.getInputStream().readAllBytes()).contains(sent.envelope.repID));

        // Pointing the port at a free one where no server listens makes sending fail with code 6.
        System.setProperty("mail.smtp.port", String.valueOf(freePort()));
        assertEquals(6, code(() -> REPEngine.sendEmail(got, new String[] { "a@example.org" })));
    }
}
