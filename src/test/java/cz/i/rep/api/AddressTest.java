/*
 * Checks the address API against a test center. It covers searching addresses by name, company and
 * Ico, and downloading an address into the local directory. It also covers judging an address
 * valid by its stored certificate and reaching the center through proxy settings.
 */
package cz.i.rep.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cz.i.rep.common.RepAddress;
import cz.i.rep.common.RepAddressCln;
import cz.i.rep.common.RepDir;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class AddressTest extends RepTestSupport {

    /**
     * One center serves the whole class, while each test starts from a new box.
     */
    @BeforeClass
    public static void center() throws Exception {
        startCenter();
    }

    @Before
    public void box() throws Exception {
        newBox();
    }

    @Test
    public void getListAddressFiltersByNameCompanyAndIco() throws Exception {
        // Name matching ignores case here, and an empty Ico string filters nothing, just like
        // null.
        assertEquals(2, REPEngine.getListAddress("ALPHA", null, "").length);
        RepAddress[] beta = REPEngine.getListAddress(null, "beta", null);
        assertEquals(1, beta.length);
        assertEquals(Integer.valueOf(2), beta[0].getId());
        assertEquals("box.beta@rep.cz", beta[0].getRepName());
        assertEquals("Beta a.s.", beta[0].getCompany());
        assertEquals("87654321", beta[0].getCompanyIco());
        assertArrayEquals(Files.readAllBytes(new File(DATA, "expired.der").toPath()), beta[0].getCertificate());
        // The Ico filter narrows the two alpha matches to one.
        assertEquals("box.alphabet@rep.cz", REPEngine.getListAddress("alpha", null, "1122")[0].getRepName());
        // Name and company filters both apply, and no address matches both.
        assertEquals(0, REPEngine.getListAddress("alpha", "Beta", null).length);
    }

    @Test
    public void downloadAddressStoresThenUpdatesKeepingLocalData() throws Exception {
        // The first download inserts a local row whose local id is separate from the center's id
        // 1, which is kept in idRepDir.
        RepAddressCln first = REPEngine.downloadAddress(BOX);
        RepAddressCln stored = RepDir.getRepAddressCln(BOX);
        assertEquals(first.getId(), stored.getId());
        assertEquals(Integer.valueOf(1), stored.idRepDir);
        assertArrayEquals(Files.readAllBytes(new File(DATA, "key.der").toPath()), stored.getCertificate());
        stored.setDisplayedName("Mine");
        stored.setComment("kept");
        RepDir.getInstance().updateAddress(stored);
        // A second download of a stored name reuses its row with the same id and leaves the local
        // display name and comment as they were set.
        RepAddressCln again = REPEngine.downloadAddress(BOX);
        assertEquals(stored.getId(), again.getId());
        assertEquals("Mine", RepDir.getRepAddressCln(BOX).getDisplayedName());
        assertEquals("kept", RepDir.getRepAddressCln(BOX).getComment());
        // A mere prefix of a name is not found; the expected code is 18.
        assertEquals(18, code(() -> REPEngine.downloadAddress("box.alph")));
    }

    @Test
    public void isValidAddressNeedsStoredUnexpiredCertificate() throws Exception {
        REPEngine.downloadAddress(BOX);
        REPEngine.downloadAddress("box.beta@rep.cz");
        assertTrue(REPEngine.isValidAddress(BOX));
        assertFalse(REPEngine.isValidAddress("box.beta@rep.cz"));
        assertFalse(REPEngine.isValidAddress("box.alphabet@rep.cz"));
    }

    @Test
    public void proxySettingsApplyAfterLogin() throws Exception {
        // The proxy points at an unused local port, so connecting through it fails. Settings take
        // effect only at login, hence a login after each change.
        REPEngine.setProperty(REPEngine.REP_USE_PROXY, "true");
        REPEngine.setProperty(REPEngine.REP_PROXY_ADDRESS, "127.0.0.1");
        REPEngine.setProperty(REPEngine.REP_PROXY_PORT, String.valueOf(freePort()));
        REPEngine.setProperty(REPEngine.REP_PROXY_EXCEPTION_LIST, "example.org");
        try {
            REPEngine.login("user", "pass");
            // The center is not yet in the exception list, which gives code 19; adding localhost
            // lets the next login bypass the proxy.
            assertEquals(19, code(() -> REPEngine.getListAddress("alpha", null, null)));
            REPEngine.setProperty(REPEngine.REP_PROXY_EXCEPTION_LIST, "example.org, localhost");
            REPEngine.login("user", "pass");
            assertEquals(2, REPEngine.getListAddress("alpha", null, null).length);
        }
        finally {
            // The proxy is switched off and applied by a fresh login so that later tests are not
            // routed through it.
            REPEngine.setProperty(REPEngine.REP_USE_PROXY, null);
            REPEngine.login("user", "pass");
        }
    }
}
