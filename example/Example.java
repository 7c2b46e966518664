/*
 * Example of the standard order of REPEngine's calls, against the center stand-in, run in a new
 * working folder (see the README):
 *
 *   java -cp CLASSPATH Example.java CENTER_PORT KEYSTORE PASSWORD
 *
 * KEYSTORE is a PKCS#12 file whose key serves as the user's, the box's "A" and "E" keys, and whose
 * certificate the center's address file holds for box.alpha@rep.cz.
 */
import cz.i.rep.api.Attachments;
import cz.i.rep.api.REPEngine;
import cz.i.rep.common.ParcelCln;
import cz.i.rep.common.ParcelData;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

public class Example {

    /**
     * The calls run in the order they depend on: set up the client, create a user and log in, add
     * the keys, set the center, then send a parcel to the box itself and read it back. args[0] is
     * the center port, args[1] the PKCS#12 file, args[2] its password.
     */
    public static void main(String[] args) throws Exception {
        String box = "box.alpha@rep.cz";
        File key = new File(args[1]);
        REPEngine.initClient();
        System.out.println("initClient: done");
        REPEngine.createUser("user", "password", "Example User");
        System.out.println("createUser: user");
        // A user is logged in before the keys are added, since CrtManager wraps a box key under
        // the logged user's passphrase.
        REPEngine.login("user", "password");
        System.out.println("login: user");
        REPEngine.addPKCS12User(key, args[2]);
        REPEngine.addPKCS12Auth(key, args[2]);
        REPEngine.addPKCS12Encrypt(key, args[2]);
        System.out.println("addPKCS12User, addPKCS12Auth, addPKCS12Encrypt: " + key);
        REPEngine.setProperty(REPEngine.REP_ADDRESS, box);
        REPEngine.setProperty(REPEngine.REP_CENTER_ADDRESS, "localhost");
        REPEngine.setProperty(REPEngine.REP_CENTER_PORT, args[0]);
        REPEngine.storeProperties();
        System.out.println("setProperty, storeProperties: " + REPEngine.getProperty(REPEngine.REP_CENTER_ADDRESS) + ":" + REPEngine.getProperty(REPEngine.REP_CENTER_PORT));
        // Logging in again picks up the stored center address and the box's keys, as the printed
        // line states.
        REPEngine.login("user", "password");
        System.out.println("login again, with the box's certificate: user");
        System.out.println("getListAddress(\"alpha\"): " + REPEngine.getListAddress("alpha", null, null).length + " address(es)");
        System.out.println("downloadAddress: " + REPEngine.downloadAddress(box).getRepName());
        System.out.println("isValidAddress: " + REPEngine.isValidAddress(box));

        File file = new File("hello.txt");
        // The attachment is written into the working folder, so the example needs write access
        // there.
        Files.write(file.toPath(), "Hello, REP".getBytes());
        Attachments attachments = Attachments.createAttachments();
        attachments.add(file.getPath());
        // The parcel is addressed to the sending box, so the box's own "E" key can open it when it
        // comes back.
        ParcelCln sent = REPEngine.sendParcel("Example", "Example text", Collections.singletonList(box), attachments);
        System.out.println("sendParcel: " + sent.envelope.repID);

        List list = REPEngine.getParcelList();
        System.out.println("getParcelList: " + list.size() + " parcel(s)");
        for (Object o : list) {
            ParcelData data = (ParcelData) o;
            // Only the parcel just sent is opened; every other parcel in the list is skipped by
            // comparing repIDs.
            if (!data.getRepId().equals(sent.envelope.repID)) continue;
            ParcelCln got = REPEngine.getParcel(data);
            System.out.println("getParcel: \"" + got.envelope.subj + "\" from " + got.envelope.rpFrom + ": " + got.mailMessage);
            Attachments received = Attachments.parseFromParcel(got);
            for (int i = 0; i < received.size(); i++) {
                // Each attachment is read by name and printed as text, so the output should repeat
                // "Hello, REP".
                System.out.println("attachment " + received.getName(i) + ": " + new String(received.getInputStream(received.getName(i)).readAllBytes()));
            }
            received.close();
        }
        REPEngine.closeClient();
        System.out.println("closeClient: done");
    }
}
