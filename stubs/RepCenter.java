/*
 * Stand-in for the REP application center, for tests and hand runs; JDK only.
 *
 *   java stubs/RepCenter.java PORT DATA_DIR KEYSTORE PASSWORD
 *
 * Serves HTTPS on 127.0.0.1:PORT with the key of the PKCS#12 KEYSTORE. Its address directory is
 * DATA_DIR/addresses, a line an address: repName;company;companyIco;certificate file (DER, relative
 * to DATA_DIR). Sent parcel files are kept in DATA_DIR as REPID.parcel, their envelopes in memory.
 *   /sendmail  stores the posted parcel for each rpTo address; answers OK or ERROR: reason.
 *   /fetchmail answers the parcel repID of the posted envelope for the box rpFrom, as it was sent,
 *              and marks it downloaded ("D") for that box; or ERROR: reason.
 *   /soap      the directory and parcel list calls; one body element named after the method, its
 *              children named after the parameters.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RepCenter {

    /** a parcel in the inbox of one box */
    static class Stored {
        String box;
        Properties envelope;
        File file;
        String status = "N";
    }

    static File dataDir;
    static final List<String[]> addresses = new ArrayList<>();
    static final List<Properties> sent = new ArrayList<>();
    static final List<Stored> inbox = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        dataDir = new File(args[1]);
        for (String line : Files.readAllLines(new File(dataDir, "addresses").toPath())) {
            String[] f = line.split(";", -1);
            if (f.length < 4) continue;
            byte[] der = Files.readAllBytes(new File(dataDir, f[3].trim()).toPath());
            addresses.add(new String[] { f[0].trim(), f[1].trim(), f[2].trim(), Base64.getEncoder().encodeToString(der) });
        }
        char[] password = args[3].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[2])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/sendmail", ex -> handle(ex, false));
        server.createContext("/fetchmail", ex -> handle(ex, true));
        server.createContext("/soap", RepCenter::soap);
        server.start();
        System.out.println("RepCenter listening on https://127.0.0.1:" + args[0]);
    }

    static void handle(HttpExchange ex, boolean fetch) throws IOException {
        byte[] answer;
        try {
            byte[] parcel = ex.getRequestBody().readAllBytes();
            answer = fetch ? fetchmail(envelope(parcel)) : sendmail(parcel);
        }
        catch (Exception e) {
            answer = ("ERROR: " + e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8);
        }
        reply(ex, 200, "application/octet-stream", answer);
    }

    static byte[] sendmail(byte[] parcel) throws IOException {
        Properties envelope = envelope(parcel);
        String[] to = envelope.getProperty("rpTo", "").split(",");
        for (String box : to) {
            if (address(box.trim()) < 0) return ("ERROR: unknown REP address " + box + "\n").getBytes(StandardCharsets.UTF_8);
        }
        File file = new File(dataDir, envelope.getProperty("repID").replaceAll("[^\\w.-]", "_") + ".parcel");
        Files.write(file.toPath(), parcel);
        sent.add(envelope);
        for (String box : to) {
            Stored stored = new Stored();
            stored.box = box.trim();
            stored.envelope = envelope;
            stored.file = file;
            inbox.add(stored);
        }
        return "OK\n".getBytes(StandardCharsets.UTF_8);
    }

    static byte[] fetchmail(Properties instruction) throws IOException {
        for (Stored stored : inbox) {
            if (stored.box.equals(instruction.getProperty("rpFrom")) && stored.envelope.getProperty("repID").equals(instruction.getProperty("repID"))) {
                stored.status = "D";
                return Files.readAllBytes(stored.file.toPath());
            }
        }
        return ("ERROR: no parcel " + instruction.getProperty("repID") + " for " + instruction.getProperty("rpFrom") + "\n").getBytes(StandardCharsets.UTF_8);
    }

    static void soap(HttpExchange ex) throws IOException {
        StringBuilder out = new StringBuilder();
        String method = "";
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement();
            Element call = child(child(envelope, "Body"), null);
            method = call.getLocalName();
            Map<String, String> p = new HashMap<>();
            for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) p.put(n.getLocalName(), n.getTextContent().trim());
            }
            String box = p.get("address");
            Predicate<Stored> ofBox = s -> s.box.equals(box) && matches(s.envelope.getProperty("repType"), p.get("type"), true);
            switch (method) {
            case "getRepAddressList":
                for (int i = 0; i < addresses.size(); i++) {
                    String[] a = addresses.get(i);
                    if (matches(a[0], p.get("name"), false) && matches(a[1], p.get("company"), false) && matches(a[2], p.get("ico"), false)) out.append(addressXml(i));
                }
                break;
            case "getRepAddress":
                int id = Integer.parseInt(p.get("id"));
                if (id >= 1 && id <= addresses.size()) out.append(addressXml(id - 1));
                break;
            case "getParcelDataListInboxTotalCount":
                out.append("<count>").append(inbox.stream().filter(ofBox.and(s -> matches(s.status, p.get("status"), true))).count()).append("</count>");
                break;
            case "getParcelDataListInbox":
                page(out, inbox.stream().filter(ofBox.and(s -> matches(s.status, p.get("status"), true))).toList(), p);
                break;
            case "getParcelDataListInboxExpired":
                page(out, inbox.stream().filter(s -> s.box.equals(box) && s.status.equals("N") && expired(s.envelope)).toList(), p);
                break;
            case "getParcelDataListSent":
                List<Stored> mine = new ArrayList<>();
                for (Properties e : sent) {
                    if (!box.equals(e.getProperty("rpFrom")) || !matches(e.getProperty("repType"), p.get("type"), true)) continue;
                    Stored s = new Stored();
                    s.envelope = e;
                    s.status = inbox.stream().allMatch(r -> r.envelope != e || r.status.equals("D")) ? "D" : "N";
                    mine.add(s);
                }
                page(out, mine, p);
                break;
            default:
                throw new IllegalArgumentException("unknown method " + method);
            }
            out.insert(0, "<rep:" + method + "Response xmlns:rep=\"urn:rep\">").append("</rep:" + method + "Response>");
        }
        catch (Exception e) {
            out = new StringBuilder("<S:Fault><faultcode>S:Client</faultcode><faultstring>" + esc(method + ": " + e) + "</faultstring></S:Fault>");
        }
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>" + out + "</S:Body></S:Envelope>";
        reply(ex, out.indexOf("<S:Fault>") == 0 ? 500 : 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    /** An empty filter matches all; else the exact value, or a case-insensitive substring. */
    static boolean matches(String value, String filter, boolean exact) {
        if (filter == null || filter.isEmpty()) return true;
        if (value == null) return false;
        return exact ? value.equals(filter) : value.toLowerCase().contains(filter.toLowerCase());
    }

    static boolean expired(Properties envelope) {
        Matcher m = Pattern.compile("expirationPeriod=(\\d+)").matcher(envelope.getProperty("params", ""));
        String date = envelope.getProperty("dispatchDate");
        if (!m.find() || date == null) return false;
        return Timestamp.valueOf(date).getTime() + Long.parseLong(m.group(1)) * 24 * 3600 * 1000 < System.currentTimeMillis();
    }

    static void page(StringBuilder out, List<Stored> list, Map<String, String> p) {
        int from = Math.max(0, Integer.parseInt(p.get("from")));
        long to = Math.min(Long.parseLong(p.get("to")) + 1, list.size());
        for (int i = from; i < to; i++) {
            Stored s = list.get(i);
            out.append("<parcel>").append(el("repId", s.envelope.getProperty("repID"))).append(el("subj", s.envelope.getProperty("subj")))
                    .append(el("rpFrom", s.envelope.getProperty("rpFrom"))).append(el("rpType", s.envelope.getProperty("repType")))
                    .append(el("parcelStatus", s.status)).append(el("dispatchDate", s.envelope.getProperty("dispatchDate"))).append("</parcel>");
        }
    }

    static String addressXml(int index) {
        String[] a = addresses.get(index);
        return "<address>" + el("id", String.valueOf(index + 1)) + el("repName", a[0]) + el("company", a[1]) + el("companyIco", a[2]) + el("certificate", a[3]) + "</address>";
    }

    static int address(String repName) {
        for (int i = 0; i < addresses.size(); i++) {
            if (addresses.get(i)[0].equals(repName)) return i;
        }
        return -1;
    }

    static Properties envelope(byte[] parcel) throws IOException {
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(parcel));
        for (ZipEntry e; (e = in.getNextEntry()) != null;) {
            if (e.getName().equals("envelope.xml")) {
                Properties envelope = new Properties();
                envelope.loadFromXML(new ByteArrayInputStream(in.readAllBytes()));
                return envelope;
            }
        }
        throw new IOException("no envelope.xml in the parcel");
    }

    static Element child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) return (Element) n;
        }
        throw new IllegalArgumentException("no element " + localName + " in " + parent.getLocalName());
    }

    static String el(String name, String value) {
        return "<" + name + ">" + esc(value == null ? "" : value) + "</" + name + ">";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
