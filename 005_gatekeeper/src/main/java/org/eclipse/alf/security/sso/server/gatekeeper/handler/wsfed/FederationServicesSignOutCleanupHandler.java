package org.eclipse.alf.security.sso.server.gatekeeper.handler.wsfed;

import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfig;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfigConstants;
import org.eclipse.alf.security.sso.common.http.cookie.CookieHTTPHelper;
import org.eclipse.alf.security.sso.common.http.cookie.CookieManager;
import org.eclipse.alf.security.sso.common.http.cookie.CookieTokenCache;
import org.eclipse.alf.security.sso.common.http.cookie.ICookieData;
import org.eclipse.alf.security.sso.common.token.SSOToken;
import org.eclipse.alf.security.sso.common.util.SSOHelper;
import org.eclipse.alf.security.sso.common.util.StringHelper;
import org.eclipse.alf.security.sso.common.ws.federation.passive.WSFedData;
import org.eclipse.alf.security.sso.server.gatekeeper.GatekeeperGlobalContext;
import org.eclipse.alf.security.sso.server.gatekeeper.GatekeeperResponse;
import org.eclipse.alf.security.sso.server.gatekeeper.RequestContext;
import org.eclipse.alf.security.sso.server.gatekeeper.WSFedInteractionContext;
import org.eclipse.alf.security.sso.server.gatekeeper.events.GatekeeperEvents;
import org.eclipse.alf.security.sso.server.gatekeeper.events.impl.GatekeeperEventImpl;
import org.eclipse.alf.security.sso.server.gatekeeper.filterloader.GatekeeperPrincipal;
import org.eclipse.alf.security.sso.server.gatekeeper.handler.tokenresolver.HTTPRequestHandlerTokenExtractionHelper;
import org.eclipse.alf.security.sso.server.gatekeeper.handler.tokenresolver.TokenResolverFactory;
import org.eclipse.alf.security.sso.server.gatekeeper.handler.tokenresolver.TokenResolverResult;

/**
 * Ends the local session of a token that the federation server has signed out, and lets the
 * application run its own logout for it with a muted response (phase logout-cleanup).
 * <ul>
 * <li>wa=wsignout1.0 answers the gatekeeper's own global logout: the wctx must match the stored
 * interaction context and wresult must report the token cancelled; the token is the one the
 * context keeps.</li>
 * <li>wa=wsignoutcleanup1.0 comes from a sign-out started elsewhere: the token is the one of the
 * request's session (token cache, then session cookie), or, with UseTokenLocatorOnSignoutCleanup,
 * the one the token cache holds for the request's address.</li>
 * </ul>
 * The token loses its session cookies, is marked cancelled in the token cache, and the listeners
 * hear EvOnTokenCancelled with the token under "SSOToken".
 */
public class FederationServicesSignOutCleanupHandler {

	private static final Logger log = Logger.getLogger(FederationServicesSignOutCleanupHandler.class);

	public static final String EVENT_PARAM_SSOTOKEN = "SSOToken";

	private FederationServicesSignOutCleanupHandler() {
	}

	public static GatekeeperResponse processSignoutCleanup(RequestContext requestContext) throws SSOException {
		HttpServletRequest httpRequest = requestContext.getHttpRequest();
		HttpServletResponse httpResponse = requestContext.getHttpResponse();
		CoreConfig coreConfig = requestContext.getCoreConfig();
		WSFedData wsfData = requestContext.getInboundWsfData();
		CookieTokenCache cookieTokenCache = GatekeeperGlobalContext.getCookieTokenCache();
		GatekeeperResponse gatekeeperResponse = requestContext.getGatekeeperResponse();
		gatekeeperResponse.setRequestType(GatekeeperResponse.RequestType.BROWSER);

		SSOToken token = null;
		if (wsfData.isSignoutAction()) {
			boolean tokenCanceled = new HTTPRequestHandlerTokenExtractionHelper()
					.extractIsTokenCanceledFromWSFedSignOutActionData(requestContext, httpRequest, httpResponse);
			if (!tokenCanceled) {
				throw new SSOException("The federation server did not confirm the sign-out");
			}
			WSFedInteractionContext wsfInteractionContext = (WSFedInteractionContext) requestContext
					.getProperty(RequestContext.PROP_WSFED_INTERACTION_CONTEXT);
			if (wsfInteractionContext != null) {
				token = wsfInteractionContext.getSSOToken();
				requestContext.setProperty(RequestContext.PROP_LOGOUT_PAGE_OVERWRITE,
						wsfInteractionContext.getLogoutPageOverwrite());
			}
		}
		if (token == null) {
			TokenResolverResult result = TokenResolverFactory.getInstance()
					.createTokenCacheTokenResolver(requestContext).resolveToken(requestContext);
			if (!result.isTokenFound()) {
				result = TokenResolverFactory.getInstance().createServerCookiesTokenResolver(requestContext)
						.resolveToken(requestContext);
			}
			token = result.getToken();
		}
		if (token == null && coreConfig.getBooleanParameter(CoreConfigConstants.USE_TOKEN_LOCATOR_ON_SIGNOUTCLEANUP,
				CoreConfigConstants.USE_TOKEN_LOCATOR_ON_SIGNOUTCLEANUP_DEFAULT)) {
			token = cookieTokenCache.getTokenByRemoteIP(httpRequest.getRemoteAddr());
		}
		gatekeeperResponse.setPhase(GatekeeperResponse.Phase.LOGOUT_CLEANUP);

		if (token != null) {
			CookieManager cookieManager = coreConfig.getCookieManager();
			ICookieData cookieData = cookieManager.createCookieData(requestContext.getRPURI(), token,
					httpRequest.getRemoteAddr());
			String cookiesPath = "/" + SSOHelper.extractAppNameFromRequestURI(httpRequest.getRequestURI());
			List<Cookie> cookies = cookieManager.createCookie(cookieData, cookiesPath);
			CookieHTTPHelper.deleteCookies(httpResponse, cookies);
			cookieTokenCache.setIsTokenCanceled(token.getId(), true);

			GatekeeperEventImpl event = new GatekeeperEventImpl(new GatekeeperEvents.EvOnTokenCancelled());
			event.addParameter(EVENT_PARAM_SSOTOKEN, token);
			requestContext.getEventManager().raiseEvent(event);

			requestContext.setProperty(RequestContext.PROP_AUTHN_SSOTOKEN, token);
			gatekeeperResponse.setPrincipal(new GatekeeperPrincipal(token.toString(), token.getSubjectName()));
			if (log.isDebugEnabled()) {
				log.debug("Signed out token of \"" + token.getSubjectName() + "\"");
			}
		}

		gatekeeperResponse.setActionCode(GatekeeperResponse.ActionCode.ALLOWED);
		return gatekeeperResponse;
	}
}
