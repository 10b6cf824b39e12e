/*
 * Starts its own ExampleRun with UseFederationServerForErrors set to false and signs alice in as
 * far as the federation server's sign-in result. It then posts that result with a wresult holding
 * an empty RequestSecurityTokenResponse, and the gatekeeper answers with status 500 and its own
 * HTML page naming the missing token. The finally block stops the run even when an assertion
 * fails.
 */
package org.eclipse.alf.security.sso.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * With UseFederationServerForErrors off, a token error gets the gatekeeper's own HTML
 * error page instead of the federation server's error prompt.
 */
public class GatekeeperErrorPageTest
{
    @Test
    public void tokenErrorGetsTheGatekeepersErrorPage() throws Exception
    {
        ExampleRun run = ExampleRun.start("UseFederationServerForErrors", "false");
        try
        {
            Browser browser = new Browser();
            Map<String, String> credentials = new HashMap<String, String>();
            credentials.put("username", "alice");
            credentials.put("password", "alice-pw");
            Browser.Page result = browser.submit(browser.follow(browser.get(run.base + "/example/page")), credentials);
            Browser.Page error = browser.submit(result, Collections.singletonMap("wresult",
                    "<wst:RequestSecurityTokenResponse xmlns:wst=\"http://schemas.xmlsoap.org/ws/2005/02/trust\"/>"));
            assertEquals(500, error.status);
            assertTrue(error.body, error.body.contains("<h2>Error processing federation services response</h2>"));
            assertTrue(error.body, error.body.contains("Signin action token extraction: Missing RSTR security token"));
        }
        finally
        {
            run.stop();
        }
    }
}
