/*
 * Extends the center's address with local-only data, a display name and a comment. The center's id
 * is kept apart in idRepDir, so the inherited id can hold the local row's id. The class also
 * parses the stored DER bytes into an X.509 certificate and checks whether it has expired.
 */
package cz.i.rep.common;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * A REP address stored in the local directory: its id is the local one, {@link #idRepDir} the
 * center's.
 */
public class RepAddressCln extends RepAddress {

    public Integer idRepDir;
    private String displayedName;
    private String comment;

    public RepAddressCln() {
    }

    /**
     * The center's id moves to idRepDir, and the inherited id stays null until RepDir.addAddress
     * sets it from the insert. The certificate array is shared, not copied.
     */
    public RepAddressCln(RepAddress address) {
        idRepDir = address.getId();
        setRepName(address.getRepName());
        setCompany(address.getCompany());
        setCompanyIco(address.getCompanyIco());
        setCertificate(address.getCertificate());
    }

    public String getDisplayedName() {
        return displayedName;
    }

    public void setDisplayedName(String displayedName) {
        this.displayedName = displayedName;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * False for both a null and an empty array; check it before calling getX509Certificate, which
     * fails on either.
     */
    public boolean hasCertificate() {
        return getCertificate() != null && getCertificate().length > 0;
    }

    public X509Certificate getX509Certificate() throws CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(getCertificate())); //$NON-NLS-1$
    }

    /**
     * Expired means the notAfter date lies before the current time; bytes that cannot be parsed
     * raise CertificateException instead of giving a result.
     */
    public boolean certificateExpired() throws CertificateException {
        return getX509Certificate().getNotAfter().before(new Date());
    }
}
