/*
 * Shares one server and one silent socket across the class, and stop closes both. The test edits
 * the expiration leeway to zero and sets a one-second socket timeout and a five-second token
 * lifetime. It then checks three outcomes: the SPI call fails with READ_TIMED_OUT; a
 * Basic-authenticated request is redirected to the federation login with msgid authnFailed and the
 * user name filled in; and an expired token leads to a fresh federation redirect.
 */
package org.eclipse.alf.security.sso.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Instant;

import org.eclipse.alf.security.sso.server.gatekeeper.spi.GatekeeperSPIException;
import org.eclipse.alf.security.sso.server.gatekeeper.spi.GatekeeperSPIProviderFactory;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What jobs 1, 2 and 4 do when the security token service doesn't answer within
 * SecurityTokenServiceSocketTimeout (1 s here; the configured address accepts connections and
 * stays silent).
 */
public class GatekeeperTokenServiceFailureTest
{
    private static ServerSocket silent;
    private static ExampleRun run;

    @BeforeClass
    public static void start() throws Exception
    {
        // Port 0 picks a free port. The backlog of 50 lets connections complete while nothing ever
        // calls accept or answers, so the gatekeeper's connect succeeds and its read times out.
        silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        run = ExampleRun.startEdited(new String[] { "WEB-INF/alfssogatekeeper/conf/token-policy.xml",
                "<ExpirationLeeway>60<", "<ExpirationLeeway>0<" },
                "SecurityTokenService", "http://127.0.0.1:" + silent.getLocalPort() + "/TokenService/services/Trust",
                "SecurityTokenServiceSocketTimeout", "1", "SecurityTokenTTL", "5");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        run.stop();
        silent.close();
    }

    @Test
    public void requestsFallBackToTheFederationServerAndTheSPIReportsTheTimeOut() throws Exception
    {
        // the SPI tells the reason
        String realPath = ((WebAppContext) run.server.getHandler()).getServletContext().getRealPath("");
        try
        {
            // The provider is created from the webapp's real directory, the same location the
            // running server was started from.
            GatekeeperSPIProviderFactory.getInstance().createSPIProvider(realPath).requestSecurityToken()
                    .username("alice").password("alice-pw").invoke();
            // Reached only if the call returns instead of throwing.
            fail();
        }
        catch (GatekeeperSPIException e)
        {
            assertEquals(GatekeeperSPIException.ReasonCode.READ_TIMED_OUT, e.getReasonCode());
        }

        // the container's user goes to the federation login, named in the request as the one to sign in
        Browser browser = new Browser();
        browser.headers.put("Authorization", GatekeeperTokenServiceJobsTest.basic("alice", "alice-pw"));
        Browser.Page page = browser.get(run.base + "/example/basic/page");
        assertEquals(302, page.status);
        assertEquals("authnFailed", Browser.query(page.location()).get("msgid"));
        assertEquals("alice", browser.follow(page).form().get("username"));

        // no renewal, a new federation login
        browser = new Browser();
        String token = GatekeeperTokenServiceJobsTest.assertion(run.signIn(browser, "/example/page", "alice", "alice-pw"));
        Instant expiry = GatekeeperTokenServiceJobsTest.notOnOrAfter(token);
        // Sleeps until the token's NotOnOrAfter plus 300 ms; for example, an expiry 4.2 s ahead
        // gives a 4.5 s sleep. Math.max keeps the wait at 300 ms when the expiry has already
        // passed.
        Thread.sleep(Math.max(0, expiry.toEpochMilli() - System.currentTimeMillis()) + 300);
        page = browser.get(run.base + "/example/page");
        assertEquals(302, page.status);
        // The browser goes straight to the federation server, since renewal would need the silent
        // token service.
        assertTrue(page.location(), page.location().startsWith(run.federationServerURL + "?"));
    }
}
