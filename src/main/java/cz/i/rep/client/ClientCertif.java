/*
 * Plain data row of rp_tClientCertif: the generated id, the type code and the PKCS#12 bytes,
 * filled by CrtManager.
 */
package cz.i.rep.client;

/**
 * A certificate of the box with its key: type "A" authenticates the box to the center, type "E"
 * decrypts the parcels addressed to it. The key store is PKCS#12 under the box passphrase.
 */
public class ClientCertif {

    public Integer id;
    public String type;
    public byte[] keyStore;
}
