/*
 * Builds a gatekeeper configuration and one service configuration in memory, wraps HttpStub
 * proxies in a RequestContext, and drives two WS-Federation handlers. The sign-out tests first
 * store an interaction context in the global WS-Federation storage and build the wctx value that
 * refers to it. They then answer with a wresult RSTR, and the cleanup handler must find the
 * context, insist on a cancelled token and use the context up. The last test sends language,
 * message and plain parameters through extractCustomFedHTTPParams, while a listener rewrites the
 * plain parameter before it is rendered into a request attribute.
 */
package org.eclipse.alf.security.sso.server.gatekeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.alf.security.sso.common.RPURI;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfig;
import org.eclipse.alf.security.sso.common.token.SSOToken;
import org.eclipse.alf.security.sso.common.token.SSOTokenFactory;
import org.eclipse.alf.security.sso.common.ws.federation.passive.WSFedHelper;
import org.eclipse.alf.security.sso.common.ws.federation.passive.remotedata.storage.RemoteDataStorage;
import org.eclipse.alf.security.sso.server.gatekeeper.config.GatekeeperConfig;
import org.eclipse.alf.security.sso.server.gatekeeper.config.GatekeeperServiceConfig;
import org.eclipse.alf.security.sso.server.gatekeeper.events.GatekeeperEvent;
import org.eclipse.alf.security.sso.server.gatekeeper.events.GatekeeperEventListener;
import org.eclipse.alf.security.sso.server.gatekeeper.handler.wsfed.FederationServicesHelper;
import org.eclipse.alf.security.sso.server.gatekeeper.handler.wsfed.FederationServicesSignOutCleanupHandler;
import org.junit.Before;
import org.junit.Test;

/**
 * The WS-Federation handlers the request dispatcher calls: sign-out and the gatekeeper's own
 * parameters.
 */
public class WSFedHandlersTest {

	/**
	 * WS-Trust 2005/02 namespace declaration used by both wresult documents.
	 */
	private static final String RSTR_NS = "xmlns:wst=\"http://schemas.xmlsoap.org/ws/2005/02/trust\"";
	/**
	 * The RequestedTokenCancelled element in this response is what the cleanup handler needs
	 * before it accepts the sign-out.
	 */
	private static final String CANCELLED_RSTR = "<wst:RequestSecurityTokenResponse " + RSTR_NS
			+ "><wst:RequestedTokenCancelled/></wst:RequestSecurityTokenResponse>";

	private CoreConfig globalCoreConfig;
	private GatekeeperConfig gatekeeperConfig;
	private GatekeeperServiceConfig serviceConfig;

	@Before
	public void setUp() throws Exception {
		// Runs before each test, so every test starts from new configuration objects.
		globalCoreConfig = new CoreConfig();
		gatekeeperConfig = new GatekeeperConfig();
		gatekeeperConfig.setGlobalCoreConfig(globalCoreConfig);
		serviceConfig = new GatekeeperServiceConfig(gatekeeperConfig);
		serviceConfig.setName("web");
		serviceConfig.setRpuri(new RPURI("web", "app", "main"));
		// The service gets a clone of the global core configuration and initializes a cookie
		// manager on that clone.
		CoreConfig coreConfig = (CoreConfig) globalCoreConfig.clone();
		coreConfig.initializeCookieManager();
		serviceConfig.setCoreConfig(coreConfig);
	}

	/**
	 * The inbound WS-Federation data is extracted from the context itself, so the request,
	 * response and configurations are set on it first.
	 */
	private RequestContext context(HttpStub http) {
		RequestContext requestContext = new RequestContext();
		requestContext.setHttpRequest(http.request());
		requestContext.setHttpResponse(http.response());
		requestContext.setGatekeeperConfig(gatekeeperConfig);
		requestContext.setServiceConfig(serviceConfig);
		requestContext.setInboundWsfData(FederationServicesHelper.extractWSFedDataFromHTTPRequest(requestContext));
		return requestContext;
	}

	/** An unsigned SAML 1.1 assertion for alice, valid for an hour. */
	private static SSOToken token() throws SSOException {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		// From is 60000 ms before now and to is 3600000 ms after, formatted in UTC to match the
		// literal Z, so the assertion is valid from a minute ago until an hour ahead.
		String from = f.format(new Date(System.currentTimeMillis() - 60000L));
		String to = f.format(new Date(System.currentTimeMillis() + 3600000L));
		return SSOTokenFactory.createSSOToken("<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\""
				+ " MajorVersion=\"1\" MinorVersion=\"1\" AssertionID=\"_t1\" Issuer=\"https://localhost/sts\""
				+ " IssueInstant=\"" + from + "\"><saml:Conditions NotBefore=\"" + from + "\" NotOnOrAfter=\"" + to + "\"/>"
				+ "<saml:AuthenticationStatement AuthenticationMethod=\"urn:oasis:names:tc:SAML:1.0:am:password\""
				+ " AuthenticationInstant=\"" + from + "\"><saml:Subject><saml:NameIdentifier>alice</saml:NameIdentifier>"
				+ "</saml:Subject></saml:AuthenticationStatement></saml:Assertion>");
	}

	/** Stores the context of a sign-out redirect for the token and returns the wctx sent. */
	private String signOutRedirectFor(SSOToken token) throws SSOException {
		RemoteDataStorage<WSFedInteractionContext> storage = GatekeeperGlobalContext
				.getWSFederationInteractionContextStorage(globalCoreConfig);
		WSFedInteractionContext wsfInteractionContext = new WSFedInteractionContext();
		wsfInteractionContext.setWctxUUID("uuid-1");
		wsfInteractionContext.setWA("wsignout1.0");
		wsfInteractionContext.setSSOToken(token);
		wsfInteractionContext.setLogoutPageOverwrite("/app/bye");
		// put keeps the context with a lifetime argument of 60 and returns its key; generateWctx
		// combines that key with the same UUID that was set on the context.
		return WSFedHelper.generateWctx(storage.put(wsfInteractionContext, 60L), "uuid-1");
	}

	@Test
	public void signOutAnswerWithCancelledTokenEndsTheSessionOnce() throws Exception {
		String wctx = signOutRedirectFor(token());
		// Answers with the sign-out action, the wctx that points at the stored context, and a
		// cancellation RSTR.
		HttpStub http = new HttpStub().param("wa", "wsignout1.0").param("wctx", wctx).param("wresult", CANCELLED_RSTR);
		RequestContext requestContext = context(http);

		GatekeeperResponse response = FederationServicesSignOutCleanupHandler.processSignoutCleanup(requestContext);
		// The handler allows the request in the logout cleanup phase, names the token's subject as
		// principal, and copies the stored logout page into the context.
		assertEquals(GatekeeperResponse.ActionCode.ALLOWED, response.getActionCode());
		assertEquals(GatekeeperResponse.Phase.LOGOUT_CLEANUP, response.getPhase());
		assertEquals("alice", response.getPrincipal().getName());
		assertEquals("/app/bye", requestContext.getProperty(RequestContext.PROP_LOGOUT_PAGE_OVERWRITE));

		// the interaction context is used up
		try {
			// The same parameters in a new context are expected to fail, because the first call
			// used up the stored interaction context.
			FederationServicesSignOutCleanupHandler.processSignoutCleanup(context(http));
			fail("a replayed sign-out answer was accepted");
		} catch (SSOException expected) {
		}
	}

	@Test(expected = SSOException.class)
	public void signOutAnswerWithoutCancellationIsRefused() throws Exception {
		String wctx = signOutRedirectFor(token());
		HttpStub http = new HttpStub().param("wa", "wsignout1.0").param("wctx", wctx)
				.param("wresult", "<wst:RequestSecurityTokenResponse " + RSTR_NS + "/>");
		// An RSTR without RequestedTokenCancelled makes the handler throw SSOException.
		FederationServicesSignOutCleanupHandler.processSignoutCleanup(context(http));
	}

	@Test
	public void customParamsGoToTheContextAndNonSSOParamsThroughTheListeners() throws Exception {
		// Of these, only tab is expected in the rendered non-SSO output; wa, lang, msgid and msgp0
		// are kept out of it.
		HttpStub http = new HttpStub().param("wa", "wsignin1.0").param("lang", "de").param("msgid", "m1")
				.param("msgp0", "p").param("tab", "a b");
		RequestContext requestContext = context(http);
		// The listener overwrites tab in the event parameters, so the rendered attribute shows the
		// listener's value rather than the request's.
		requestContext.getEventManager().addListener(new GatekeeperEventListener() {
			public String getListenerID() {
				return "rewriter";
			}

			public void eventRaised(GatekeeperEvent event) {
				event.getEventParameters().put("tab", "c&d");
			}
		});
		FederationServicesHelper.extractCustomFedHTTPParams(requestContext);
		assertEquals("de", requestContext.getProperty(RequestContext.PROP_FED_SERVER_LANG));
		assertEquals("m1", requestContext.getProperty(RequestContext.PROP_MSG_ID));
		// Rendered as a URL-encoded query string: the value c&d becomes c%26d.
		assertEquals("tab=c%26d", http.attributes.get(GatekeeperRequestAttributes.ATTNNAME_WSFED_NONSSO_HTTP_PARAMS));
	}
}
