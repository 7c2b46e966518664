/*
 * Sends each center query as a synchronous SOAP request to the client's SOAP url and turns the
 * answer into RepAddress or ParcelData beans. Every public method goes through call, which builds
 * the request body, sends it on a fresh connection and returns the first element of the answer
 * body. addresses and parcels then map the named children of that element, using children and text
 * to find them by local name.
 */
package cz.i.rep.client.soap;

import cz.i.rep.client.REPClient;
import cz.i.rep.common.ParcelData;
import cz.i.rep.common.RepAddress;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The SOAP calls of the application center. Each call sends one body element named after the
 * method, with a child for each parameter; a null or empty filter matches all. The indexes of a
 * list are 0-based and inclusive.
 */
public class SOAPDataProvider {

    /**
     * The namespace given, with the rep prefix, to the method element that call builds.
     */
    static final String NS = "urn:rep"; //$NON-NLS-1$

    public static List getRepAddressList(String nameFilter, String companyFilter, String companyIcoFilter) throws SOAPException {
        return addresses(call("getRepAddressList", new String[] { "name", "company", "ico" }, new Object[] { nameFilter, companyFilter, companyIcoFilter })); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    public static RepAddress getRepAddress(Integer id) throws SOAPException {
        List list = addresses(call("getRepAddress", new String[] { "id" }, new Object[] { id })); //$NON-NLS-1$ //$NON-NLS-2$
        // An empty answer list becomes a SOAPException, so callers never get a null address.
        if (list.isEmpty()) throw new SOAPException("No REP address " + id); //$NON-NLS-1$
        return (RepAddress) list.get(0);
    }

    public static int getParcelDataListInboxTotalCount(String address, String rpType) throws SOAPException {
        // Delegates with a null status, which call sends as an empty status element.
        return getParcelDataListInboxTotalCount(address, rpType, null);
    }

    public static int getParcelDataListInboxTotalCount(String address, String rpType, String status) throws SOAPException {
        Element answer = call("getParcelDataListInboxTotalCount", new String[] { "address", "type", "status" }, new Object[] { address, rpType, status }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        // Expects a count child holding a decimal integer. A missing child gives null, and
        // parseInt then throws NumberFormatException, which is unchecked and not a SOAPException.
        return Integer.parseInt(text(answer, "count")); //$NON-NLS-1$
    }

    public static List getParcelDataListInbox(String address, int from, int to, String rpType) throws SOAPException {
        return getParcelDataListInbox(address, from, to, rpType, null);
    }

    public static List getParcelDataListInbox(String address, int from, int to, String rpType, String status) throws SOAPException {
        // from and to are autoboxed and sent with toString; for example, from 0 and to 19 request
        // the first twenty parcels because both ends are inclusive.
        return parcels(call("getParcelDataListInbox", new String[] { "address", "from", "to", "type", "status" }, new Object[] { address, from, to, rpType, status })); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
    }

    public static List getParcelDataListInboxExpired(String address, int from, int to) throws SOAPException {
        return parcels(call("getParcelDataListInboxExpired", new String[] { "address", "from", "to" }, new Object[] { address, from, to })); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    public static List getParcelDataListSent(String address, int from, int to, String rpType) throws SOAPException {
        return parcels(call("getParcelDataListSent", new String[] { "address", "from", "to", "type" }, new Object[] { address, from, to, rpType })); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    }

    /**
     * @return the answer's body element
     * @throws SOAPException also for a fault
     */
    private static Element call(String method, String[] names, Object[] values) throws SOAPException {
        SOAPMessage request = MessageFactory.newInstance().createMessage();
        SOAPElement element = request.getSOAPBody().addChildElement(method, "rep", NS); //$NON-NLS-1$
        for (int i = 0; i < names.length; i++) {
            // Each value is written with toString, and a null is written as empty text. Parameters
            // are positional, so names[i] pairs with values[i] and values must be at least as long
            // as names.
            element.addChildElement(names[i]).addTextNode(values[i] == null ? "" : values[i].toString()); //$NON-NLS-1$
        }
        SOAPConnection connection = SOAPConnectionFactory.newInstance().createConnection();
        try {
            // The endpoint is read from the REPClient singleton on every call, so a changed url
            // takes effect on the next request.
            SOAPBody body = connection.call(request, REPClient.getInstance().getSoapUrl()).getSOAPBody();
            if (body.hasFault()) throw new SOAPException(body.getFault().getFaultString());
            // The first element child of the body is taken as the answer, whatever its name; an
            // empty body throws IndexOutOfBoundsException.
            return (Element) children(body, null).get(0);
        }
        finally {
            // Each call makes its own SOAP connection and closes it here, even after a fault.
            connection.close();
        }
    }

    private static List addresses(Element answer) {
        List result = new ArrayList();
        for (Object o : children(answer, "address")) { //$NON-NLS-1$
            Element e = (Element) o;
            RepAddress address = new RepAddress();
            address.setId(Integer.valueOf(text(e, "id"))); //$NON-NLS-1$
            address.setRepName(text(e, "repName")); //$NON-NLS-1$
            address.setCompany(text(e, "company")); //$NON-NLS-1$
            address.setCompanyIco(text(e, "companyIco")); //$NON-NLS-1$
            String certificate = text(e, "certificate"); //$NON-NLS-1$
            // The MIME decoder skips line breaks in the Base64 text. An absent or empty
            // certificate is kept as null rather than an empty array.
            address.setCertificate(certificate == null || certificate.isEmpty() ? null : Base64.getMimeDecoder().decode(certificate));
            result.add(address);
        }
        return result;
    }

    private static List parcels(Element answer) {
        List result = new ArrayList();
        for (Object o : children(answer, "parcel")) { //$NON-NLS-1$
            Element e = (Element) o;
            ParcelData parcel = new ParcelData();
            parcel.setRepId(text(e, "repId")); //$NON-NLS-1$
            parcel.setSubj(text(e, "subj")); //$NON-NLS-1$
            parcel.setRpFrom(text(e, "rpFrom")); //$NON-NLS-1$
            parcel.setRpType(text(e, "rpType")); //$NON-NLS-1$
            parcel.setParcelStatus(text(e, "parcelStatus")); //$NON-NLS-1$
            String date = text(e, "dispatchDate"); //$NON-NLS-1$
            // The date must be in the Timestamp.valueOf form yyyy-mm-dd hh:mm:ss[.f...]; any other
            // text throws IllegalArgumentException.
            parcel.setDispatchDate(date == null || date.isEmpty() ? null : Timestamp.valueOf(date));
            result.add(parcel);
        }
        return result;
    }

    /**
     * @return the child elements of the local name, all with null
     */
    private static List children(Element parent, String name) {
        List result = new ArrayList();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Matches by local name, so the answer's namespace prefix does not matter; text and
            // whitespace nodes are skipped.
            if (n instanceof Element && (name == null || name.equals(n.getLocalName()))) result.add(n);
        }
        return result;
    }

    private static String text(Element parent, String name) {
        List list = children(parent, name);
        // Gives null when the child is absent, and its full text content, possibly empty, when it
        // is present.
        return list.isEmpty() ? null : ((Element) list.get(0)).getTextContent();
    }
}
