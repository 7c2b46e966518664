/*
 * Holds the one logged user that the whole client shares, and turns user secrets into their stored
 * forms. A password becomes a Base64 SHA-256 hash. A passphrase becomes a Base64 blob encrypted
 * with AES-GCM under a key derived from the password. getEncryptedPassPhrase and
 * getDecryptedPassPhrase are inverses. The blob carries its own salt and IV, so the password alone
 * is enough to get the passphrase back.
 */
package cz.i.rep.client;

import cz.i.rep.common.UsrCln;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The logged user and the hashing and encryption of user secrets.
 */
public class AccessManager {

    /**
     * Created lazily by getInstance and never replaced, so every caller reads and sets the same
     * logged user.
     */
    private static AccessManager instance;
    private UsrCln loggedUser;

    public static synchronized AccessManager getInstance() {
        if (instance == null) instance = new AccessManager();
        return instance;
    }

    public UsrCln getLoggedUser() {
        return loggedUser;
    }

    public void setLoggedUser(UsrCln loggedUser) {
        this.loggedUser = loggedUser;
    }

    public static byte[] getUTF8Bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * @return Base64 of the SHA-256 of the UTF-8 password
     */
    public static String getHashBase64Encoded(String password) throws GeneralSecurityException {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(getUTF8Bytes(password))); //$NON-NLS-1$
    }

    /**
     * Encrypts the passphrase with a key derived from the password: Base64 of salt, IV and the
     * AES-GCM cipher text.
     */
    public static String getEncryptedPassPhrase(String password, String passphrase) throws GeneralSecurityException {
        // Salt and IV are drawn fresh on each call, so encrypting the same passphrase twice gives
        // two different blobs. Together they make the 28-byte header that decryption reads back by
        // position.
        byte[] salt = new byte[16];
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(salt);
        new SecureRandom().nextBytes(iv);
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(getUTF8Bytes(passphrase));
        // Layout: bytes 0–15 are the salt, 16–27 the IV, and from 28 the cipher text with the
        // 16-byte GCM tag appended by doFinal. For example, a 10-byte passphrase gives 28 + 10 +
        // 16 = 54 bytes before Base64.
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(28 + encrypted.length).put(salt).put(iv).put(encrypted).array());
    }

    public static String getDecryptedPassPhrase(String password, String encryptedPassphrase) throws GeneralSecurityException {
        byte[] data = Base64.getDecoder().decode(encryptedPassphrase);
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, password, java.util.Arrays.copyOf(data, 16), java.util.Arrays.copyOfRange(data, 16, 28));
        // A wrong password or an altered blob fails the GCM tag check, so doFinal throws instead
        // of returning wrong text.
        return new String(cipher.doFinal(data, 28, data.length - 28), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String password, byte[] salt, byte[] iv) throws GeneralSecurityException {
        // A 256-bit AES key is derived with PBKDF2 over 65536 iterations. That cost is paid on
        // every encrypt and every decrypt.
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), salt, 65536, 256)).getEncoded(); //$NON-NLS-1$
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding"); //$NON-NLS-1$
        // The 128-bit tag length must match on both sides, since the same helper builds both
        // ciphers.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv)); //$NON-NLS-1$
        return cipher;
    }
}
