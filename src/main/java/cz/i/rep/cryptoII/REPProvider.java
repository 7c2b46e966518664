/*
 * Adds BouncyCastle to the JCA provider list once; later calls find it already there and do
 * nothing. Synchronization keeps two threads from adding it twice.
 */
package cz.i.rep.cryptoII;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Registers BouncyCastle as a JCA provider.
 */
public class REPProvider {

    public static synchronized void register() {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) Security.addProvider(new BouncyCastleProvider());
    }
}
