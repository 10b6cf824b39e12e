// Stand-in, not project code: the WS-Trust request reading of the federation server and token service stand-ins.
package stubs.federation;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Part of the stand-ins for the federation server and the security token service (see
 * FederationStandIns): what they read of a WS-Trust request, a bare wst:RequestSecurityToken or a
 * SOAP envelope holding one in its body and wsse:UsernameToken elements in its wsse:Security
 * header. Read: the request type, the AppliesTo address, the lifetime, the TicketType and LoginAs
 * request claims, the header user name tokens and the DelegateTo token (a user name token or an
 * X.509 binary security token, whose subject CN is the user).
 */
public class IssueRequest {

    static final String SOAP11_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

    /** A user name and password (null when the token carries none) */
    public static class Credentials {
        public final String username;
        public final String password;

        Credentials(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }

    public String requestType;
    public String appliesTo;
    public String ticketType;
    public String loginAs;
    public Date created;
    public Date expires;
    /** The wsse:UsernameToken elements of the security header, in document order */
    public final List<Credentials> headerTokens = new ArrayList<Credentials>();
    /** The user the DelegateTo token names, or null */
    public Credentials delegateTo;

    /**
     * @throws Exception when the text is no XML, or neither an RST nor a SOAP envelope with one
     */
    public static IssueRequest parse(String xml) throws Exception {
        return parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    public static IssueRequest parse(InputStream xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = dbf.newDocumentBuilder().parse(xml).getDocumentElement();
        IssueRequest request = new IssueRequest();
        Element rst = root;
        if (is(root, SOAP11_NS, "Envelope")) {
            Element security = child(child(root, SOAP11_NS, "Header"), WSSE_NS, "Security");
            for (Element token : children(security, WSSE_NS, "UsernameToken")) {
                request.headerTokens.add(usernameToken(token));
            }
            rst = firstChild(child(root, SOAP11_NS, "Body"));
        }
        if (rst == null || !"RequestSecurityToken".equals(rst.getLocalName())) {
            throw new Exception("No wst:RequestSecurityToken");
        }
        String wst = rst.getNamespaceURI();
        request.requestType = text(child(rst, wst, "RequestType"));
        Element appliesTo = child(rst, TokenIssuer.WSP_NS, "AppliesTo");
        Element epr = firstChild(appliesTo);
        request.appliesTo = text(epr != null && "EndpointReference".equals(epr.getLocalName())
                ? child(epr, epr.getNamespaceURI(), "Address") : epr);
        Element lifetime = child(rst, wst, "Lifetime");
        request.created = date(text(child(lifetime, TokenIssuer.WSU_NS, "Created")));
        request.expires = date(text(child(lifetime, TokenIssuer.WSU_NS, "Expires")));
        for (Element claim : children(child(rst, wst, "Claims"), null, null)) {
            if ("TicketType".equals(claim.getLocalName())) {
                request.ticketType = text(claim);
            } else if ("LoginAs".equals(claim.getLocalName())) {
                request.loginAs = text(claim);
            }
        }
        Element delegated = firstChild(child(rst, wst, "DelegateTo"));
        if (is(delegated, WSSE_NS, "UsernameToken")) {
            request.delegateTo = usernameToken(delegated);
        } else if (is(delegated, WSSE_NS, "BinarySecurityToken")) {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(Base64.getMimeDecoder().decode(text(delegated))));
            for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    request.delegateTo = new Credentials(String.valueOf(rdn.getValue()), null);
                }
            }
        }
        return request;
    }

    private static Credentials usernameToken(Element token) {
        Element password = child(token, WSSE_NS, "Password");
        return new Credentials(text(child(token, WSSE_NS, "Username")), password == null ? null : text(password));
    }

    private static Date date(String text) throws Exception {
        return text == null ? null : DatatypeFactory.newInstance().newXMLGregorianCalendar(text).toGregorianCalendar()
                .getTime();
    }

    private static boolean is(Element e, String ns, String localName) {
        return e != null && localName.equals(e.getLocalName()) && ns.equals(e.getNamespaceURI());
    }

    private static List<Element> children(Element parent, String ns, String localName) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && (localName == null || is((Element) n, ns, localName))) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static Element child(Element parent, String ns, String localName) {
        List<Element> list = children(parent, ns, localName);
        return list.isEmpty() ? null : list.get(0);
    }

    private static Element firstChild(Element parent) {
        return child(parent, null, null);
    }

    private static String text(Element e) {
        return e == null ? null : e.getTextContent().trim();
    }
}
