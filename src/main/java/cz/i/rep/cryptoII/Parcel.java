/*
 * Builds an S/MIME-signed e-mail of a parcel. It picks a private key from a PKCS#12 blob and
 * assembles a three-part multipart of text, envelope.xml and attachment. That multipart is wrapped
 * in one body part, signed with SHA-256, and returned as a finished message whose headers are
 * saved but which is not sent. The "BC" provider must already be registered, as
 * REPProvider.register does.
 */
package cz.i.rep.cryptoII;

import cz.i.rep.client.CrtManager;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;

/**
 * E-mail forwarding of a parcel.
 */
public class Parcel {

    /** signed with the first key of the certificates */
    public static final int SIGN_FIRST_KEY = 2;
    /** signed with the key whose certificate has the serial number */
    public static final int SIGN_SERIAL_KEY = 3;

    /**
     * Builds an S/MIME-signed message of the text, the envelope XML and the attachment, for the
     * SMTP server <code>smtp</code>.
     * 
     * @param certificates PKCS#12 of the signing keys, opened with <code>password</code>
     * @param variant {@link #SIGN_FIRST_KEY} or {@link #SIGN_SERIAL_KEY}
     */
    public static Message sendMultipart(String smtp, String[] to, String subject, String text, String envelope, File attachFile, String attachName, byte[] certificates, String password, int variant, BigInteger serial, int unused) throws Exception {
        // The serial is passed only for SIGN_SERIAL_KEY; any other variant passes null in its
        // place.
        KeyStore.PrivateKeyEntry key = CrtManager.getKeyEntry(certificates, password, variant == SIGN_SERIAL_KEY ? serial : null);
        Properties props = new Properties();
        // System properties are copied first so settings set there, such as mail.smtp.port, reach
        // the session. The host is then set on the copy without touching the JVM-wide properties.
        props.putAll(System.getProperties());
        props.setProperty("mail.smtp.host", smtp); //$NON-NLS-1$
        Session session = Session.getInstance(props);

        MimeMultipart content = new MimeMultipart();
        MimeBodyPart textPart = new MimeBodyPart();
        // A null text is sent as an empty string.
        textPart.setText(text == null ? "" : text, "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
        content.addBodyPart(textPart);
        MimeBodyPart envelopePart = new MimeBodyPart();
        envelopePart.setContent(envelope, "text/xml; charset=UTF-8"); //$NON-NLS-1$
        envelopePart.setFileName("envelope.xml"); //$NON-NLS-1$
        // The part order of text, envelope and attachment is fixed; readers such as EmailTest
        // fetch the parts by index 0, 1 and 2.
        content.addBodyPart(envelopePart);
        MimeBodyPart attachPart = new MimeBodyPart();
        attachPart.setDataHandler(new DataHandler(new FileDataSource(attachFile)));
        attachPart.setFileName(attachName);
        content.addBodyPart(attachPart);
        // The generator signs a single body part, so the multipart is wrapped in one first.
        MimeBodyPart body = new MimeBodyPart();
        body.setContent(content);

        X509Certificate certificate = (X509Certificate) key.getCertificate();
        SMIMESignedGenerator generator = new SMIMESignedGenerator();
        // The signature name comes from the key's algorithm; for example, an RSA key gives
        // SHA256withRSA.
        generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider("BC").build("SHA256with" + key.getPrivateKey().getAlgorithm(), key.getPrivateKey(), certificate)); //$NON-NLS-1$ //$NON-NLS-2$
        // Only the signer's own certificate is embedded, which lets a receiver find it by signer
        // id and verify.
        generator.addCertificates(new JcaCertStore(Collections.singletonList(certificate)));
        MimeMultipart signed = generator.generate(body);

        MimeMessage message = new MimeMessage(session);
        // With no argument, the From address comes from the session's properties.
        message.setFrom();
        // Recipients are joined with commas and parsed as one list, so every entry must be a
        // parsable address.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(String.join(",", to))); //$NON-NLS-1$
        message.setSubject(subject, "UTF-8"); //$NON-NLS-1$
        message.setContent(signed, signed.getContentType());
        // Headers such as Content-Type and Message-ID are updated here; no transport call is made.
        message.saveChanges();
        return message;
    }
}
