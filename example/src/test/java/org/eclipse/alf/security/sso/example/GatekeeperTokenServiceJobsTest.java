/*
 * One example server is shared by all tests, started with a five-second token lifetime, zero
 * expiration leeway and non-persistent cookies. Each test signs in through the federation login or
 * sends its own credentials, then reads back what the example page or echo service prints. The
 * static helpers assertion, notOnOrAfter, basic and soap are also used by
 * GatekeeperTokenServiceFailureTest. Tests run against the same server and must not depend on each
 * other's browser state, which is why each builds its own Browser.
 */
package org.eclipse.alf.security.sso.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 1 to 3 of the gatekeeper's security token service and SOAP paths, against the shipped
 * configuration with short-lived tokens (SecurityTokenTTL 5 s, no expiration leeway) in session
 * cookies (PersistCookies false), as the README's renewal walk-through sets them.
 */
public class GatekeeperTokenServiceJobsTest
{
    private static ExampleRun run;
    /**
     * The example webapp's base URL, set once in start.
     */
    private static String app;

    @BeforeClass
    public static void start() throws Exception
    {
        run = ExampleRun.startEdited(new String[] { "WEB-INF/alfssogatekeeper/conf/token-policy.xml",
                "<ExpirationLeeway>60<", "<ExpirationLeeway>0<" }, "SecurityTokenTTL", "5", "PersistCookies", "false");
        app = run.base + "/example";
    }

    @AfterClass
    public static void stop() throws Exception
    {
        run.stop();
    }

    /** The SAML assertion of the token line the example servlet shows */
    static String assertion(Browser.Page page)
    {
        // Base64-decodes the page's ALFSSOAuthNToken line and reads the bytes as UTF-8, giving the
        // assertion XML.
        return new String(Base64.getDecoder().decode(page.line("ALFSSOAuthNToken")), StandardCharsets.UTF_8);
    }

    static Instant notOnOrAfter(String assertion)
    {
        // Takes the first NotOnOrAfter attribute found in the text. Instant.parse needs the
        // ISO-8601 instant form with a Z offset, or it throws.
        Matcher m = Pattern.compile("NotOnOrAfter=\"([^\"]+)\"").matcher(assertion);
        // Fails the test with the assertion as the message when no NotOnOrAfter is present.
        assertTrue(assertion, m.find());
        return Instant.parse(m.group(1));
    }

    static String basic(String user, String password)
    {
        // Builds an HTTP Basic header value: the text "Basic " followed by the Base64 of user, a
        // colon and password, encoded as UTF-8.
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void expiredTokenIsRenewedAtTheTokenService() throws Exception
    {
        Browser browser = new Browser();
        String token = assertion(run.signIn(browser, "/example/page", "alice", "alice-pw"));
        Instant expiry = notOnOrAfter(token);
        // past the token and past the second that a persistent cookie outlives it
        Thread.sleep(Math.max(0, expiry.toEpochMilli() - System.currentTimeMillis()) + 2000);

        Browser.Page page = browser.get(app + "/page");
        assertEquals(page.body, 200, page.status);
        assertEquals("alice", page.line("remoteUser"));
        assertEquals("gatekeeper-requested", page.line("alfsso.gatekeeper.request-token-source"));
        // A later expiry than the first token's shows a new token was issued rather than the old
        // one reused.
        assertTrue(notOnOrAfter(assertion(page)).isAfter(expiry));
        // the renewed token is the new session's
        page = browser.get(app + "/page");
        assertEquals(200, page.status);
        assertEquals("alice", page.line("remoteUser"));
    }

    @Test
    public void containerUserIsExchangedForATokenAndAWrongPasswordFallsBackToTheLogin() throws Exception
    {
        Browser browser = new Browser();
        browser.headers.put("Authorization", basic("alice", "alice-pw"));
        Browser.Page page = browser.get(app + "/basic/page");
        assertEquals(page.body, 200, page.status);
        assertEquals("alice", page.line("remoteUser"));
        // authType ALF-SSO shows the request reached the application under the gatekeeper's
        // authentication, not the container's Basic one.
        assertEquals("ALF-SSO", page.line("authType"));
        assertEquals("gatekeeper-requested", page.line("alfsso.gatekeeper.request-token-source"));
        // At least one cookie came back with this response.
        assertFalse(browser.cookies.isEmpty());

        // the container knows bob's password, the token service doesn't
        browser = new Browser();
        browser.headers.put("Authorization", basic("bob", "bob-basic-pw"));
        page = browser.get(app + "/basic/page");
        assertEquals(302, page.status);
        assertTrue(page.location(), page.location().startsWith(run.federationServerURL + "?"));
        // msgid authnFailed in the redirect query marks the failed exchange at the token service.
        assertEquals("authnFailed", Browser.query(page.location()).get("msgid"));
        page = browser.follow(page);
        assertTrue(page.body, page.body.contains("authnFailed"));
        // the refused user is not offered again
        assertEquals("", page.form().get("username"));
    }

    @Test
    public void soapRequestWithAValidTokenReachesTheApplication() throws Exception
    {
        // The signed assertion is placed verbatim inside the WS-Security header, so any change to
        // its text breaks its signature.
        String token = assertion(run.signIn(new Browser(), "/example/page", "alice", "alice-pw"));
        String envelope = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Header>"
                + "<wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
                + token + "</wsse:Security></soapenv:Header><soapenv:Body><echo xmlns=\"urn:example\">hello</echo>"
                + "</soapenv:Body></soapenv:Envelope>";

        String answer = soap(app + "/services/echo", envelope);
        // Matched with \n because soap turns CRLF into LF.
        assertTrue(answer, answer.contains("remoteUser=alice\n"));
        assertTrue(answer, answer.contains("alfsso.gatekeeper.request-token-source=soap-security-header"));
        // bodyLength must equal the UTF-8 byte count of the whole envelope, so the application
        // still receives the full body after the gatekeeper examined its header.
        assertTrue(answer, answer.contains("bodyLength=" + envelope.getBytes(StandardCharsets.UTF_8).length));

        // a token whose signature no longer holds
        answer = soap(app + "/services/echo", envelope.replace(">alice<", ">mallory<"));
        // The edited XML stays well-formed, so the fault comes from the signature check, not from
        // parsing.
        assertTrue(answer, answer.contains("<soapenv:Fault>") && answer.contains("FailedAuthentication"));
        // No remoteUser line means the echo service did not run.
        assertFalse(answer, answer.contains("remoteUser="));
    }

    /** POSTs a SOAP 1.1 request and answers the response body */
    static String soap(String url, String envelope) throws Exception
    {
        // No connect or read timeout is set, so a server that never answers blocks the test.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        c.setRequestProperty("SOAPAction", "\"urn:example/echo\"");
        OutputStream out = c.getOutputStream();
        out.write(envelope.getBytes(StandardCharsets.UTF_8));
        out.close();
        // For statuses of 400 and above, such as the 500 of a SOAP fault,
        // HttpURLConnection.getInputStream throws, so the body is read from the error stream
        // instead.
        InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Stops when read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) > 0;)
        {
            body.write(buffer, 0, n);
        }
        in.close();
        // CRLF becomes LF so callers can match whole lines ending in \n.
        return body.toString("UTF-8").replace("\r\n", "\n");
    }
}
