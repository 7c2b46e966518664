/*
 * Gives the API tests their shared setup: a fresh local store with a logged-in box, a separate JVM
 * serving the center on a free local port, and a helper that turns an expected RKAException into
 * its code. startCenter must run before newBox, because newBox writes centerPort into the store
 * properties. The static fields are shared by every test of a class, and each startCenter call
 * overwrites them.
 */
package cz.i.rep.api;

import cz.i.rep.client.AccessManager;
import cz.i.rep.client.REPClient;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.AfterClass;

/**
 * A new local store in the working directory, a box on it, and the center stand-in as a child
 * process.
 */
public abstract class RepTestSupport {

    /**
     * Resolved against the project.dir system property, or the working directory when it is unset;
     * it holds the keystore and the files copied into each center directory.
     */
    static final File DATA = new File(System.getProperty("project.dir", "."), "stubs/data");
    static final File KEY = new File(DATA, "key.p12");
    static final String KEY_PASS = "secret";
    static final String BOX = "box.alpha@rep.cz";
    static Process center;
    static File centerDir;
    static int centerPort;

    static void newStore() throws Exception {
        // The client is closed before db and temp (relative to the working directory) are removed.
        // repPropsDB and the logged user are reset so that initClient starts with nothing cached
        // from the previous store.
        REPEngine.closeClient();
        delete(new File("db"));
        delete(new File("temp"));
        REPClient.repPropsDB = null;
        AccessManager.getInstance().setLoggedUser(null);
        REPEngine.initClient();
    }

    /** A new store with its user logged in, the certificates imported and the center set. */
    static void newBox() throws Exception {
        newStore();
        REPEngine.createUser("user", "pass", "Test User");
        REPEngine.setProperty(REPEngine.REP_ADDRESS, BOX);
        REPEngine.setProperty(REPEngine.REP_CENTER_ADDRESS, "localhost");
        REPEngine.setProperty(REPEngine.REP_CENTER_PORT, String.valueOf(centerPort));
        // The first login lets the three PKCS#12 imports run as the new user; the second login
        // comes once the user, auth and encryption certificates are all imported.
        REPEngine.login("user", "pass");
        REPEngine.addPKCS12User(KEY, KEY_PASS);
        REPEngine.addPKCS12Auth(KEY, KEY_PASS);
        REPEngine.addPKCS12Encrypt(KEY, KEY_PASS);
        REPEngine.login("user", "pass");
    }

    static void startCenter() throws Exception {
        centerPort = freePort();
        // Each call makes a new directory under the working directory and copies every file of
        // DATA into it, so the center works on its own copy.
        centerDir = Files.createTempDirectory(new File(".").toPath(), "center").toFile();
        for (File f : DATA.listFiles()) {
            Files.copy(f.toPath(), new File(centerDir, f.getName()).toPath());
        }
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        // Runs RepCenter.java from DATA's parent folder as a single-file source program with the
        // current JDK's java. The arguments are port, directory, keystore and password, and
        // inheritIO sends its output to the test console.
        center = new ProcessBuilder(java, new File(DATA.getParentFile(), "RepCenter.java").getPath(), String.valueOf(centerPort), centerDir.getPath(), KEY.getPath(), KEY_PASS).inheritIO().start();
        // Polls up to 300 times with 100 ms pauses, about 30 s in all; the first TCP connect that
        // succeeds returns.
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket("127.0.0.1", centerPort)) {
                return;
            }
            catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("center stand-in did not start");
    }

    @AfterClass
    public static void stopCenter() throws Exception {
        if (center != null) center.destroy();
        // Clearing the field makes a second call do nothing.
        center = null;
    }

    static int freePort() throws Exception {
        // Port 0 lets the OS pick a free port. The socket closes on return, so the number is only
        // known to have been free at that moment.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static void delete(File dir) throws Exception {
        if (!dir.exists()) return;
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            // Reverse path order puts children before their directory, so each directory is
            // already empty when it is deleted; failed deletes are ignored.
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    /**
     * Returns e.code of an RKAException. Any other exception, or a normal return, fails the test,
     * e.g. code(() -> attachments.add("missing.txt")) gives 15.
     */
    static int code(ThrowingRunnable call) {
        try {
            call.run();
        }
        catch (RKAException e) {
            return e.code;
        }
        catch (Exception e) {
            throw new AssertionError("not an RKAException", e);
        }
        throw new AssertionError("no RKAException");
    }

    /**
     * Unlike Runnable, lets the lambdas passed to code throw checked exceptions.
     */
    interface ThrowingRunnable {
        void run() throws Exception;
    }
}
