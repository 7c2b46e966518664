/*
 * Public-field record of a local user as UsrDirCln reads and writes it. Store there saves
 * encryptedPassphrase in the rpbxKeysPassp column and never writes decryptedPassword or
 * decryptedPassphrase, which live only in memory.
 */
package cz.i.rep.common;

/**
 * A user of the client. The box passphrase, which protects the box's certificates, is stored
 * encrypted with the user's password.
 */
public class UsrCln {

    public Integer id;
    public String fullName;
    public String userName;
    public String passwordHash;
    /** PKCS#12 of the user's signing keys under the user's password */
    public byte[] certificates;
    public String usrRole;
    public boolean isValid;
    public String encryptedPassphrase;
    /** serial number, in decimal, of the default certificate */
    public String defaultCertifID;
    public String certifStrategy;
    public String decryptedPassword;
    public String decryptedPassphrase;
}
