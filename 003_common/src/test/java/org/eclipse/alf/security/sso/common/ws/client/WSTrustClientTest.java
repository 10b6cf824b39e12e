/*
 * Exercises the WS-Trust client without a real token service. An RST Issue request carrying
 * username credentials is serialized by RSTSerializer and its SOAP XML is inspected. RSTR
 * documents in both the 2005/02 namespace and a WS-Trust 1.3 collection are parsed into token
 * objects. RSTCallProxy is then run against a loopback HttpServer that replies with a fixed
 * status, body and delay, to check the result codes for faults, a time-out and a refused
 * connection. The server field is shared state that startServer sets and the @After method stops.
 */
package org.eclipse.alf.security.sso.common.ws.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.eclipse.alf.security.sso.common.credentials.AuthnCredentialsFactory;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfig;
import org.eclipse.alf.security.sso.common.keystore.KeystoreProvider;
import org.eclipse.alf.security.sso.common.token.SSOTicketTypes;
import org.eclipse.alf.security.sso.common.token.SSOTokenFactory;
import org.eclipse.alf.security.sso.common.util.SSOHelper;
import org.eclipse.alf.security.sso.common.ws.client.api.WSTrustClientConfiguration;
import org.eclipse.alf.security.sso.common.ws.client.message.trust.issue.RSTIssueRequest;
import org.eclipse.alf.security.sso.common.ws.client.secctx.SecurityContext;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.SAML1Token;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.SecurityToken;
import org.eclipse.alf.security.sso.common.ws.model.trust.WSTrust;
import org.eclipse.alf.security.sso.common.ws.model.trust.WSTrustObjectBuilder;
import org.eclipse.alf.security.sso.common.ws.model.trust.element.RequestSecurityTokenResponse;
import org.junit.After;
import org.junit.Test;
import org.opensaml.SAMLAssertion;

import com.sun.net.httpserver.HttpServer;

/**
 * The WS-Trust client: the RST Issue message, the RSTR read back, and the result codes of
 * RSTCallProxy's failures against an HTTP server on loopback (faults, time-out, refused connection).
 */
public class WSTrustClientTest {

    /**
     * Namespace used to look up Security, UsernameToken, Username and Password in the serialized
     * header and in the delegated token.
     */
    private static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    /**
     * Namespace of the claim elements inside the RST's Claims, such as TicketType and LoginAs.
     */
    private static final String CLAIMS = "http://www.eclipse.org/alf/sso/1.0/request/claims";

    /**
     * SAML 1.1 assertion whose AssertionID _a1, subject alice and TicketType value TGT are read
     * back by the response test.
     */
    private static final String ASSERTION = "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\" MajorVersion=\"1\""
        + " MinorVersion=\"1\" AssertionID=\"_a1\" Issuer=\"test-sts\" IssueInstant=\"2024-01-01T00:00:00Z\">"
        + "<saml:AttributeStatement><saml:Subject><saml:NameIdentifier>alice</saml:NameIdentifier></saml:Subject>"
        + "<saml:Attribute AttributeName=\"TicketType\" AttributeNamespace=\"http://www.eclipse.org/alf/sso/1.0/claims\">"
        + "<saml:AttributeValue>TGT</saml:AttributeValue></saml:Attribute></saml:AttributeStatement></saml:Assertion>";

    /**
     * RSTR in the 2005/02 trust namespace with the assertion as its requested token; the WS-Trust
     * 1.3 case is derived from it by replacing the namespace string.
     */
    private static final String RSTR = "<wst:RequestSecurityTokenResponse xmlns:wst=\"http://schemas.xmlsoap.org/ws/2005/02/trust\">"
        + "<wst:TokenType>urn:oasis:names:tc:SAML:1.0:assertion#Assertion</wst:TokenType>"
        + "<wst:RequestedSecurityToken>" + ASSERTION + "</wst:RequestedSecurityToken></wst:RequestSecurityTokenResponse>";

    /**
     * Opening and closing of a SOAP 1.1 envelope, used to wrap faults and the RSTR the loopback
     * server sends back.
     */
    private static final String SOAP_START = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>";
    private static final String SOAP_END = "</soapenv:Body></soapenv:Envelope>";

    /**
     * Builds a SOAP fault whose code is a prefixed name such as wst:FailedAuthentication. The wst
     * prefix is declared on the Fault so the code text resolves to a QName, which the test expects
     * in WSTrust.WST_NS.
     */
    private static String fault(String code) {
        return SOAP_START + "<soapenv:Fault xmlns:wst=\"http://schemas.xmlsoap.org/ws/2005/02/trust\"><faultcode>" + code
            + "</faultcode><faultstring>no</faultstring></soapenv:Fault>" + SOAP_END;
    }

    /**
     * The one running loopback server, or null when none is running; each startServer call
     * replaces it.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        // Null when the test started no server, or when it stopped its server and cleared the
        // field itself.
        if (server != null) {
            server.stop(0);
        }
    }

    private static OMElement parse(String xml) throws Exception {
        // Parses the UTF-8 bytes of the string into an Axiom tree and returns its root element.
        return new StAXOMBuilder(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    /** Starts a loopback server that reads each request and answers with the status and body given. */
    private String startServer(final int status, final String answer, final long delayMillis) throws Exception {
        // Port 0 lets the system choose a free port; the real port is read back when the URL is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sts", exchange -> {
            InputStream in = exchange.getRequestBody();
            // Reads the whole request body before answering, so the reply only goes out once the
            // client has sent everything.
            for (byte[] b = new byte[4096]; in.read(b) > 0;) {
            }
            try {
                // The delay makes the time-out case possible; if the sleep is interrupted, the
                // handler returns without answering.
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                return;
            }
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            // Sends a fixed-length body of exactly the encoded answer's byte count, with the given
            // status such as 500 for faults.
            exchange.sendResponseHeaders(status, out.length);
            OutputStream os = exchange.getResponseBody();
            os.write(out);
            os.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/sts";
    }

    /**
     * Builds an RST Issue for realm urn:test:rp with ticket type TGT and a TTL of 600. Its
     * security context holds a UsernameToken for alice/secret, which goes into the Security
     * header.
     */
    private static RSTIssueRequest issueRequest(String epr) {
        RSTIssueRequest request = new RSTIssueRequest();
        request.setEpr(epr);
        request.setAppliesTo("urn:test:rp");
        request.setTicketType(SSOTicketTypes.TGT);
        request.setTtl(Long.valueOf(600));
        SecurityContext context = new SecurityContext();
        context.addElementToSecurityHeader(AuthnCredentialsFactory.getInstance().createUsernamePasswordCredentials("alice", "secret").toOMElement());
        request.setSecurityContext(context);
        return request;
    }

    private static WSTrustClientConfiguration clientConfiguration() throws Exception {
        // Client settings come from a CoreConfig built with its defaults.
        return new CoreConfig().getWSTrustClientConfiguration();
    }

    @Test
    public void issueRequestIsSerializedWithHeaderClaimsDelegationAndSignature() throws Exception {
        // Port 1 is never contacted: this test only serializes the request.
        RSTIssueRequest request = issueRequest("http://127.0.0.1:1/sts");
        // The delegate token has no password, which is why the assertion further down expects no
        // Password element inside DelegateTo.
        request.setDelegateToSecurityToken(AuthnCredentialsFactory.getInstance().createUsernamePasswordCredentials("bob", null).toSecurityToken());
        request.addClaim(SSOTokenFactory.createSSOClaim("LoginAs", CLAIMS, "carol"));
        KeyStore ks = KeyStore.getInstance("JKS");
        // The sts.jks test resource holds the signing key under the alias sts, with store and key
        // password changeit.
        ks.load(getClass().getClassLoader().getResourceAsStream("token/sts.jks"), "changeit".toCharArray());
        request.getSecurityContext().setDoSignature();
        request.getSecurityContext().setKeystoreProvider(new KeystoreProvider(ks));
        request.getSecurityContext().setSigCertAlias("sts");
        request.getSecurityContext().setSigKeyPass("changeit");
        request.getSecurityContext().setSigCertInclusionMethod("IssuerSerial");
        // The context reports as its username the alice taken from the UsernameToken added in
        // issueRequest.
        assertEquals("alice", request.getSecurityContext().getOfcUsername());

        RSTSerializer serializer = new RSTSerializer(clientConfiguration());
        serializer.setEpr(request.getEpr());
        OMElement env = parse(serializer.createSOAPMessage(request));
        String xml = env.toString();

        OMElement header = env.getFirstChildWithName(new QName("http://schemas.xmlsoap.org/soap/envelope/", "Header"));
        OMElement security = header.getFirstChildWithName(new QName(WSSE, "Security"));
        OMElement username = security.getFirstChildWithName(new QName(WSSE, "UsernameToken"));
        assertEquals("alice", username.getFirstChildWithName(new QName(WSSE, "Username")).getText());
        assertEquals("secret", username.getFirstChildWithName(new QName(WSSE, "Password")).getText());
        // Checked by text search: a SignatureValue shows the body was signed, and X509IssuerSerial
        // follows from the IssuerSerial inclusion method.
        assertTrue("body signed", xml.contains("SignatureValue") && xml.contains("X509IssuerSerial"));

        OMElement rst = env.getFirstChildWithName(new QName("http://schemas.xmlsoap.org/soap/envelope/", "Body")).getFirstElement();
        assertTrue(SSOHelper.isRSTElement(rst));
        String ns = WSTrust.WST_NS;
        assertEquals(WSTrust.REQUEST_TYPE_ISSUE, rst.getFirstChildWithName(new QName(ns, "RequestType")).getText());
        // AppliesTo is written as an endpoint address; the match relies on the serializer using
        // the wsa prefix.
        assertTrue(xml.contains("<wsa:Address>urn:test:rp</wsa:Address>"));
        OMElement lifetime = rst.getFirstChildWithName(new QName(ns, "Lifetime"));
        DatatypeFactory dates = DatatypeFactory.newInstance();
        // Lifetime's first child is read as Created and its next sibling as Expires. Both are xsd
        // dateTime values converted to milliseconds.
        long created = dates.newXMLGregorianCalendar(lifetime.getFirstElement().getText()).toGregorianCalendar().getTimeInMillis();
        long expires = dates.newXMLGregorianCalendar(((OMElement) lifetime.getFirstElement().getNextOMSibling()).getText())
            .toGregorianCalendar().getTimeInMillis();
        // A TTL of 600 seconds times 1000 gives a lifetime of 600000 ms.
        assertEquals(600000L, expires - created);
        OMElement delegated = rst.getFirstChildWithName(new QName(ns, "DelegateTo")).getFirstElement();
        assertEquals("bob", delegated.getFirstChildWithName(new QName(WSSE, "Username")).getText());
        assertNull(delegated.getFirstChildWithName(new QName(WSSE, "Password")));
        OMElement claims = rst.getFirstChildWithName(new QName(ns, "Claims"));
        // The ticket type set on the request appears as a TicketType claim beside the LoginAs
        // claim added with addClaim.
        assertEquals("TGT", claims.getFirstChildWithName(new QName(CLAIMS, "TicketType")).getText());
        assertEquals("carol", claims.getFirstChildWithName(new QName(CLAIMS, "LoginAs")).getText());
    }

    @Test
    public void responseIsReadIntoSAMLTokenAlsoFromWSTrust13Collection() throws Exception {
        // Wraps a copy of the RSTR, moved to the WS-Trust 1.3 namespace, in a collection; the loop
        // expects both forms to give the same token.
        String rstrc = "<wst:RequestSecurityTokenResponseCollection xmlns:wst=\"http://docs.oasis-open.org/ws-sx/ws-trust/200512\">"
            + RSTR.replace("http://schemas.xmlsoap.org/ws/2005/02/trust", "http://docs.oasis-open.org/ws-sx/ws-trust/200512")
            + "</wst:RequestSecurityTokenResponseCollection>";
        for (String xml : new String[] { RSTR, rstrc }) {
            OMElement el = parse(xml);
            assertTrue(SSOHelper.isRSTRElement(el));
            RequestSecurityTokenResponse rstr = WSTrustObjectBuilder.buildRequestSecurityTokenResponse(el);
            assertEquals(SAML1Token.TOKEN_TYPE, rstr.getTokenType().getTokenType());
            assertNull(rstr.getRequestedTokenCancelled());
            SecurityToken token = rstr.getRequestedSecurityToken().getSecurityToken();
            assertTrue(token instanceof SAML1Token);
            assertEquals(SAML1Token.TOKEN_TYPE, token.getType());
            assertEquals("_a1", ((SAMLAssertion) token.getNativeObject()).getId());
            // The token's XML turned into an SSO token yields the NameIdentifier alice as subject.
            assertEquals("alice", SSOTokenFactory.createSSOToken(token.toOM()).getSubjectName());
        }
        // An element that is not an RSTR, here the bare assertion, gives null.
        assertNull(WSTrustObjectBuilder.buildRequestSecurityTokenResponse(parse(ASSERTION)));

        // a sign-out answer: the cancelled marker and no token
        RequestSecurityTokenResponse cancelled = WSTrustObjectBuilder.buildRequestSecurityTokenResponse(parse(
            "<wst:RequestSecurityTokenResponse xmlns:wst=\"http://schemas.xmlsoap.org/ws/2005/02/trust\"><wst:RequestedTokenCancelled/>"
            + "</wst:RequestSecurityTokenResponse>"));
        assertNotNull(cancelled.getRequestedTokenCancelled());
        assertNull(cancelled.getRequestedSecurityToken());
    }

    @Test
    public void faultsAndTransportFailuresGiveTheirResultCodes() throws Exception {
        // FailedAuthentication: 150, with the fault code on the cause as the login handler reads it
        String epr = startServer(500, fault("wst:FailedAuthentication"), 0);
        // The 60 s time-out is long enough that only the fault decides the outcome.
        WSTrustClientException e = invokeExpectingFailure(epr, 60000);
        assertEquals(150, WSTrustClientResult.createFromWSTrustClientException(e).getCode());
        // The fault code is not on the exception thrown by invoke but on its cause, which is
        // itself a WSTrustClientException.
        QName faultCode = ((WSTrustClientException) e.getCause()).getFaultCode();
        assertEquals(new QName(WSTrust.WST_NS, "FailedAuthentication"), faultCode);
        // Stopped before the next startServer, because that call overwrites the field and the
        // @After method would only stop the newest server.
        stopServer();

        // any other fault: 80
        epr = startServer(500, fault("wst:InvalidRequest"), 0);
        assertEquals(80, WSTrustClientResult.createFromWSTrustClientException(invokeExpectingFailure(epr, 60000)).getCode());
        stopServer();

        // answer later than the socket time-out: 140
        epr = startServer(200, SOAP_START + RSTR + SOAP_END, 1500);
        assertEquals(140, invokeExpectingFailure(epr, 300).getResultCode());
        stopServer();
        // Cleared because the rest of the test starts no server, so the @After method has nothing
        // left to stop.
        server = null;

        // nothing listening: 160
        ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int port = socket.getLocalPort();
        socket.close();
        WSTrustClientException refused = invokeExpectingFailure("http://127.0.0.1:" + port + "/sts", 60000);
        WSTrustClientResult result = WSTrustClientResult.createFromWSTrustClientException(refused);
        assertEquals(160, result.getCode());
        // The refused-connection result still carries a message object.
        assertNotNull(result.getMessageObject());
    }

    /**
     * Calls RSTCallProxy with a fresh proxy and the given socket time-out in milliseconds, and
     * returns the WSTrustClientException it throws. If invoke returns normally, fail throws
     * AssertionError, so the final return is never reached.
     */
    private WSTrustClientException invokeExpectingFailure(String epr, int timeout) throws Exception {
        RSTCallProxy proxy = new RSTCallProxy(clientConfiguration());
        proxy.setTimeOutInMilliSeconds(timeout);
        try {
            proxy.invoke(issueRequest(epr));
        } catch (WSTrustClientException e) {
            return e;
        }
        fail("no failure");
        return null;
    }
}
