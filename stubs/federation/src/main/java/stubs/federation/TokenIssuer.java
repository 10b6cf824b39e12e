// Stand-in, not project code: the user table and token signing of the federation server and token service stand-ins.
package stubs.federation;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.signature.XMLSignature;
import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLAttribute;
import org.opensaml.SAMLAttributeStatement;
import org.opensaml.SAMLAudienceRestrictionCondition;
import org.opensaml.SAMLAuthenticationStatement;
import org.opensaml.SAMLConfig;
import org.opensaml.SAMLNameIdentifier;
import org.opensaml.SAMLSubject;
import org.w3c.dom.Node;

/**
 * Part of the stand-ins for the federation server and the security token service (see
 * FederationStandIns): the user table both check passwords against, and the minting of the
 * signed SAML 1.1 assertion both hand out. The user table is the classpath resource
 * federation-standin-users.properties (name=password); the signing key is alias "sts" of the test
 * keystore federation-standin.jks (JKS, password "changeit"), whose certificate travels in the
 * signature's KeyInfo.
 */
public class TokenIssuer {

    /** Issuer of every assertion; the same name MockGatekeeperSPIProvider uses */
    public static final String ISSUER = "https://localhost/TokenService/services/Trust";

    public static final String SAML1_NS = "urn:oasis:names:tc:SAML:1.0:assertion";
    public static final String TOKEN_TYPE = SAML1_NS + "#Assertion";
    /** Namespace of the claims the gatekeeper reads from an assertion, TicketType among them */
    public static final String CLAIMS_NS = "http://www.eclipse.org/alf/sso/1.0/claims";
    public static final String TICKET_TYPE = "TicketType";
    public static final String WST_NS = "http://schemas.xmlsoap.org/ws/2005/02/trust";
    public static final String WSP_NS = "http://schemas.xmlsoap.org/ws/2004/09/policy";
    public static final String WSA_NS = "http://schemas.xmlsoap.org/ws/2004/08/addressing";
    public static final String WSU_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

    /** Eight hours, the gatekeeper's default SecurityTokenTTL */
    public static final long DEFAULT_LIFETIME_MILLIS = 8 * 3600 * 1000L;

    private static final String NAMEID_UNSPECIFIED = "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";
    private static final String CM_BEARER = "urn:oasis:names:tc:SAML:1.0:cm:bearer";
    private static final String AM_PASSWORD = "urn:oasis:names:tc:SAML:1.0:am:password";
    private static final String KEYSTORE = "federation-standin.jks";
    private static final String USERS = "federation-standin-users.properties";
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    private final Properties users = new Properties();
    private final PrivateKey signingKey;
    private final X509Certificate signingCertificate;

    public TokenIssuer() throws Exception {
        // No line breaks in the signature's base64 values, as in MockGatekeeperSPIProvider; set
        // before the signature library initializes.
        System.setProperty("org.apache.xml.security.ignoreLineBreaks", "true");
        SAMLConfig.instance();
        ClassLoader cl = TokenIssuer.class.getClassLoader();
        InputStream in = cl.getResourceAsStream(USERS);
        try {
            users.load(in);
        } finally {
            in.close();
        }
        KeyStore ks = KeyStore.getInstance("JKS");
        in = cl.getResourceAsStream(KEYSTORE);
        try {
            ks.load(in, KEYSTORE_PASSWORD);
        } finally {
            in.close();
        }
        signingKey = (PrivateKey) ks.getKey("sts", KEYSTORE_PASSWORD);
        signingCertificate = (X509Certificate) ks.getCertificate("sts");
    }

    public boolean isUser(String name) {
        return name != null && users.containsKey(name);
    }

    public boolean checkPassword(String name, String password) {
        return isUser(name) && users.getProperty(name).equals(password);
    }

    /**
     * @return the signed saml:Assertion for the subject, its audience restricted to the relying
     *         party, as XML text
     */
    public String issue(String subject, String audience, String ticketType, Date notBefore, Date notOnOrAfter)
            throws Exception {
        Date now = new Date();
        SAMLNameIdentifier nameId = new SAMLNameIdentifier(subject, null, NAMEID_UNSPECIFIED);
        SAMLAuthenticationStatement authn = new SAMLAuthenticationStatement(newSubject(nameId), AM_PASSWORD, now,
                null, null, null);
        SAMLAttribute ticket = new SAMLAttribute(TICKET_TYPE, CLAIMS_NS, null, 0,
                Collections.singletonList(ticketType));
        SAMLAttributeStatement attributes = new SAMLAttributeStatement(newSubject(nameId),
                Collections.singletonList(ticket));
        SAMLAssertion assertion = new SAMLAssertion(ISSUER, notBefore, notOnOrAfter,
                Collections.singletonList(new SAMLAudienceRestrictionCondition(Collections.singletonList(audience))),
                null, Arrays.asList(authn, attributes));
        assertion.sign(XMLSignature.ALGO_ID_SIGNATURE_RSA, signingKey, Collections.singletonList(signingCertificate));
        return toXml(assertion.toDOM());
    }

    /**
     * Mints the assertion and wraps it in a response. The lifetime is the one the request asked
     * for (wst:Lifetime Created/Expires), else from now for DEFAULT_LIFETIME_MILLIS.
     *
     * @param ticketType TGT when null
     */
    public String issueResponse(String subject, String audience, String ticketType, Date created, Date expires)
            throws Exception {
        Date notBefore = created != null ? created : new Date();
        Date notOnOrAfter = expires != null ? expires : new Date(notBefore.getTime() + DEFAULT_LIFETIME_MILLIS);
        String assertion = issue(subject, audience, ticketType != null ? ticketType : "TGT", notBefore, notOnOrAfter);
        return response(assertion, audience, notBefore, notOnOrAfter);
    }

    private static SAMLSubject newSubject(SAMLNameIdentifier nameId) throws Exception {
        return new SAMLSubject((SAMLNameIdentifier) nameId.clone(), Collections.singletonList(CM_BEARER), null, null);
    }

    /**
     * @return a wst:RequestSecurityTokenResponse (WS-Trust February 2005) holding the assertion
     */
    public static String response(String assertionXml, String appliesTo, Date created, Date expires) {
        return "<wst:RequestSecurityTokenResponse xmlns:wst=\"" + WST_NS + "\">"
                + "<wst:TokenType>" + TOKEN_TYPE + "</wst:TokenType>"
                + "<wst:RequestedSecurityToken>" + assertionXml + "</wst:RequestedSecurityToken>"
                + "<wsp:AppliesTo xmlns:wsp=\"" + WSP_NS + "\"><wsa:EndpointReference xmlns:wsa=\"" + WSA_NS
                + "\"><wsa:Address>" + escape(appliesTo) + "</wsa:Address></wsa:EndpointReference></wsp:AppliesTo>"
                + "<wst:Lifetime xmlns:wsu=\"" + WSU_NS + "\"><wsu:Created>" + format(created) + "</wsu:Created>"
                + "<wsu:Expires>" + format(expires) + "</wsu:Expires></wst:Lifetime>"
                + "</wst:RequestSecurityTokenResponse>";
    }

    /**
     * @return a wst:RequestSecurityTokenResponse that reports the token cancelled
     */
    public static String cancelledResponse() {
        return "<wst:RequestSecurityTokenResponse xmlns:wst=\"" + WST_NS + "\">"
                + "<wst:RequestedTokenCancelled/></wst:RequestSecurityTokenResponse>";
    }

    static String format(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /** Writes the node as it stands (no declaration, no indenting), so the signature still holds. */
    static String toXml(Node node) throws IOException {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            t.transform(new DOMSource(node), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IOException("Cannot write XML: " + e.getMessage(), e);
        }
    }
}
