/*
 * Builds and reads parcel files. On sending, createParcel hashes the attachments ZIP into the
 * envelope, signs it with the logged user's key and encrypts the signed data for each recipient's
 * certificate; pack then writes envelope.xml and that content into a temp ZIP. System parcels are
 * signed but not encrypted, and download instructions carry no content. On receiving, unpackParcel
 * decrypts with the box's "E" key if needed, verifies the signatures, and splits the body text
 * from the attachments. Every key comes through the user logged in AccessManager, so that user's
 * password and passphrase must already be decrypted.
 */
package cz.i.rep.client;

import cz.i.rep.client.gui.ProgressDoneIF;
import cz.i.rep.common.ParcelCln;
import cz.i.rep.common.ParcelData;
import cz.i.rep.common.RepAddressCln;
import cz.i.rep.common.UsrCln;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;

/**
 * Parcel files: a ZIP of <code>envelope.xml</code> and, for a regular parcel,
 * <code>content.p7m</code> (CMS EnvelopedData around the signed attachments ZIP) or, for a system
 * parcel, <code>system.p7s</code> (CMS SignedData of the system part).
 */
public class ParcelPackager {

    /**
     * The presence of SYSTEM rather than CONTENT in the ZIP tells unpackParcel which kind of
     * parcel it reads.
     */
    static final String ENVELOPE = "envelope.xml"; //$NON-NLS-1$
    static final String CONTENT = "content.p7m"; //$NON-NLS-1$
    static final String SYSTEM = "system.p7s"; //$NON-NLS-1$
    /**
     * The entry inside the attachments ZIP whose bytes become the message text. It is left out of
     * the attachments ZIP that is rebuilt on receipt.
     */
    static final String BODY = "$body.txt"; //$NON-NLS-1$
    /**
     * The JCA name of the Bouncy Castle provider. It must be registered for the setProvider
     * lookups below to find it.
     */
    static final String BC = "BC"; //$NON-NLS-1$

    private static ParcelPackager instance;

    public static synchronized ParcelPackager getInstance() {
        if (instance == null) instance = new ParcelPackager();
        return instance;
    }

    public static void saveXMLEnvelope(ParcelCln parcel, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            parcel.envelope.toProperties().storeToXML(out, null, "UTF-8"); //$NON-NLS-1$
        }
        finally {
            out.close();
        }
    }

    /**
     * Packs a regular parcel: the attachments ZIP signed by the logged user and encrypted for
     * each recipient.
     */
    public File createParcel(ParcelCln parcel, File attachmentFile, RepAddressCln[] recipients, Object unused, ProgressDoneIF progress, Object unused2) throws Exception {
        byte[] body = Files.readAllBytes(attachmentFile.toPath());
        // The hash covers the plain attachments ZIP, before it is signed and encrypted.
        parcel.envelope.bodyHash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(body)); //$NON-NLS-1$
        CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
        StringBuffer rpTo = new StringBuffer();
        for (int i = 0; i < recipients.length; i++) {
            rpTo.append(i == 0 ? "" : ",").append(recipients[i].getRepName()); //$NON-NLS-1$ //$NON-NLS-2$
            generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(recipients[i].getX509Certificate()).setProvider(BC));
        }
        parcel.envelope.rpTo = rpTo.toString();
        // The encrypted content is the whole CMS SignedData, encrypted with a fresh AES-256-CBC
        // key that is wrapped for each recipient.
        byte[] content = generator.generate(new CMSProcessableByteArray(sign(body)), new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).setProvider(BC).build()).getEncoded();
        return pack(parcel, CONTENT, content);
    }

    /**
     * Packs a system parcel: the envelope XML of sysParcel, signed by the logged user.
     */
    public File createSystemParcel(ParcelCln parcel, ParcelCln sysParcel, ProgressDoneIF progress, Object unused) throws Exception {
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        // The system part is sysParcel's envelope written as XML. The outer parcel's envelope goes
        // into envelope.xml separately, through pack.
        sysParcel.envelope.toProperties().storeToXML(xml, null, "UTF-8"); //$NON-NLS-1$
        return pack(parcel, SYSTEM, sign(xml.toByteArray()));
    }

    /**
     * Packs the request of this box for the parcel's download: an envelope alone.
     */
    public File createDownloadInstructionParcel(ParcelData parcelData, boolean unused, Object unused2) throws Exception {
        ParcelCln instruction = new ParcelCln();
        // A type "I" envelope that names this box as the sender and carries the repID of the
        // parcel being asked for.
        instruction.envelope.repType = "I"; //$NON-NLS-1$
        instruction.envelope.repID = parcelData.getRepId();
        instruction.envelope.rpFrom = REPClient.getInstance().getREPAddress();
        instruction.envelope.dispatchDate = new Timestamp(System.currentTimeMillis());
        // With a null entry name, pack writes only envelope.xml.
        return pack(instruction, null, null);
    }

    /**
     * Unpacks a parcel file. A regular parcel is decrypted with the box's "E" key and its body
     * text put into the parcel; a system parcel gives its system part. The signature is
     * verified.
     * 
     * @return a temp file, also kept as signedContentFileForForward: the ZIP of the attachments
     *         or the system part
     */
    public File unpackParcel(ParcelCln parcel, File file, boolean readEnvelope, boolean has3Signatures, ProgressDoneIF progress, Object unused) throws Exception {
        ZipFile zip = new ZipFile(file);
        try {
            // Passing false keeps the envelope already in the parcel; unpackSystemParcel does
            // this.
            if (readEnvelope) {
                Properties envelope = new Properties();
                envelope.loadFromXML(zip.getInputStream(zip.getEntry(ENVELOPE)));
                parcel.envelope.load(envelope);
            }
            File result = FileUtils.createTempFile();
            // Set before any content is read. If a later step throws, the parcel still refers to
            // this temp file, which is then empty or partly written.
            parcel.signedContentFileForForward = result;
            // A system part is only verified, never decrypted, matching createSystemParcel, which
            // signs without encrypting.
            if (zip.getEntry(SYSTEM) != null) {
                Files.write(result.toPath(), verify(zip.getInputStream(zip.getEntry(SYSTEM)).readAllBytes()));
                return result;
            }
            // The EnvelopedData is decrypted first and the SignedData inside it verified second,
            // reversing createParcel's sign-then-encrypt order.
            byte[] body = verify(decrypt(zip.getInputStream(zip.getEntry(CONTENT)).readAllBytes()));
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(body)); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(result))) {
                for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                    if (BODY.equals(entry.getName())) {
                        // Decoded with the platform's default charset. The same string is given to
                        // both mailMessage and txtMessage.
                        parcel.mailMessage = parcel.txtMessage = new String(in.readAllBytes());
                    }
                    else {
                        // A fresh entry takes only the name, so sizes and times of the source
                        // entry are not carried over. transferTo copies the current entry's bytes
                        // up to its end.
                        out.putNextEntry(new ZipEntry(entry.getName()));
                        in.transferTo(out);
                    }
                }
            }
            // The try-with-resources block has closed the output by now, so the ZIP is complete
            // and holds every attachment except $body.txt.
            return result;
        }
        finally {
            zip.close();
        }
    }

    /**
     * Unpacks the system parcel whose file, named by signedContentFile, lies in the DB folder.
     */
    public File unpackSystemParcel(Object unused, ParcelCln parcel, boolean has3Signatures) throws Exception {
        // signedContentFile is a name relative to the DB folder. The envelope is not read again.
        return unpackParcel(parcel, new File(REPClient.getInstance().getDBFolder(), parcel.signedContentFile), false, has3Signatures, null, null);
    }

    private File pack(ParcelCln parcel, String entryName, byte[] content) throws IOException {
        File file = FileUtils.createTempFile();
        // envelope.xml is always the first entry, and the content, if any, the second.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        try {
            out.putNextEntry(new ZipEntry(ENVELOPE));
            parcel.envelope.toProperties().storeToXML(out, null, "UTF-8"); //$NON-NLS-1$
            if (entryName != null) {
                out.putNextEntry(new ZipEntry(entryName));
                out.write(content);
            }
        }
        finally {
            out.close();
        }
        return file;
    }

    private static byte[] sign(byte[] data) throws Exception {
        UsrCln user = AccessManager.getInstance().getLoggedUser();
        // The key is chosen by the user's default serial, set on import, or is the first key when
        // no serial is set. It is opened with the same decrypted password that CrtManager used to
        // wrap it.
        KeyStore.PrivateKeyEntry key = CrtManager.getKeyEntry(user.certificates, user.decryptedPassword, user.defaultCertifID == null ? null : new BigInteger(user.defaultCertifID));
        X509Certificate certificate = (X509Certificate) key.getCertificate();
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        // The algorithm name is built from the key, so an RSA key gives "SHA256withRSA".
        generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider(BC).build("SHA256with" + key.getPrivateKey().getAlgorithm(), key.getPrivateKey(), certificate)); //$NON-NLS-1$
        generator.addCertificate(new JcaX509CertificateHolder(certificate));
        // The data is encapsulated, so verify can return it from the SignedData alone. The
        // signer's certificate is embedded, so the receiver needs no separate copy.
        return generator.generate(new CMSProcessableByteArray(data), true).getEncoded();
    }

    /**
     * @return the signed content, when every signature verifies against its certificate
     */
    private static byte[] verify(byte[] signedData) throws Exception {
        CMSSignedData signed = new CMSSignedData(signedData);
        Collection signers = signed.getSignerInfos().getSigners();
        // An empty signer set is rejected, since the loop below would otherwise pass with nothing
        // checked.
        if (signers.isEmpty()) throw new CMSException("Parcel is not signed"); //$NON-NLS-1$
        for (Iterator i = signers.iterator(); i.hasNext();) {
            SignerInformation signer = (SignerInformation) i.next();
            // Each signer's certificate is looked up among those embedded in the data, and the
            // first match is used.
            X509CertificateHolder certificate = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
            if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(certificate))) throw new CMSException("Bad signature of the parcel"); //$NON-NLS-1$
        }
        // Returns the content that sign encapsulated.
        return (byte[]) signed.getSignedContent().getContent();
    }

    private static byte[] decrypt(byte[] envelopedData) throws Exception {
        // Uses the newest stored "E" certificate, opened under the logged user's decrypted
        // passphrase.
        ClientCertif certif = CrtManager.getInstance().getClientCertif("E"); //$NON-NLS-1$
        if (certif == null) throw new CMSException("No decryption certificate of the box"); //$NON-NLS-1$
        KeyStore.PrivateKeyEntry key = CrtManager.getKeyEntry(certif.keyStore, AccessManager.getInstance().getLoggedUser().decryptedPassphrase, null);
        // The recipient entry is found by the issuer and serial of the box's "E" certificate. A
        // parcel encrypted for other certificates gives null.
        RecipientInformation recipient = new CMSEnvelopedData(envelopedData).getRecipientInfos().get(new JceKeyTransRecipientId((X509Certificate) key.getCertificate()));
        if (recipient == null) throw new CMSException("Parcel is not addressed to this box"); //$NON-NLS-1$
        return recipient.getContent(new JceKeyTransEnvelopedRecipient(key.getPrivateKey()).setProvider(BC));
    }
}
