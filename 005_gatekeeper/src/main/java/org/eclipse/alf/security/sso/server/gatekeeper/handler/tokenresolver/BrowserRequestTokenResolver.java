/*
 * Finds an SSO token for a browser request by trying sources in a fixed order: WS-Fed sign-in
 * data, an HTTP parameter, an inbound HTTP header, a client cookie, the cookie token cache, and
 * finally the server cookie. The first source that yields a token wins, and NOT_FOUND is returned
 * when none does. Whether each source is tried comes from CoreConfig, read once in the
 * constructor, except for the cache, whose global enabled state is checked on each call. Errors
 * from any source are logged and rethrown. Only WS-Fed errors are first turned into an HTTP
 * response, and the exception is then marked as handled.
 */
package org.eclipse.alf.security.sso.server.gatekeeper.handler.tokenresolver;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.Constants;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfig;
import org.eclipse.alf.security.sso.common.http.cookie.CookieTokenCache;
import org.eclipse.alf.security.sso.common.util.StringHelper;
import org.eclipse.alf.security.sso.common.ws.federation.passive.WSFedData;
import org.eclipse.alf.security.sso.server.gatekeeper.GatekeeperGlobalContext;
import org.eclipse.alf.security.sso.server.gatekeeper.GatekeeperResponse;
import org.eclipse.alf.security.sso.server.gatekeeper.RequestContext;
import org.eclipse.alf.security.sso.server.gatekeeper.handler.wsfed.redirect.FederationServicesErrorRedirectHandler;
import org.eclipse.alf.security.sso.server.gatekeeper.html.HTMLFactory;

public class BrowserRequestTokenResolver extends AbstractTokenResolver {
	/**
	 * Log output goes under the TokenResolverResult category, not under this class's name.
	 */
	private static final Logger log = Logger.getLogger(TokenResolverResult.class);

	/**
	 * This resolver only delegates, so it reports UNKNOWN; the debug logs name the source of the
	 * delegate that found the token.
	 */
	public static final Constants.TokenSource TOKEN_SOURCE = Constants.TokenSource.UNKNOWN;

	/**
	 * Defaults to true when the configuration does not set it, so server cookies are checked
	 * unless they are turned off.
	 */
	private boolean checkForTokensInServerCookies;
	private String inboundTokenHTTPHeaderName;
	/**
	 * Derived from the header name at construction; setting the name later through its setter does
	 * not change this flag.
	 */
	private boolean checkForTokensInInboundHTTPHeaders;
	private String inboundTokenInClientCookiesName;
	private boolean checkForTokensInClientCookies;
	private String inboundTokenInHTTPParametersName;
	private boolean checkForTokensInHTTPParameters;
	private boolean useFederationServerForErrors;

	/**
	 * A context is required, so no-arg construction is blocked; only code in this package can use
	 * the constructor below.
	 */
	private BrowserRequestTokenResolver() {
	}

	/**
	 * This constructor does not call the superclass constructor that takes a context, so the
	 * outbound header name is not resolved here; resolveToken resolves it on every call.
	 */
	BrowserRequestTokenResolver(RequestContext requestContext) {
		CoreConfig coreConfig = requestContext.getCoreConfig();

		checkForTokensInServerCookies = coreConfig.getBooleanParameter("UseTokensInServerCookies", true);

		inboundTokenHTTPHeaderName = coreConfig.getParameter("InboundTokenHTTPHeaderName", "");
		// A blank name disables the check. For example, the default "" gives false, while any
		// configured name such as "X-Token" gives true.
		checkForTokensInInboundHTTPHeaders = StringHelper.isNotBlank(inboundTokenHTTPHeaderName);

		inboundTokenInClientCookiesName = coreConfig.getParameter("InboundClientCookieName", "");
		checkForTokensInClientCookies = StringHelper.isNotBlank(inboundTokenInClientCookiesName);

		inboundTokenInHTTPParametersName = coreConfig.getParameter("InboundTokenHTTPParameterName", "");
		checkForTokensInHTTPParameters = StringHelper.isNotBlank(inboundTokenInHTTPParametersName);

		// Defaults to true, so WS-Fed errors are redirected to federation services unless the
		// configuration turns this off.
		useFederationServerForErrors = coreConfig.getBooleanParameter("UseFederationServerForErrors", true);
	}

	@Override
	public TokenResolverResult resolveToken(RequestContext requestContext) throws TokenResolverException, SSOException {
		// Non-null WS-Fed data means the request carries a federation sign-in response, which is
		// tried before any other source.
		WSFedData inboundWSFData = requestContext.getInboundWsfData();
		GatekeeperResponse gatekeeperResponse = requestContext.getGatekeeperResponse();

		// The cache is shared through the global context; its enabled state, not a CoreConfig flag
		// read here, decides whether the cache is checked.
		CookieTokenCache cookieTokenCache = GatekeeperGlobalContext.getCookieTokenCache();

		// Resolve the outbound HTTP header name, add to context properties.
		this.resolveOutboundHTTPHeaderName(requestContext);

		// Check for inbound WS-Fed request
		if (inboundWSFData != null) {
			try {
				WSFedSignInActionTokenResolver tokenResolver = TokenResolverFactory.getInstance()
						.createWSFedSignInActionTokenResolver(requestContext);
				TokenResolverResult resolveResult = tokenResolver.resolveToken(requestContext);
				// If no token is found, control falls through to the next source instead of
				// returning.
				if (resolveResult.isTokenFound()) {
					if (log.isDebugEnabled())
						log.debug("Token with id '" + resolveResult.getToken().getId() + "' extracted from "
								+ tokenResolver.getResolverTokenSource().toString()
								+ ". Token subject is \"" + resolveResult.getToken().getSubjectName() + "\"");

					return resolveResult;
				}
			} catch (TokenResolverException e) {
				// The source name comes from the resolver stored in the exception, so it names the
				// delegate that failed.
				log.error("Error extracting SSO token from " + e.getTokenResolver().getResolverTokenSource().toString() + ": "
						+ e.getMessage(), e);

				if (e.isHttpResponseHandled()) {
					// An error has been detected meaning that the HTTP response
					// will already have been written to.
					throw e;
				}

				// Chooses between redirecting to federation services to show the error and writing
				// a local application error page.
				if (this.isUseFederationServerForErrors()) {
					if (log.isDebugEnabled())
						log.debug("Redirecting to federation server for error prompt");

					// The message id and arguments are placed in the context, where the redirect
					// handler can read them.
					requestContext.setProperty("MSG_ID", e.getMessageObject().getMessageId());
					requestContext.setProperty("MSG_PARAMS", e.getMessageObject().getMessageArgs());

					FederationServicesErrorRedirectHandler errorRedirector = new FederationServicesErrorRedirectHandler();
					// The redirect handler returns a new response object, which replaces the local
					// one and is stored back into the context below.
					gatekeeperResponse = errorRedirector.redirectToFederationServices(requestContext);
				} else {
					// The localized message falls back to the given English text when the key is
					// not found.
					String localizedError = requestContext.getMessageBuilder().getMessage(
							"gatekeeper.error.errorProcessingFedResponse", "Error processing federation services response");

					HTMLFactory.setApplicationErrorResponse(requestContext, localizedError, e.getLocalizedMessage());
					// SERVED because the error page has already been written to the HTTP response.
					gatekeeperResponse.setActionCode(GatekeeperResponse.ActionCode.SERVED);
				}

				// Place response back into context
				requestContext.setGatekeeperResponse(gatekeeperResponse);
				// Marking the exception as handled tells callers that the HTTP response has
				// already been written, so they must not write it again.
				e.setHttpResponseHandled(true);

				throw e;
			}
		}// Check for HTTP parameters
		// Only tried when a parameter name is configured.
		if (this.isCheckForTokensInHTTPParameters()) {
			try {
				HTTPParameterTokenResolver tokenResolver = TokenResolverFactory.getInstance()
						.createHTTPParameterTokenResolver(requestContext);
				TokenResolverResult resolveResult = tokenResolver.resolveToken(requestContext);
				if (resolveResult.isTokenFound()) {
					if (log.isDebugEnabled())
						log.debug("Token with id '" + resolveResult.getToken().getId() + "' extracted from "
								+ tokenResolver.getResolverTokenSource().toString()
								+ ". Token subject is \"" + resolveResult.getToken().getSubjectName() + "\"");

					return resolveResult;
				}
			} catch (TokenResolverException e) {
				log.error("Error extracting SSO token from " + e.getTokenResolver().getResolverTokenSource().toString() + ": "
						+ e.getMessage(), e);

				// Errors from this source and from the sources below are rethrown as they are;
				// nothing is written to the HTTP response here.
				throw e;
			}
		}

		// Check for inbound HTTP headers
		if (this.isCheckForTokensInInboundHTTPHeaders()) {
			try {
				HTTPHeaderTokenResolver tokenResolver = TokenResolverFactory.getInstance()
						.createHTTPHeaderTokenResolver(requestContext);
				TokenResolverResult resolveResult = tokenResolver.resolveToken(requestContext);
				if (resolveResult.isTokenFound()) {
					if (log.isDebugEnabled())
						log.debug("Token with id '" + resolveResult.getToken().getId() + "' extracted from "
								+ tokenResolver.getResolverTokenSource().toString()
								+ ". Token subject is \"" + resolveResult.getToken().getSubjectName() + "\"");

					return resolveResult;
				}
			} catch (TokenResolverException e) {
				log.error("Error extracting SSO token from " + e.getTokenResolver().getResolverTokenSource().toString() + ": "
						+ e.getMessage(), e);

				throw e;
			}
		}

		// Check for tokens in client cookies received with the request
		if (this.isCheckForTokensInClientCookies()) {
			try {
				ClientCookiesTokenResolver tokenResolver = TokenResolverFactory.getInstance()
						.createClientCookiesTokenResolver(requestContext);
				TokenResolverResult resolveResult = tokenResolver.resolveToken(requestContext);
				if (resolveResult.isTokenFound()) {
					if (log.isDebugEnabled())
						log.debug("Token with id '" + resolveResult.getToken().getId() + "' extracted from "
								+ tokenResolver.getResolverTokenSource().toString()
								+ ". Token subject is \"" + resolveResult.getToken().getSubjectName() + "\"");

					return resolveResult;
				}
			} catch (TokenResolverException e) {
				log.error("Error extracting SSO token from " + e.getTokenResolver().getResolverTokenSource().toString() + ": "
						+ e.getMessage(), e);

				throw e;
			}
		}

		// Check token cache (against cookie value id)
		if (cookieTokenCache.isEnabled()) {
			try {
				TokenCacheTokenResolver tokenResolver = TokenResolverFactory.getInstance()
						.createTokenCacheTokenResolver(requestContext);
				TokenResolverResult resolveResult = tokenResolver.resolveToken(requestContext);
				if (resolveResult.isTokenFound()) {
					if (log.isDebugEnabled())
						log.debug("Token with id '" + resolveResult.getToken().getId() + "' extracted from "
								+ tokenResolver.getResolverTokenSource().toString()
								+ ". Token subject is \"" + resolveResult.getToken().getSubjectName() + "\"");

					return resolveResult;
				}
			} catch (TokenResolverException e) {
				log.error("Error extracting SSO token from " + e.getTokenResolver().getResolverTokenSource().toString() + ": "
						+ e.getMessage(), e);

				throw e;
			}
		}

		// Check server cookie value last
		if (this.isCheckForTokensInServerCookies()) {
			// Runs last, and by default is on, so it is the fallback when every other enabled
			// source finds nothing.
			try {
				ServerCookiesTokenResolver tokenResolver = TokenResolverFactory.getInstance()
						.createServerCookiesTokenResolver(requestContext);
				TokenResolverResult resolveResult = tokenResolver.resolveToken(requestContext);
				if (resolveResult.isTokenFound()) {
					if (log.isDebugEnabled())
						log.debug("Token with id '" + resolveResult.getToken().getId() + "' extracted from "
								+ tokenResolver.getResolverTokenSource().toString()
								+ ". Token subject is \"" + resolveResult.getToken().getSubjectName() + "\"");

					return resolveResult;
				}
			} catch (TokenResolverException e) {
				log.error("Error extracting SSO token from " + e.getTokenResolver().getResolverTokenSource().toString() + ": "
						+ e.getMessage(), e);

				throw e;
			}
		}

		// Also reached when all configured sources are disabled and no WS-Fed data is present.
		return TokenResolverResult.NOT_FOUND;
	}

	@Override
	public Constants.TokenSource getResolverTokenSource() {
		// Always UNKNOWN, whichever delegate actually produced the token.
		return TOKEN_SOURCE;
	}

	/**
	 * @return the checkForTokensInServerCookies
	 */
	public boolean isCheckForTokensInServerCookies() {
		return checkForTokensInServerCookies;
	}

	/**
	 * @param checkForTokensInServerCookies
	 *            the checkForTokensInServerCookies to set
	 */
	public void setCheckForTokensInServerCookies(boolean checkForTokensInServerCookies) {
		// Takes effect on the next call to resolveToken, since the flags are read on each call.
		this.checkForTokensInServerCookies = checkForTokensInServerCookies;
	}

	/**
	 * @return the inboundTokenHTTPHeaderName
	 */
	public String getInboundTokenHTTPHeaderName() {
		return inboundTokenHTTPHeaderName;
	}

	/**
	 * @param inboundTokenHTTPHeaderName
	 *            the inboundTokenHTTPHeaderName to set
	 */
	public void setInboundTokenHTTPHeaderName(String inboundTokenHTTPHeaderName) {
		// Only the name changes here; the matching check flag keeps its value and has to be set
		// separately.
		this.inboundTokenHTTPHeaderName = inboundTokenHTTPHeaderName;
	}

	/**
	 * @return the checkForTokensInInboundHTTPHeaders
	 */
	public boolean isCheckForTokensInInboundHTTPHeaders() {
		return checkForTokensInInboundHTTPHeaders;
	}

	/**
	 * @param checkForTokensInInboundHTTPHeaders
	 *            the checkForTokensInInboundHTTPHeaders to set
	 */
	public void setCheckForTokensInInboundHTTPHeaders(boolean checkForTokensInInboundHTTPHeaders) {
		this.checkForTokensInInboundHTTPHeaders = checkForTokensInInboundHTTPHeaders;
	}

	/**
	 * @return the inboundTokenInClientCookiesName
	 */
	public String getInboundTokenInClientCookiesName() {
		return inboundTokenInClientCookiesName;
	}

	/**
	 * @param inboundTokenInClientCookiesName
	 *            the inboundTokenInClientCookiesName to set
	 */
	public void setInboundTokenInClientCookiesName(String inboundTokenInClientCookiesName) {
		// Changing the cookie name leaves checkForTokensInClientCookies unchanged.
		this.inboundTokenInClientCookiesName = inboundTokenInClientCookiesName;
	}

	/**
	 * @return the checkForTokensInClientCookies
	 */
	public boolean isCheckForTokensInClientCookies() {
		return checkForTokensInClientCookies;
	}

	/**
	 * @param checkForTokensInClientCookies
	 *            the checkForTokensInClientCookies to set
	 */
	public void setCheckForTokensInClientCookies(boolean checkForTokensInClientCookies) {
		this.checkForTokensInClientCookies = checkForTokensInClientCookies;
	}

	/**
	 * @return the inboundTokenInHTTPParametersName
	 */
	public String getInboundTokenInHTTPParametersName() {
		return inboundTokenInHTTPParametersName;
	}

	/**
	 * @param inboundTokenInHTTPParametersName
	 *            the inboundTokenInHTTPParametersName to set
	 */
	public void setInboundTokenInHTTPParametersName(String inboundTokenInHTTPParametersName) {
		// Changing the parameter name leaves checkForTokensInHTTPParameters unchanged.
		this.inboundTokenInHTTPParametersName = inboundTokenInHTTPParametersName;
	}

	/**
	 * @return the checkForTokensInHTTPParameters
	 */
	public boolean isCheckForTokensInHTTPParameters() {
		return checkForTokensInHTTPParameters;
	}

	/**
	 * @param checkForTokensInHTTPParameters
	 *            the checkForTokensInHTTPParameters to set
	 */
	public void setCheckForTokensInHTTPParameters(boolean checkForTokensInHTTPParameters) {
		this.checkForTokensInHTTPParameters = checkForTokensInHTTPParameters;
	}

	/**
	 * @return the useFederationServerForErrors
	 */
	public boolean isUseFederationServerForErrors() {
		return useFederationServerForErrors;
	}

	/**
	 * @param useFederationServerForErrors
	 *            the useFederationServerForErrors to set
	 */
	public void setUseFederationServerForErrors(boolean useFederationServerForErrors) {
		// Only affects how WS-Fed resolution errors are reported; errors from the other sources
		// are rethrown in either case.
		this.useFederationServerForErrors = useFederationServerForErrors;
	}
}
