/*
 * Decides, for one browser request, whether the gatekeeper lets it through, serves a response
 * itself, or redirects to the federation services for login or logout, and records the outcome in
 * the GatekeeperResponse taken from the RequestContext. A token is first resolved, dropped if the
 * shared cookie token cache marks it canceled, and validated against the browser policy for its
 * ticket type. A missing or failed token may be renewed over WS-Trust or replaced by one requested
 * for a request principal; otherwise the user is redirected or the request is served. A valid
 * token then drives logout handling, the principal and phase, and possibly a new SSO session
 * cookie and cache entry.
 */
package org.eclipse.alf.security.sso.server.gatekeeper.handler;

import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.Constants.TokenSource;
import org.eclipse.alf.security.sso.common.ExtendedResult;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfig;
import org.eclipse.alf.security.sso.common.http.cookie.CookieHTTPHelper;
import org.eclipse.alf.security.sso.common.http.cookie.CookieManager;
import org.eclipse.alf.security.sso.common.http.cookie.CookieTokenCache;
import org.eclipse.alf.security.sso.common.http.cookie.ICookieData;
import org.eclipse.alf.security.sso.common.token.SSOTicketTypes;
import org.eclipse.alf.security.sso.common.token.SSOToken;
import org.eclipse.alf.security.sso.common.token.SSOTokenFactory;
import org.eclipse.alf.security.sso.common.token.SSOTokenPolicy;
import org.eclipse.alf.security.sso.common.token.SSOTokenTicketType;
import org.eclipse.alf.security.sso.common.token.SSOTokenValidationResult;
import org.eclipse.alf.security.sso.common.token.saml.policy.ExpirationPolicy;
import org.eclipse.alf.security.sso.common.token.saml.policy.SAML1Policy;
import org.eclipse.alf.security.sso.common.util.SSOHelper;
import org.eclipse.alf.security.sso.common.util.StringHelper;
import org.eclipse.alf.security.sso.common.ws.client.WSTrustClientException;
import org.eclipse.alf.security.sso.common.ws.federation.passive.WSFedData;
import org.eclipse.alf.security.sso.common.ws.federation.passive.WSFedParamHelper;
import org.eclipse.alf.security.sso.common.ws.model.trust.WSTrust;
import org.eclipse.alf.security.sso.server.gatekeeper.GatekeeperGlobalContext;
import org.eclipse.alf.security.sso.server.gatekeeper.GatekeeperResponse;
import org.eclipse.alf.security.sso.server.gatekeeper.GatekeeperResponse.ActionCode;
import org.eclipse.alf.security.sso.server.gatekeeper.GatekeeperResponse.Phase;
import org.eclipse.alf.security.sso.server.gatekeeper.GatekeeperResponse.RequestType;
import org.eclipse.alf.security.sso.server.gatekeeper.RequestContext;
import org.eclipse.alf.security.sso.server.gatekeeper.RequestPrincipalResolver;
import org.eclipse.alf.security.sso.server.gatekeeper.RequestPrincipalResolver.ResolvedAuthenticationType;
import org.eclipse.alf.security.sso.server.gatekeeper.WSFedInteractionContext;
import org.eclipse.alf.security.sso.server.gatekeeper.WSTrustClientHelper;
import org.eclipse.alf.security.sso.server.gatekeeper.config.GatekeeperServiceConfig;
import org.eclipse.alf.security.sso.server.gatekeeper.filterloader.GatekeeperPrincipal;
import org.eclipse.alf.security.sso.server.gatekeeper.handler.tokenresolver.BrowserRequestTokenResolver;
import org.eclipse.alf.security.sso.server.gatekeeper.handler.tokenresolver.TokenResolverException;
import org.eclipse.alf.security.sso.server.gatekeeper.handler.tokenresolver.TokenResolverFactory;
import org.eclipse.alf.security.sso.server.gatekeeper.handler.tokenresolver.TokenResolverResult;
import org.eclipse.alf.security.sso.server.gatekeeper.handler.wsfed.redirect.FederationServicesLoginRedirectHandler;
import org.eclipse.alf.security.sso.server.gatekeeper.handler.wsfed.redirect.FederationServicesLogoutRedirectHandler;
import org.eclipse.alf.security.sso.server.gatekeeper.html.HTMLFactory;

/**
 * Holds no state besides the logger, so one instance can serve many requests; per-request data
 * lives in the RequestContext and shared data in the global cookie token cache.
 */
public class BrowserRequestAuthenticationHandler {

	// constants
	private static final Logger log = Logger.getLogger(BrowserRequestAuthenticationHandler.class);

	// public interface
	public GatekeeperResponse processRequest(RequestContext requestContext) throws SSOException {

		if (log.isDebugEnabled()) {
			log.debug("Authenticating HTTP browser request");
		}

		// request context
		HttpServletRequest httpRequest = requestContext.getHttpRequest();
		HttpServletResponse httpResponse = requestContext.getHttpResponse();
		GatekeeperServiceConfig serviceConfig = requestContext.getServiceConfig();
		CoreConfig coreConfig = requestContext.getCoreConfig();
		WSFedData inboundWSFData = requestContext.getInboundWsfData();
		// Shared across requests: entries added, removed or refreshed here are seen by every other
		// request that consults the cache.
		CookieTokenCache cookieTokenCache = GatekeeperGlobalContext.getCookieTokenCache();
		// The same response object is filled in step by step; exits that don't go through a
		// redirect handler return it with an action code of ALLOWED or SERVED.
		GatekeeperResponse gatekeeperResponse = requestContext.getGatekeeperResponse();
		CookieManager cookieManager = coreConfig.getCookieManager();

		// local variables
		SSOToken requestToken = null;
		TokenSource sessionTokenSource = TokenSource.UNKNOWN;
		// Stays UNKNOWN unless the resolver finds a token; the request source then steers renewal,
		// redirect, phase and session-cookie choices further down.
		TokenSource requestTokenSource = TokenSource.UNKNOWN;
		// When true the resolver already validated the token, so the policy check below is skipped
		// and the token counts as valid.
		boolean requestTokenPreValidated = false;
		
		// mark request type
		gatekeeperResponse.setRequestType(RequestType.BROWSER);

		// resolve token
		try {
			// A TokenResolverException either becomes a served response or is rethrown, so
			// execution never continues past this block without a resolver result.
			BrowserRequestTokenResolver tokenResolver = TokenResolverFactory.getInstance().createBrowserRequestTokenResolver(requestContext);
			TokenResolverResult tokenResolverResult = tokenResolver.resolveToken(requestContext);
			if (tokenResolverResult.isTokenFound()) {
				requestToken = tokenResolverResult.getToken();
				requestTokenSource = tokenResolverResult.getRequestTokenSource();
				sessionTokenSource = tokenResolverResult.getSessionTokenSource();
				requestTokenPreValidated = tokenResolverResult.isTokenValidated();
				
				// Recorded at once, so the source is on the response even if a later step returns
				// early.
				gatekeeperResponse.setRequestTokenSource(requestTokenSource);
				
				// WS-Federation specific
				if (tokenResolverResult.getLogoutPageOverwrite() != null) {
					// Stored in the request context so the logout handling and session-cookie
					// steps further down can read them; the same values are also copied to the
					// response, even when null.
					requestContext.setProperty("LOGOUT_PAGE_OVERWRITE", tokenResolverResult.getLogoutPageOverwrite());
				}
				if (tokenResolverResult.getUnsolicitedWSFedLogin() != null) {
					requestContext.setProperty("UNSOLICITED_LOGIN", tokenResolverResult.getUnsolicitedWSFedLogin());
				}
				
				gatekeeperResponse.setLogoutPageOverwrite(tokenResolverResult.getLogoutPageOverwrite());
				gatekeeperResponse.setUnsolicitedWSFedLogin(tokenResolverResult.getUnsolicitedWSFedLogin());
				
				// finish
				if (log.isDebugEnabled()) {
					log.debug("Token extracted from HTTP request. Token subject is \"" + requestToken.getSubjectName() + "\"");
				}
			}
		}
		catch (TokenResolverException e) {
			// The resolver has already written to the HTTP response, so the gatekeeper stops here
			// and reports the request as served instead of passing it on.
			if (e.isHttpResponseHandled() == true) {
				gatekeeperResponse.setActionCode(ActionCode.SERVED);
				return gatekeeperResponse;
			}
			else {
				// Any other resolver failure reaches the caller wrapped in an SSOException,
				// keeping the original as its cause.
				throw new SSOException("Unhandled exception: " + e.getMessage(), e);
			}
		}
		
		if (requestToken != null) {
			
			// if token is in the tokenCache & canceled delete from cache & remove all cookies
			String tokenId = requestToken.getId();
			// A canceled entry means the session was revoked: the browser's session cookies are
			// expired, the cache entry is dropped, and the token is treated as absent from here
			// on, so the request goes through the logout, principal or redirect paths below.
			if (cookieTokenCache.getIsTokenCanceled(tokenId)) {
				ICookieData cookieData = cookieManager.createCookieData(serviceConfig.getRpuri(), requestToken,
						httpRequest.getRemoteAddr());
				// delete the session cookies
				String cookiesPath = "/" + SSOHelper.extractAppNameFromRequestURI(httpRequest.getRequestURI());
				// The cookie path is a slash plus the application name taken from the request URI,
				// the same path used when session cookies are created below, so the deletion
				// targets those cookies.
				List<Cookie> cookies = cookieManager.createCookie(cookieData, cookiesPath);
				CookieHTTPHelper.deleteCookies(httpResponse, cookies);
				// remove from cache
				cookieTokenCache.removeToken(tokenId);
				// all tokens were revoked, set to null
				requestToken = null;
			}
		}
		
		// check if logout request
		Map<String,String[]> httpParams =  httpRequest.getParameterMap();
		String requestURI = httpRequest.getRequestURI();
		// Both matches are kept separately; a URI can count as global and local logout at once,
		// and only the global flag can trigger the WS-Federation logout redirect further down.
		boolean globalLogoutRequest = serviceConfig.matchesGlobalLogoutURI(requestURI, httpParams);
		boolean localLogoutRequest = serviceConfig.matchesLocalLogoutURI(requestURI, httpParams);
		boolean logoutRequest = globalLogoutRequest || localLogoutRequest;

		// validate request token (basic checks like format and expiration)
		if (log.isDebugEnabled()) {
			log.debug("Validating SSO token against token validation policy");
		}
		// Both variables are reused later: the failure branch reads the result code, and renewal
		// or a newly requested token overwrites them.
		ExtendedResult validationResult = null;
		SSOTokenPolicy tokenPolicy = null;
		// Starts from the resolver's verdict; when not pre-validated it stays false unless a
		// policy result reports success, so a token whose ticket type has no browser policy is
		// treated as failed.
		boolean payloadTokenValidationSuccess = requestTokenPreValidated;

		if (requestTokenPreValidated == false) {

			if (requestToken != null) {
				tokenPolicy = serviceConfig.getBrowserTokenPolicy(requestToken.getTicketType());
				if (tokenPolicy != null) {
					validationResult = requestToken.validateToken(tokenPolicy);
					if (validationResult != null) {
						gatekeeperResponse.setTokenValidationResult(validationResult);
					}
				}
			}
		}
		
		// Trace: token not pre-validated, policy found, result carries the expired code, so
		// success is false and the failure block below runs with validationResult still set for
		// the expiry check.
		if (requestTokenPreValidated == false && validationResult != null) {
			payloadTokenValidationSuccess = validationResult.isSuccess();
		}
		
		// handle logout & exit
		if (requestToken == null || payloadTokenValidationSuccess == false) {

			// return anonymous if nothing found and it's a logout request - unless current wsfInteractionContext has existing token
			if (logoutRequest) {
				if (log.isDebugEnabled()) {
					log.debug("Logout request with no valid token. Authenticating with anonymous subject");
				}
				// A logout needs no login: with no usable token the request is allowed in the
				// LOGOUT_RETURN phase, and any principal set has no token string.
				gatekeeperResponse.setActionCode(ActionCode.ALLOWED);
				gatekeeperResponse.setPhase(Phase.LOGOUT_RETURN);

				// If the request context carries an interaction context holding a token, only its
				// subject name is reported, so the application can still see who is logging out.
				WSFedInteractionContext wsfInteractionContext = (WSFedInteractionContext) requestContext.getProperty("WSFED_INTERACTION_CONTEXT");
				if (wsfInteractionContext != null && wsfInteractionContext.getSSOToken() != null) {
					SSOToken loggedOutToken = wsfInteractionContext.getSSOToken();
					GatekeeperPrincipal gatekeeperPrincipal = new GatekeeperPrincipal(null, loggedOutToken.getSubjectName());
					gatekeeperResponse.setPrincipal(gatekeeperPrincipal);
				}
				return gatekeeperResponse;
			}

			// error if WS federation token is invalid
			if (requestTokenSource == TokenSource.WSFED_PARAMS) {

				// Without a validation result, for example when no browser policy exists for the
				// ticket type or the token was canceled, code and messages become empty strings.
				String resultCode = validationResult != null ? new Integer(validationResult.getCode()).toString() : "";
				String resultMessage = validationResult != null ? validationResult.getMessage() : "";
				String resultLocalizedMessage = validationResult != null ? validationResult.getLocalizedMessage(requestContext.getLocale()) : "";
				String errorMessage = "Validation of WS-Federation token failed with code " + resultCode + ":"
						+ resultMessage;
				log.error(errorMessage);

				String localizedError = requestContext.getMessageBuilder().getMessage("gatekeeper.error.errorObtainingSecToken", "Error obtaining security token");
				String localizedDetailedError = requestContext.getMessageBuilder().getMessage("gatekeeper.error.tokenValidatonFailed",
						"Validation of WS-Federation token failed with code {0}\\:{1}",
						new Object[] { resultCode, resultLocalizedMessage });

				// The error page is written into the response, so the request is served and
				// neither renewal nor a login redirect is attempted for a failed WS-Federation
				// token.
				HTMLFactory.setApplicationErrorResponse(requestContext, localizedError, localizedDetailedError);
				gatekeeperResponse.setActionCode(ActionCode.SERVED);
				return gatekeeperResponse;
			}
			
			// first check: was supplied SSO token expired (code 10)
			boolean tokenExpired = false;
			// Only the expiry code marks the token as expired; any other failure code, or no
			// result at all, leaves tokenExpired false and so skips renewal.
			if (validationResult != null && validationResult.getCode() == SSOTokenValidationResult.VALIDATION_ERR_EXPIRED) {
				if (log.isTraceEnabled()) {
					log.trace("SSO token is expired");
				}
				tokenExpired = true;
			}

			// second check: was supplied SSO token from compatible source ?
			boolean renewCompatibleTokenSource = false;
			// Renewal is considered only for these four sources; tokens taken from HTTP headers,
			// HTTP parameters or client cookies are never renewed.
			if (requestTokenSource == TokenSource.SSO_SESSION_COOKIE
					|| requestTokenSource == TokenSource.TOKEN_CACHE
					|| requestTokenSource == TokenSource.WSFED_PARAMS
					|| requestTokenSource == TokenSource.GATEKEEPER_REQUESTED) {
				renewCompatibleTokenSource = true;
			}

			if (renewCompatibleTokenSource && log.isTraceEnabled()) {
				log.trace("SSO token comes from compatible source: " + requestTokenSource);
			}

			// if request token was expired and comes from correct source -> attempt a renew over WS-Trust
			if (tokenExpired && renewCompatibleTokenSource) {
				if (log.isDebugEnabled()) {
					log.debug("Validating SSO token against token validation policy failed: token expired");
				}
				// Defaults to true: unless configuration turns it off, the expired token is
				// dropped rather than renewed over WS-Trust. Trace: expired session-cookie token,
				// parameter unset, so requestToken becomes null, the principal check runs, and
				// without a new token the federation redirect follows.
				boolean useFederationServerForRenew = coreConfig.getBooleanParameter("UseFederationServerForRenew", true);
				if (useFederationServerForRenew) {
					if (log.isDebugEnabled()) {
						log.debug("Expired token, federation services enforced for renew.");
					}
					requestToken = null;
				}
				// The token can only be non-null here when the renewal setting is false, since the
				// branch above is the only one that clears it.
				if (!useFederationServerForRenew && requestToken != null) {
					SSOToken newToken = null;
					try {
						// An STS failure is only logged; newToken stays null, so the request moves
						// on to the principal-based path with no token.
						newToken = WSTrustClientHelper.requestSSOTokenWithExpiredToken(requestContext, requestToken, null);
					} catch (SSOException e) {
						String errorMessage = "Error requesting security token from STS:" + e.getMessage();
						log.error(errorMessage, e);
					}
					// the expired token goes no further: only a renewed, valid token takes its place
					requestToken = null;
					if (newToken != null) {
						if (log.isDebugEnabled()) {
							log.debug("Validating SSO token against token validation policy");
						}
						// The renewed token is checked against the policy for its own ticket type,
						// which can differ from that of the expired token.
						tokenPolicy = serviceConfig.getBrowserTokenPolicy(newToken.getTicketType());
						validationResult = newToken.validateToken(tokenPolicy);
						if (validationResult.isSuccess() == false) {
							String errorMessage = "New SSO token acquired, but validation failed with code " + validationResult.getCode() +
									" {" + validationResult.getMessage() + "}";
							log.error(errorMessage);
							requestToken = null;
							// Resetting the source to UNKNOWN still qualifies the request for the
							// federation login redirect below.
							requestTokenSource = TokenSource.UNKNOWN;
							gatekeeperResponse.setRequestTokenSource(requestTokenSource);
						} else {
							// give the new token to the pipeline
							requestToken = newToken;
							// Marking the source GATEKEEPER_REQUESTED makes the later steps issue
							// a fresh SSO session cookie and cache entry for the renewed token.
							requestTokenSource = TokenSource.GATEKEEPER_REQUESTED;
							requestContext.getGatekeeperResponse().setRequestTokenSource(requestTokenSource);
						}
					}
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Token is expired, but comes from incompatible for autorenew token source: " + requestTokenSource +
					". Accepted sources are: " + TokenSource.UNKNOWN + ", " + TokenSource.SSO_SESSION_COOKIE + ", "
							+ TokenSource.TOKEN_CACHE + ", " + TokenSource.GATEKEEPER_REQUESTED + ", " + TokenSource.WSFED_PARAMS);
				}
				// Reached whenever the token is not both expired and from a renewable source,
				// which includes a null token and any non-expiry validation failure; the token is
				// discarded either way.
				requestToken = null;
			}

			// no token found -> try again with a request token, if credentials present
			if (requestToken == null) {

				boolean requestNewToken = false;
				// UsePrincipalUserIfPresent defaults to false, so a request principal is ignored
				// unless enabled; SkipFederationOnTrustedPrincipal is read as a nullable Boolean
				// so an unset value can defer to the request command.
				boolean confUseRequestPrincipalIfPresent = coreConfig.getBooleanParameter("UsePrincipalUserIfPresent", false);
				Boolean confSkipFederationOnTrustedPrincipal = coreConfig.getBooleanParameter("SkipFederationOnTrustedPrincipal");
				String confGatekeeperCommandParam = coreConfig.getParameter("GatekeeperCommandHTTPParameterName", "");
				String confGatekeeperCommandValue = coreConfig.getParameter("GatekeeperCommandSkipFederation", "");

				boolean cmdSkipFederationOnTrustedPrincipalCommand = false;
				// The skip-federation command counts only when both its parameter name and value
				// are configured; any value of that parameter matching, ignoring case, sets the
				// flag. Example: command value SKIP and the parameter sent twice as other and skip
				// matches on the second value.
				if (StringHelper.isNotBlank(confGatekeeperCommandParam)&& StringHelper.isNotBlank(confGatekeeperCommandValue)) {
					String[] commandValues = httpRequest.getParameterValues(confGatekeeperCommandParam);
					if (commandValues != null && commandValues.length > 0) {
						for (String s : commandValues) {
							if (s.equalsIgnoreCase(confGatekeeperCommandValue)) {
								cmdSkipFederationOnTrustedPrincipalCommand = true;
								break;
							}
						}
					}
				}

				// try to resolve request principal
				String username = null;
				RequestPrincipalResolver principalResolver = new RequestPrincipalResolver();
				// Fills the resolver with the subject, authentication type and credentials that
				// the token request below reads; the boolean tells whether a principal was found.
				boolean hasRequestPrincipal = principalResolver.extractPrincipal(httpRequest, coreConfig);

				if (confUseRequestPrincipalIfPresent == true && hasRequestPrincipal == true) {
					if (log.isDebugEnabled()) {
						log.debug("Using principal \"" + principalResolver.getSubjectName() + "\" authenticated via \""
								+ principalResolver.getAuthnTypeAsString() + "\" authentication");
					}
					username = principalResolver.getSubjectName();
				}
				else {
					if (log.isTraceEnabled()) {
						log.trace("No principal found on the request");
					}
				}

				// A configured SkipFederationOnTrustedPrincipal wins over the request command: set
				// to false it blocks a new token even when the command is sent, and only when
				// unset does the command decide. Without a username nothing is requested.
				if (StringHelper.isNotBlank(username)) {
					if (confSkipFederationOnTrustedPrincipal != null) {
						requestNewToken = confSkipFederationOnTrustedPrincipal.booleanValue();
					}
					else {
						requestNewToken = cmdSkipFederationOnTrustedPrincipalCommand;
					}
				}

				// if quorum reached, attempt a secondary login
				if (requestNewToken) {

					SSOToken newToken = null;
					String newTokenString = null;

					try {
						if (log.isDebugEnabled()) {
							log.debug("Requesting new tokenf for of \"" + username + "\" using " + principalResolver.getAuthnTypeAsString());
						}
						// Username and password go to the STS with the TGT ticket type, a client
						// certificate passes the resolver's credentials, and any other
						// authentication type asks for a token by username alone; each call names
						// the service's RP URI.
						if (principalResolver.getResolvedAuthenticationType() == ResolvedAuthenticationType.USERNAME_PASSWORD) {
							String password = principalResolver.getRequestPrincipalPassword();
							newTokenString = WSTrustClientHelper.getSSOTokenWithUsernameAndPassword(requestContext, username, password,
									null, SSOTicketTypes.TGT, serviceConfig.getRpuri().toString());
							newToken = SSOTokenFactory.createSSOToken(newTokenString);
						} else if (principalResolver.getResolvedAuthenticationType() == ResolvedAuthenticationType.CLIENT_CERT) {
							newToken = WSTrustClientHelper.getSSOTokenWithExpiredToken(requestContext, principalResolver.getRequestPrincipalCredentials(),
									serviceConfig.getRpuri().toString());
						} else {
							newTokenString = WSTrustClientHelper.getSSOTokenWithUsernameOnly(requestContext, username, null, SSOTicketTypes.TGT,
									serviceConfig.getRpuri().toString());
							newToken = SSOTokenFactory.createSSOToken(newTokenString);
						}
					} catch (SSOException e) {
						String errorMessage = "Error requesting security token from STS: " + e.getMessage();
						log.error(errorMessage, e);
						// check if it the specific case of FailedAuthentication => try to reuse the principal for a UI login as backup
						if (e.getCause() != null && e.getCause() instanceof WSTrustClientException) {
							// Only a FailedAuthentication fault in a supported WS-Trust namespace
							// sets REQUEST_PRINCIPAL_AUTHN_ATTEMPTED, while MSG_ID is set for
							// every STS failure; newToken stays null, so the redirect check below
							// decides the response.
							WSTrustClientException wste = (WSTrustClientException) e.getCause();
							if (wste.getFaultCode() != null && wste.getFaultCode().getLocalPart().equals("FailedAuthentication")
									&& WSTrust.isSupportedNamespace(wste.getFaultCode().getNamespaceURI())) {
								requestContext.setProperty("REQUEST_PRINCIPAL_AUTHN_ATTEMPTED", Boolean.TRUE);
							}
						}
						if (log.isDebugEnabled()) {
							log.debug("Redirecting to federation server for login");
						}
						requestContext.setProperty("MSG_ID", "authnFailed");
					}

					// if we have the token, validate it
					if (newToken != null) {
						if (log.isDebugEnabled()) {
							log.debug("Validating new SSO token against token validation policy");
						}
						tokenPolicy = serviceConfig.getBrowserTokenPolicy(newToken.getTicketType());
						validationResult = newToken.validateToken(tokenPolicy);
						// A new token that fails validation is only logged; requestToken stays
						// null and the redirect check below decides the response.
						if (validationResult.isSuccess() == false) {
							String errorMessage = "New SSO token acquired successfully, but validation failed. code=" + validationResult.getCode()
									+ ", " + "message=" + validationResult.getMessage();
							log.error(errorMessage);
						} else {
							// give the new token to the pipeline
							requestToken = newToken;
							// Tagging the token GATEKEEPER_REQUESTED gives the request the
							// AUTHN_TOKEN phase and triggers creation of an SSO session cookie
							// further down.
							requestTokenSource = TokenSource.GATEKEEPER_REQUESTED;
							gatekeeperResponse.setRequestTokenSource(requestTokenSource);
						}
					}
				}
				else {
					if (log.isTraceEnabled()) {
						log.trace("Skipping requesting a new token");
					}
				}
			}
			
			// if token is still null, redirect to federation server for login
			if (requestToken == null) {

				boolean wsFederationRedirectCompatibleTokenSource = false;
				// Sources in this list lead to a federation login redirect whose handler builds
				// the returned response; any other source ends the request as served without a
				// redirect.
				if (requestTokenSource == TokenSource.UNKNOWN
						|| requestTokenSource == TokenSource.SSO_SESSION_COOKIE
						|| requestTokenSource == TokenSource.TOKEN_CACHE
						|| requestTokenSource == TokenSource.WSFED_PARAMS
						|| requestTokenSource == TokenSource.HTTP_PARAMETER
						|| requestTokenSource == TokenSource.HTTP_HEADER
						|| requestTokenSource == TokenSource.CLIENT_COOKIE
						|| requestTokenSource == TokenSource.GATEKEEPER_REQUESTED) {
					wsFederationRedirectCompatibleTokenSource = true;
				}

				if (wsFederationRedirectCompatibleTokenSource) {
					if (log.isDebugEnabled()) {
						log.debug("Redirecting to federation server for login");
					}
					FederationServicesLoginRedirectHandler loginRedirector = new FederationServicesLoginRedirectHandler();
					return loginRedirector.redirectToFederationServices(requestContext);
				}
				else {
					if (log.isDebugEnabled()) {
						log.debug("Request fullfilled - returning");
					}
					gatekeeperResponse.setActionCode(ActionCode.SERVED);
					return gatekeeperResponse;
				}
			}
		}
		
		// once here -> requestToken != null
		requestContext.setProperty("AUTHN_SSOTOKEN", requestToken);

		// if logout & token obtained then FIRST delete cookies (so application does not establish session) OR redirect
		if (logoutRequest) {

			// Cookies are deleted before any logout decision, so the application cannot pick up
			// the session from them whether the request is then redirected or allowed locally.
			ICookieData cookieData = cookieManager.createCookieData(serviceConfig.getRpuri(), requestToken, httpRequest.getRemoteAddr());
			String cookiesPath = "/" + SSOHelper.extractAppNameFromRequestURI(httpRequest.getRequestURI());
			List<Cookie> cookies = cookieManager.createCookie(cookieData, cookiesPath);
			CookieHTTPHelper.deleteCookies(httpResponse, cookies);
			
			if (log.isDebugEnabled()) {
				log.debug("Deleted token in cookies before logging out");
			}

			// delete token cache entry
			TokenSource tokenSource = null;
			// The token's stored source is read before its cache entry is removed; with the cache
			// disabled tokenSource stays null, so the WS-Federation logout redirect below happens
			// only with the cache enabled.
			if (cookieTokenCache.isEnabled()) {
				tokenSource = cookieTokenCache.getTokenSourceById(requestToken.getId());
				cookieTokenCache.removeToken(requestToken.getId());
				if (log.isDebugEnabled()) {
					log.debug("Deleted token from token cache before logging out");
				}
			}

			// if global logout & token was signed in via WS-Federation -> redirect to federation server to log out
			if (globalLogoutRequest && tokenSource == TokenSource.WSFED_PARAMS) {

				// no global WSFED logout for unsolicited logins - convert to local logout
				boolean unsolicitedWSFedLogin = false;
				// The flag was stored by the resolver step near the top of this method, and its
				// absence means false; an unsolicited login turns the global logout into the local
				// one handled just below.
				if (requestContext.getProperty("UNSOLICITED_LOGIN") != null) {
					unsolicitedWSFedLogin = ((Boolean)requestContext.getProperty("UNSOLICITED_LOGIN")).booleanValue();
				}
				if (unsolicitedWSFedLogin == false) {
					if (log.isDebugEnabled()) {
						log.debug("Global logout request: redirecting to logout screen");
					}
					FederationServicesLogoutRedirectHandler logoutRedirector = new FederationServicesLogoutRedirectHandler();
					return logoutRedirector.redirectToFederationServices(requestContext);
				}

				// otherwise fall through to local logout
				localLogoutRequest = true;
			}

			// local logout
			if (localLogoutRequest) {
				// Unlike the no-token logout above, this principal carries the token string, and
				// the LOGOUT_LOCAL phase marks the logout as one to finish locally.
				GatekeeperPrincipal gatekeeperPrincipal = new GatekeeperPrincipal(requestToken.toString(), requestToken.getSubjectName());
				gatekeeperResponse.setActionCode(ActionCode.ALLOWED);
				gatekeeperResponse.setPrincipal(gatekeeperPrincipal);
				gatekeeperResponse.setPhase(Phase.LOGOUT_LOCAL);
				return gatekeeperResponse;
			}
		}

		// valid SSO token -> pass the execution to Filter chain
		if (log.isDebugEnabled()) {
			log.debug("SSO token for \"" + requestToken.getSubjectName() + "\" successfully passed validation");
		}
		// From here the request is allowed with the token's string form and subject; the remaining
		// steps only set phase and session state.
		GatekeeperPrincipal gatekeeperPrincipal = new GatekeeperPrincipal(requestToken.toString(), requestToken.getSubjectName());
		gatekeeperResponse.setActionCode(ActionCode.ALLOWED);
		gatekeeperResponse.setPrincipal(gatekeeperPrincipal);

		// mark TokenSource
		if (requestTokenSource == TokenSource.TOKEN_CACHE) {
			// Each listed source gives the AUTHN_TOKEN phase and is copied to the response;
			// anything else, including UNKNOWN, yields the UNKNOWN phase and source.
			gatekeeperResponse.setPhase(Phase.AUTHN_TOKEN);
			gatekeeperResponse.setRequestTokenSource(TokenSource.TOKEN_CACHE);
		} else if (requestTokenSource == TokenSource.SSO_SESSION_COOKIE) {
			gatekeeperResponse.setPhase(Phase.AUTHN_TOKEN);
			gatekeeperResponse.setRequestTokenSource(TokenSource.SSO_SESSION_COOKIE);
		} else if (requestTokenSource == TokenSource.CLIENT_COOKIE) {
			gatekeeperResponse.setPhase(Phase.AUTHN_TOKEN);
			gatekeeperResponse.setRequestTokenSource(TokenSource.CLIENT_COOKIE);
		} else if (requestTokenSource == TokenSource.WSFED_PARAMS) {
			gatekeeperResponse.setPhase(Phase.AUTHN_TOKEN);
			gatekeeperResponse.setRequestTokenSource(TokenSource.WSFED_PARAMS);
		} else if (requestTokenSource == TokenSource.HTTP_HEADER) {
			gatekeeperResponse.setPhase(Phase.AUTHN_TOKEN);
			gatekeeperResponse.setRequestTokenSource(TokenSource.HTTP_HEADER);
		} else if (requestTokenSource == TokenSource.HTTP_PARAMETER) {
			gatekeeperResponse.setPhase(Phase.AUTHN_TOKEN);
			gatekeeperResponse.setRequestTokenSource(TokenSource.HTTP_PARAMETER);
		} else if (requestTokenSource == TokenSource.GATEKEEPER_REQUESTED) {
			gatekeeperResponse.setPhase(Phase.AUTHN_TOKEN);
			gatekeeperResponse.setRequestTokenSource(TokenSource.GATEKEEPER_REQUESTED);
		} else {
			gatekeeperResponse.setPhase(Phase.UNKNOWN);
			gatekeeperResponse.setRequestTokenSource(TokenSource.UNKNOWN);
		}

		// create SSO session...

		boolean createSSOSessionCookie = false;

		// 1) when authenticated via WS-Federation sign-in
		if (createSSOSessionCookie == false) {
			// A session cookie is issued for tokens that arrived by WS-Federation sign-in or were
			// requested by the gatekeeper itself.
			if (requestTokenSource == TokenSource.WSFED_PARAMS) {
				if (log.isDebugEnabled()) {
					log.debug("Creating SSO session cookie: authentication source is WS-Federation sign-in");
				}
				createSSOSessionCookie = true;
			}
		}
		// OR when the token was requested by the gatekeeper
		if (createSSOSessionCookie == false) {
			if (requestTokenSource == TokenSource.GATEKEEPER_REQUESTED) {
				if (log.isDebugEnabled()) {
					log.debug("Creating SSO session cookie: Gatekeeper initiated authentication");
				}
				createSSOSessionCookie = true;
			}
		}

		// 2) OR when forced by HTTP command parameter
		String gatekeeperCommandParam = coreConfig.getParameter("GatekeeperCommandHTTPParameterName", "");
		// The create-session command shares its parameter name with the skip-federation command
		// but has its own value, and it can force a cookie for any token source; both settings
		// must be non-blank.
		String createSSOSessionCommand = coreConfig.getParameter("GatekeeperCommandCreateSSOSession", "");
		if (StringHelper.isNotBlank(gatekeeperCommandParam) && StringHelper.isNotBlank(createSSOSessionCommand)) {
			String[] commandValues = httpRequest.getParameterValues(gatekeeperCommandParam);
			if (commandValues != null && commandValues.length > 0) {
				for (String s : commandValues) {
					if (s.equalsIgnoreCase(createSSOSessionCommand)) {
						if (log.isDebugEnabled()) {
							log.debug("Creating SSO session cookie: requested by Gatekeeper command parameter");
						}
						createSSOSessionCookie = true;
						break;
					}
				}
			}
		}

		// ...and add to token cache
		if (createSSOSessionCookie == true) {

			// service token validation policy
			String remoteAddr = httpRequest.getRemoteAddr();
			// The expiration leeway of the browser policy for this ticket type is passed to the
			// cache together with the token.
			SSOTokenTicketType ticketType = requestToken.getTicketType();
			SAML1Policy tokenValidationPolicy = serviceConfig.getBrowserTokenPolicy(ticketType);
			ExpirationPolicy tokenExpirationValidationPolicy = tokenValidationPolicy.getExpirationPolicy();
			long expirationLeewayInSec = tokenExpirationValidationPolicy.getExpirationLeeway();

			// create cookie and add to response
			ICookieData cookieData = cookieManager.createCookieData(serviceConfig.getRpuri(), requestToken, remoteAddr);
			// The Base64 payload feeds both the cookies and the value kept in the cache:
			// lightweight cookies store the full payload, otherwise its SHA-1 hex digest is
			// stored.
			String cookiePayload = cookieManager.getCookiePayloadAsB64(cookieData);

			// store payload or its checksum depending on whether lightweight cookies are used
			String cookiePayloadChecksum = null;
			if (cookieManager.getLightweightCookies()) {
				cookiePayloadChecksum = cookiePayload;
			}
			else {
				cookiePayloadChecksum = DigestUtils.shaHex(cookiePayload);
			}
			
			String cookiesPath = "/" + SSOHelper.extractAppNameFromRequestURI(httpRequest.getRequestURI());
			// Cookies are scoped to the application path built from the request URI, the same path
			// the canceled-token and logout branches use to delete them.
			List<Cookie> cookies = cookieManager.createHttpCookieObjects(cookieData, cookiePayload, cookiesPath);
			CookieHTTPHelper.addCokiesToResponse(httpResponse, cookies);

			// use token lifetime for cache expiration with lightweight cookies
			boolean useTokenLifetimeForCacheExpiration = cookieManager.getLightweightCookies();

			// add to token cache - if the wctx token used in WS-Fed exchange exists, store it for later use
			String inboundWSFedDataWctx = inboundWSFData != null ? inboundWSFData.getWctx() : null;
			
			// logout WS-Federation overwrite callback URL
			
			// from request params
			String logoutPageOverwriteFromParams = WSFedParamHelper.getOverwriteLogoutPageFromRequestParams(httpRequest);
			// Blank values become null and others are trimmed, so whitespace-only settings never
			// take effect. Example: empty config value and request value " x " give x, while any
			// non-blank config value wins over the request value.
			if (StringHelper.isBlank(logoutPageOverwriteFromParams)) {
				logoutPageOverwriteFromParams = null;
			}
			else {
				logoutPageOverwriteFromParams = logoutPageOverwriteFromParams.trim();
			}
			
			// from gatekeeper config
			String logoutPageOverwriteFromGatekeeperConfig = requestContext.getCoreConfig().getParameter("LogoutPageOverwrite", "");
			if (StringHelper.isBlank(logoutPageOverwriteFromGatekeeperConfig)) {
				logoutPageOverwriteFromGatekeeperConfig = null;
			}
			else {
				logoutPageOverwriteFromGatekeeperConfig = logoutPageOverwriteFromGatekeeperConfig.trim();
			}

			// prep for cache: gatekeeper config always overrides request params
			String logoutPageOverwrite = null;
			if (logoutPageOverwriteFromGatekeeperConfig != null) {
				logoutPageOverwrite = logoutPageOverwriteFromGatekeeperConfig;
			}
			else if (logoutPageOverwriteFromParams != null) {
				logoutPageOverwrite = logoutPageOverwriteFromParams;
			}
			
			if (logoutPageOverwrite != null) {
				// Only a non-null value replaces the property possibly set from the resolver
				// result earlier; when null, that earlier property stays while the cache receives
				// null.
				requestContext.setProperty("LOGOUT_PAGE_OVERWRITE", logoutPageOverwrite);
			}
			
			// unsolicited WS-Federation login flag
			Boolean unsolicitedWSFedLogin = (Boolean)requestContext.getProperty("UNSOLICITED_LOGIN");

			// add to token cache
			cookieTokenCache.add(requestToken, requestTokenSource, cookiePayloadChecksum, remoteAddr, inboundWSFedDataWctx, useTokenLifetimeForCacheExpiration, expirationLeewayInSec, logoutPageOverwrite, unsolicitedWSFedLogin);
		}

		// for session cookie tokens, re-add to the cache or reset the TTL if token cache enabled
		if (requestTokenSource == TokenSource.SSO_SESSION_COOKIE) {
			
			// Only session-cookie tokens are refreshed, and only with the cache enabled. If the
			// command parameter already added this token above, the lookup finds it and merely
			// resets its TTL.
			if (cookieTokenCache.isEnabled()) {
				String tokenId = requestToken.getId();

				// if token not in cache, re-add
				if (cookieTokenCache.getTokenById(tokenId) == null ) {
					// service token validation policy
					String remoteAddr = httpRequest.getRemoteAddr();
					// A session-cookie token missing from the cache gets a new entry built as
					// above, but without WS-Federation context, logout page overwrite or
					// unsolicited flag; no new cookie is written to the response.
					SSOTokenTicketType ticketType = requestToken.getTicketType();
					SAML1Policy tokenValidationPolicy = serviceConfig.getBrowserTokenPolicy(ticketType);
					ExpirationPolicy tokenExpirationValidationPolicy = tokenValidationPolicy.getExpirationPolicy();
					long expirationLeewayInSec = tokenExpirationValidationPolicy.getExpirationLeeway();
					
					// create cookie payload
					ICookieData cookieData = cookieManager.createCookieData(serviceConfig.getRpuri(), requestToken, remoteAddr);
					String cookiePayload = cookieManager.getCookiePayloadAsB64(cookieData);
					// store payload or its checksum depending on whether lightweight cookies are used
					String cookiePayloadChecksum = null;
					if (cookieManager.getLightweightCookies()) {
						cookiePayloadChecksum = cookiePayload;
					}
					else {
						cookiePayloadChecksum = DigestUtils.shaHex(cookiePayload);
					}
					
					// use token lifetime for cache expiration with lightweight cookies
					boolean useTokenLifetimeForCacheExpiration = cookieManager.getLightweightCookies();

					// add to cache
					cookieTokenCache.add(requestToken, requestTokenSource, cookiePayloadChecksum, remoteAddr, null, useTokenLifetimeForCacheExpiration, expirationLeewayInSec, null, null);
				}
				else {
					
					// cookie is resolved and present in the cache
					cookieTokenCache.resetTokenCacheEntryTTL(tokenId);
				}
			}
		}

		// return to the filter chain
		return gatekeeperResponse;

	}
	
}
