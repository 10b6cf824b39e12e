/*
 * Starts one ExampleRun for the class and gets GatekeeperSPIProvider objects from the factory
 * using the web application's real path. These providers act on the same gatekeeper that filters
 * the Browser's HTTP requests. The first test reads configuration, resolves services and their
 * protection, requests and validates tokens, and toggles enablement and DMZ modes, checking each
 * change over HTTP. The second registers a listener that collects events in the order they arrive
 * and checks what it heard while registered. Both tests leave the gatekeeper and browser SSO
 * enabled at the end.
 */
package org.eclipse.alf.security.sso.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.eclipse.alf.security.sso.server.gatekeeper.events.GatekeeperEvent;
import org.eclipse.alf.security.sso.server.gatekeeper.events.GatekeeperEventListener;
import org.eclipse.alf.security.sso.server.gatekeeper.events.GatekeeperEvents;
import org.eclipse.alf.security.sso.server.gatekeeper.spi.GatekeeperSPIException;
import org.eclipse.alf.security.sso.server.gatekeeper.spi.GatekeeperSPIProvider;
import org.eclipse.alf.security.sso.server.gatekeeper.spi.GatekeeperSPIProvider.GatekeeperEnablementType;
import org.eclipse.alf.security.sso.server.gatekeeper.spi.GatekeeperSPIProvider.SSOTokenProperties;
import org.eclipse.alf.security.sso.server.gatekeeper.spi.GatekeeperSPIProvider.TokenValidationPolicy;
import org.eclipse.alf.security.sso.server.gatekeeper.spi.GatekeeperSPIProviderFactory;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 4 and 5: the SPI as the application's code calls it in the JVM that runs the filter (the
 * factory given the web application's real path), and its event listeners. The mock
 * provider is tested by MockGatekeeperSPIProviderTest in 006_gatekeeper.
 */
public class GatekeeperSPIJobsTest
{
    /**
     * The relying party URI of service default; the sign-in redirect's wtrealm carries the same
     * value.
     */
    private static final String RPURI = "uri:org:eclipse:alf:sso:relyingparty:web:example:default";
    /**
     * Empty request parameters for the lookups that take them.
     */
    private static final Map<String, String[]> NO_PARAMS = Collections.emptyMap();
    private static ExampleRun run;
    private static String app;
    private static String realPath;

    @BeforeClass
    public static void start() throws Exception
    {
        run = ExampleRun.start();
        app = run.base + "/example";
        // The copied web application's directory on disk, as the servlet context reports it.
        realPath = ((WebAppContext) run.server.getHandler()).getServletContext().getRealPath("");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        run.stop();
    }

    private static GatekeeperSPIProvider spi() throws Exception
    {
        return GatekeeperSPIProviderFactory.getInstance().createSPIProvider(realPath);
    }

    @Test
    public void applicationControlsAndAsksTheRunningGatekeeper() throws Exception
    {
        GatekeeperSPIProvider spi = spi();
        Browser browser = new Browser();
        assertEquals(run.federationServerURL, spi.getConfigurationParameter("default", "FederationServerURL"));
        assertEquals("default", spi.resolveServiceName("/example/page", NO_PARAMS));
        assertEquals(RPURI, spi.getRPURI("default"));
        // Compared with Boolean constants because the answers are Boolean objects.
        assertEquals(Boolean.TRUE, spi.isServiceEntryPointProtected("/example/page", NO_PARAMS));
        assertEquals(Boolean.FALSE, spi.isServiceEntryPointProtected("/example/public/info", NO_PARAMS));

        // a token from the security token service, its properties and its validation
        String token = spi.requestSecurityToken().username("alice").password("alice-pw").invoke();
        SSOTokenProperties properties = spi.getTokenProperties(token);
        assertEquals("alice", properties.getSubjectName());
        assertEquals("TGT", properties.getTicketType());
        assertEquals(new QName("urn:oasis:names:tc:SAML:1.0:assertion", "Assertion"), properties.getNativeTokenQName());
        assertEquals("https://localhost/TokenService/services/Trust", properties.getIssuer());
        assertTrue(spi.validateSecurityToken("default", token, TokenValidationPolicy.Browser, true).isSuccess());
        // Changing the subject inside the token breaks validation; this check uses the WebServices
        // policy, the earlier one the Browser policy.
        assertFalse(spi.validateSecurityToken("default", token.replace(">alice<", ">mallory<"),
                TokenValidationPolicy.WebServices, true).isSuccess());
        try
        {
            // A wrong password must throw a GatekeeperSPIException; reaching fail() means the call
            // returned.
            spi.requestSecurityToken().username("alice").password("wrong").invoke();
            fail();
        }
        catch (GatekeeperSPIException e)
        {
            assertEquals(GatekeeperSPIException.ReasonCode.INVALID_USERID_OR_PASSWORD, e.getReasonCode());
        }

        // disabled, the gatekeeper lets the request through untouched
        spi.enableGatekeeper(false);
        assertFalse(spi.isGatekeeperEnabled());
        // Disabled, the gatekeeper passes /page with no user; once it is enabled again, the
        // redirect returns.
        Browser.Page page = browser.get(app + "/page");
        assertEquals(200, page.status);
        assertEquals("null", page.line("remoteUser"));
        spi.enableGatekeeper(true);
        assertEquals(302, browser.get(app + "/page").status);

        // browser and web-services requests as DMZ: they pass unauthenticated
        spi.enableBrowserSSO(GatekeeperEnablementType.DMZ);
        spi.enableWebServicesSSO(GatekeeperEnablementType.DMZ);
        try
        {
            assertEquals(GatekeeperEnablementType.DMZ, spi.isBrowserSSOEnabled());
            assertEquals(GatekeeperEnablementType.DMZ, spi.isWebServicesSSOEnabled());
            assertEquals("true", browser.get(app + "/page").line("alfsso.gatekeeper.authn.is-dmz"));
            // The SOAP call uses the token service test's helper; in DMZ mode it passes with no
            // token.
            String answer = GatekeeperTokenServiceJobsTest.soap(app + "/services/echo", "<soapenv:Envelope xmlns:soapenv="
                    + "\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><echo/></soapenv:Body></soapenv:Envelope>");
            assertTrue(answer, answer.contains("alfsso.gatekeeper.authn.request-type=soap\n"));
            assertTrue(answer, answer.contains("alfsso.gatekeeper.authn.is-dmz=true\n"));
        }
        finally
        {
            // Restored in finally, so the last assertion and the other test see full SSO again.
            spi.enableBrowserSSO(GatekeeperEnablementType.TRUE);
            spi.enableWebServicesSSO(GatekeeperEnablementType.TRUE);
        }
        assertEquals(302, browser.get(app + "/page").status);
    }

    @Test
    public void listenerHearsEnablementTokenCancellationAndNonSSOParameters() throws Exception
    {
        // Events come from Jetty's request threads as well as this one, so the list is
        // synchronized.
        final List<GatekeeperEvent> events = Collections.synchronizedList(new ArrayList<GatekeeperEvent>());
        GatekeeperEventListener listener = new GatekeeperEventListener()
        {
            public String getListenerID()
            {
                return "example-test";
            }

            public void eventRaised(GatekeeperEvent event)
            {
                events.add(event);
            }
        };
        GatekeeperSPIProvider spi = spi();
        spi.addEventListener(listener);
        try
        {
            spi.enableGatekeeper(false);
            spi.enableGatekeeper(false); // no change, no event
            spi.enableGatekeeper(true);
            Browser browser = new Browser();
            // color=blue is not an SSO parameter, so the gatekeeper reports it while handling the
            // request.
            Browser.Page page = run.signIn(browser, "/example/page?color=blue", "alice", "alice-pw");
            assertEquals("alice", page.line("remoteUser"));
            // wa=wsignoutcleanup1.0 cancels the session's token; afterwards /page redirects to
            // sign-in again.
            browser.get(app + "/page?wa=wsignoutcleanup1.0");
            assertEquals(302, browser.get(app + "/page").status);
        }
        finally
        {
            spi.removeEventListener(listener);
        }
        // The listener is gone, so these toggles add nothing to the list.
        spi.enableGatekeeper(false);
        spi.enableGatekeeper(true);

        // Four events in this order: disable, enable, the non-SSO parameter, the token
        // cancellation.
        assertEquals(events.toString(), 4, events.size());
        assertEquals(GatekeeperEvents.EvOnGatekeeperEnablementStatusChanged.EVENT_TYPE_ID, events.get(0).getEventType().getEventTypeId());
        assertEquals(Boolean.FALSE, events.get(0).getEventParameters().get(
                GatekeeperEvents.EvOnGatekeeperEnablementStatusChanged.PROP_NEW_STATUS));
        assertEquals(Boolean.TRUE, events.get(1).getEventParameters().get(
                GatekeeperEvents.EvOnGatekeeperEnablementStatusChanged.PROP_NEW_STATUS));
        assertEquals(GatekeeperEvents.EvOnNonSSOHttpParamsRender.EVENT_TYPE_ID, events.get(2).getEventType().getEventTypeId());
        // The event's parameters hold the request's non-SSO parameters by name.
        assertEquals("blue", events.get(2).getEventParameters().get("color"));
        assertEquals(GatekeeperEvents.EvOnTokenCancelled.EVENT_TYPE_ID, events.get(3).getEventType().getEventTypeId());
        // The cancelled token is the one issued for alice.
        assertTrue(String.valueOf(events.get(3).getEventParameters().get("SSOToken")).contains(">alice<"));
    }
}
