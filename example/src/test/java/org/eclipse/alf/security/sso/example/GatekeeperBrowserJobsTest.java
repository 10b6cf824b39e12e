package org.eclipse.alf.security.sso.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 2 to 9 of the gatekeeper in front of the example web application, driven over HTTP as a
 * browser would, against the shipped configuration (the stand-ins on free ports).
 */
public class GatekeeperBrowserJobsTest
{
    /**
     * sessionCookie() treats any cookie whose name starts with this as the gatekeeper's session.
     */
    private static final String SESSION_COOKIE_PREFIX = "alfsso";
    /**
     * Shared by all the tests; started once in start() and stopped in stop().
     */
    private static ExampleRun run;
    private static String app;

    @BeforeClass
    public static void start() throws Exception
    {
        // No parameters are changed, so tokenErrorGoesToTheFederationServersErrorPrompt sees the
        // shipped error setting.
        run = ExampleRun.start();
        app = run.base + "/example";
    }

    @AfterClass
    public static void stop() throws Exception
    {
        run.stop();
    }

    private static String sessionCookie(Browser browser)
    {
        // Returns the first such name in the jar's insertion order, or null when there is none.
        for (String name : browser.cookies.keySet())
        {
            if (name.startsWith(SESSION_COOKIE_PREFIX))
            {
                return name;
            }
        }
        return null;
    }

    /** A browser signed in as alice, and the page the sign-in ended on */
    private static Browser.Page signedIn(Browser browser) throws Exception
    {
        // Ends on the servlet's page, reached after the sign-in result is posted back and
        // redirects are followed; on failure the assertion shows the body.
        Browser.Page page = run.signIn(browser, "/example/page", "alice", "alice-pw");
        assertEquals(page.body, "alice", page.line("remoteUser"));
        return page;
    }

    @Test
    public void nonProtectedURIPassesWithNoUser() throws Exception
    {
        Browser.Page page = new Browser().get(app + "/public/info");
        assertEquals(200, page.status);
        // The servlet prints the string "null" when there is no user; the public URI passes
        // without any sign-in.
        assertEquals("null", page.line("remoteUser"));
        assertEquals("unknown", page.line("alfsso.gatekeeper.authn.request-type"));
    }

    @Test
    public void browserSignInThroughTheFederationServer() throws Exception
    {
        Browser browser = new Browser();
        Browser.Page redirect = browser.get(app + "/page");
        // A protected page asked for without a token gets a redirect, not a login page.
        assertEquals(302, redirect.status);
        assertTrue(redirect.location(), redirect.location().startsWith(run.federationServerURL + "?"));
        Map<String, String> query = Browser.query(redirect.location());
        assertEquals("wsignin1.0", query.get("wa"));
        assertEquals("uri:org:eclipse:alf:sso:relyingparty:web:example:default", query.get("wtrealm"));
        // wreply brings the browser back to the very page it asked for.
        assertEquals(app + "/page", query.get("wreply"));
        assertNotNull(query.get("wctx"));

        Browser.Page login = browser.follow(redirect);
        Browser.Page wrong = browser.submit(login, credentials("wrong"));
        // The 401 page carries the login form again, which the next line submits with the right
        // password.
        assertEquals(401, wrong.status);
        Browser.Page result = browser.submit(wrong, credentials("alice-pw"));
        // The auto-posted sign-in result hands the gatekeeper's wctx back unchanged.
        assertEquals(query.get("wctx"), result.form().get("wctx"));
        // Posting the result by hand stands in for the page's auto-post; no redirect is followed,
        // so the servlet answers at once.
        Browser.Page back = browser.submit(result, null);
        assertEquals("alice", back.line("remoteUser"));
        assertEquals("alice", back.line("principal"));
        assertEquals("wsfed-params", back.line("alfsso.gatekeeper.request-token-source"));
        assertNotNull(sessionCookie(browser));

        // The second request is served from the session cookie set by the first.
        Browser.Page next = browser.get(app + "/other");
        assertEquals("alice", next.line("remoteUser"));

        // the same sign-in result posted again, without the session, signs nobody in
        Browser replay = new Browser();
        // A fresh browser posting the same result is sent back to sign in and gets no session
        // cookie.
        Browser.Page replayed = replay.submit(result, null);
        assertEquals(302, replayed.status);
        assertEquals("wsignin1.0", Browser.query(replayed.location()).get("wa"));
        assertNull(sessionCookie(replay));
    }

    /**
     * Always for alice; only the password varies.
     */
    private static Map<String, String> credentials(String password)
    {
        Map<String, String> form = new HashMap<String, String>();
        form.put("username", "alice");
        form.put("password", password);
        return form;
    }

    @Test
    public void otherTokenSourcesAcceptAValidTokenAndRejectAMalformedOne() throws Exception
    {
        Browser browser = new Browser();
        String token = signedIn(browser).line("ALFSSOAuthNToken");
        // The same browser is now recognized from its session cookie.
        assertEquals("server-cookie-cache", browser.get(app + "/page").line("alfsso.gatekeeper.request-token-source"));

        Browser header = new Browser();
        // A browser with no cookies presents the raw token in the X-SSO-Token header.
        header.headers.put("X-SSO-Token", token);
        Browser.Page page = header.get(app + "/h");
        assertEquals("alice", page.line("remoteUser"));
        assertEquals("http-header", page.line("alfsso.gatekeeper.request-token-source"));

        // The token is url-encoded so characters such as '+' survive the query.
        page = new Browser().get(app + "/p?ssotoken=" + URLEncoder.encode(token, "UTF-8"));
        assertEquals("alice", page.line("remoteUser"));
        assertEquals("http-parameter", page.line("alfsso.gatekeeper.request-token-source"));

        Browser cookie = new Browser();
        // The cookie form swaps '+', '/' and '=' for '-', '_' and '.'.
        cookie.cookies.put("ssotoken", token.replace('+', '-').replace('/', '_').replace('=', '.'));
        page = cookie.get(app + "/c");
        assertEquals("alice", page.line("remoteUser"));
        assertEquals("client-cookie", page.line("alfsso.gatekeeper.request-token-source"));

        Browser malformed = new Browser();
        // '*' is not a Base64 character; each failing source names itself in the 500 page's
        // message.
        malformed.headers.put("X-SSO-Token", "not*base64");
        page = malformed.get(app + "/h");
        assertEquals(500, page.status);
        assertTrue(page.body, page.body.contains("Error resolving token from HTTP header X-SSO-Token"));
        page = new Browser().get(app + "/p?ssotoken=abc");
        assertEquals(500, page.status);
        assertTrue(page.body, page.body.contains("Error resolving token from HTTP parameter ssotoken"));
    }

    @Test
    public void commandsShowTheTokenAndCreateASession() throws Exception
    {
        Browser browser = new Browser();
        String token = signedIn(browser).line("ALFSSOAuthNToken");
        // gkcmd=showtoken makes the gatekeeper answer with the token itself, encoded as TokenEnc
        // asks; an empty TokenEnc gives the XML.
        String show = app + "/page?gkcmd=showtoken&TokenEnc=";
        String xml = browser.get(show + "").body;
        assertTrue(xml, xml.startsWith("<Assertion"));
        assertEquals(xml, URLDecoder.decode(browser.get(show + "urlencoded").body, "UTF-8"));
        // With TokenCompress=false the Base64 decodes straight to the XML; the default base64 in
        // the next line is not.
        assertEquals(xml, new String(Base64.getDecoder().decode(browser.get(show + "base64&TokenCompress=false").body), "UTF-8"));
        String base64 = browser.get(show + "base64").body;
        assertFalse(base64.startsWith("PEFzc2VydGlvbi")); // compressed, not "<Assertion"
        assertEquals(base64, URLDecoder.decode(browser.get(show + "base64-urlencoded").body, "UTF-8"));
        // The cookie encoding is the base64 form with the same three character swaps.
        assertEquals(base64.replace('+', '-').replace('/', '_').replace('=', '.'), browser.get(show + "base64-cookie-encoded").body);
        assertTrue(browser.get(show + "pretty").body.contains("<Assertion"));

        Browser header = new Browser();
        header.headers.put("X-SSO-Token", token);
        // A header token authenticates this request but creates no session.
        header.get(app + "/page");
        assertNull(sessionCookie(header));
        // createsession turns the header's token into a session cookie, so the header can then be
        // dropped.
        header.get(app + "/page?gkcmd=createsession");
        assertNotNull(sessionCookie(header));
        header.headers.clear();
        assertEquals("alice", header.get(app + "/page").line("remoteUser"));
    }

    @Test
    public void localAndGlobalLogoutEndTheSession() throws Exception
    {
        Browser browser = new Browser();
        signedIn(browser);
        // Local logout ends only the gatekeeper's session: the cookie goes and /page redirects to
        // sign-in again.
        Browser.Page local = browser.get(app + "/logout/local");
        assertEquals("logout-local", local.line("alfsso.gatekeeper.request-authn-phase"));
        assertNull(sessionCookie(browser));
        assertEquals(302, browser.get(app + "/page").status);

        signedIn(browser);
        // Global logout redirects to the federation server with wsignout1.0 and wreply back to
        // /logout.
        Browser.Page global = browser.get(app + "/logout");
        assertEquals(302, global.status);
        Map<String, String> query = Browser.query(global.location());
        assertEquals("wsignout1.0", query.get("wa"));
        assertEquals(app + "/logout", query.get("wreply"));
        Browser.Page signedOut = browser.follow(global);
        assertEquals("wsignout1.0", signedOut.form().get("wa"));
        // Posting it ends the session: status 200 and no session cookie left.
        Browser.Page cleanup = browser.submit(signedOut, null);
        assertEquals(200, cleanup.status);
        assertEquals("", cleanup.body); // the application ran its logout muted
        assertNull(sessionCookie(browser));
        assertEquals(302, browser.get(app + "/page").status);
    }

    /** With UseFederationServerForErrors on (GatekeeperErrorPageTest has it off) */
    @Test
    public void tokenErrorGoesToTheFederationServersErrorPrompt() throws Exception
    {
        Browser browser = new Browser();
        // Signs in as far as the sign-in result, without posting it back.
        Browser.Page result = browser.submit(browser.follow(browser.get(app + "/page")), credentials("alice-pw"));
        // Replaces wresult with a response that holds no token.
        Browser.Page error = browser.submit(result, Collections.singletonMap("wresult",
                "<wst:RequestSecurityTokenResponse xmlns:wst=\"http://schemas.xmlsoap.org/ws/2005/02/trust\"/>"));
        // The gatekeeper redirects to the federation server with wa=showerror1.0 and the message
        // id instead of showing its own page.
        assertEquals(302, error.status);
        Map<String, String> query = Browser.query(error.location());
        assertTrue(error.location().startsWith(run.federationServerURL));
        assertEquals("showerror1.0", query.get("wa"));
        assertEquals("gatekeeper.error.missing.rstr.element", query.get("msgid"));
        Browser.Page prompt = browser.follow(error);
        assertTrue(prompt.body, prompt.body.contains("gatekeeper.error.missing.rstr.element"));
        assertNull(sessionCookie(browser));
    }

    @Test
    public void longSignInRequestTravelsAsAPointerFetchedOnce() throws Exception
    {
        StringBuilder q = new StringBuilder();
        // 2400 characters make the sign-in request travel as the wreqptr pointer instead of as
        // wreq.
        for (int i = 0; i < 2400; i++)
        {
            q.append('x');
        }
        Browser browser = new Browser();
        Browser.Page redirect = browser.get(app + "/page?q=" + q);
        Map<String, String> query = Browser.query(redirect.location());
        assertNull(query.get("wreq"));
        String pointer = query.get("wreqptr");
        // The pointer is a URL on the application itself, carrying a wsfrdreq parameter.
        assertTrue(pointer, pointer.startsWith(app + "/page?wsfrdreq="));

        Browser.Page login = browser.follow(redirect);
        assertEquals(200, login.status);
        // The federation server has fetched the pointer and put the full request into its login
        // form's wreq.
        assertTrue(login.form().get("wreq").contains("RequestSecurityToken"));
        // A second fetch of the pointer, by a browser without cookies, gets 404.
        assertEquals(404, new Browser().get(pointer).status);
        Browser.Page back = browser.submit(browser.submit(login, credentials("alice-pw")), null);
        assertEquals("alice", back.line("remoteUser"));
    }

    @Test
    public void dmzEntryPointPassesUnauthenticated() throws Exception
    {
        // The /dmz entry point lets the request through with no user and marks it as DMZ.
        Browser.Page page = new Browser().get(app + "/dmz/status");
        assertEquals(200, page.status);
        assertEquals("null", page.line("remoteUser"));
        assertEquals("true", page.line("alfsso.gatekeeper.authn.is-dmz"));
    }
}
