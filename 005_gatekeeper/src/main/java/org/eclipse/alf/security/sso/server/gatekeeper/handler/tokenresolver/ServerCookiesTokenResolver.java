/*
 * Reads the gatekeeper session cookie for the service's RPURI type and realm and returns the SSO
 * token it carries. When the cookie manager binds cookies to the user IP, the token is used only
 * if the request's remote address matches the IP stored in the cookie. The result is NOT_FOUND
 * when the request has no cookies, when the cookie data is not a CookieData, or when the IPs
 * differ. Cookie processing errors are rethrown as TokenResolverException naming this resolver.
 */
package org.eclipse.alf.security.sso.server.gatekeeper.handler.tokenresolver;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.Constants;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.http.cookie.CookieData;
import org.eclipse.alf.security.sso.common.http.cookie.CookieManager;
import org.eclipse.alf.security.sso.common.http.cookie.ICookieData;
import org.eclipse.alf.security.sso.common.token.SSOToken;
import org.eclipse.alf.security.sso.server.gatekeeper.RequestContext;
import org.eclipse.alf.security.sso.server.gatekeeper.config.GatekeeperServiceConfig;

public class ServerCookiesTokenResolver extends AbstractTokenResolver {

	private static final Logger log = Logger.getLogger(ServerCookiesTokenResolver.class);

	public final static Constants.TokenSource TOKEN_SOURCE;

	/**
	 * Constructor
	 */
	@SuppressWarnings("unused")
	private ServerCookiesTokenResolver() {
	}

	ServerCookiesTokenResolver(RequestContext requestContext) {
		super(requestContext);
	}

	@Override
	public TokenResolverResult resolveToken(RequestContext requestContext)
			throws TokenResolverException, SSOException {

		HttpServletRequest httpRequest = requestContext.getHttpRequest();
		GatekeeperServiceConfig serviceConfig = requestContext.getServiceConfig();
		SSOToken payloadToken = null;

		// check for incoming cookies
		if ((httpRequest.getCookies() == null)
				|| (httpRequest.getCookies().length == 0)) {
			if (log.isDebugEnabled())
				log.debug("No cookies found on the HTTP request");
			return TokenResolverResult.NOT_FOUND;
		}

		if (log.isDebugEnabled()) log.debug("Extracting token from request cookies");
		
		CookieManager cookieManager = requestContext.getCoreConfig()
				.getCookieManager();

		String rawCookieData = null;
		ICookieData cookieData = null;
		try {
			// Both branches make the same extraction calls; IP binding only changes the comparison
			// made after extraction.
			if (cookieManager.getBindCookiesToUserIP()) {
				// The raw payload is extracted first and then passed, together with the cookie
				// array, to getCookie to build the cookie data.
				rawCookieData = cookieManager.extractRawServerCookiePayload(
						httpRequest.getCookies(), serviceConfig.getRpuri()
								.getType(), serviceConfig.getRpuri().getRealm(),
						null);
				cookieData = cookieManager.getCookie(httpRequest.getCookies(),
						serviceConfig.getRpuri().getType(), serviceConfig
								.getRpuri().getRealm(), rawCookieData, null);
			} else {
				rawCookieData = cookieManager.extractRawServerCookiePayload(
						httpRequest.getCookies(), serviceConfig.getRpuri()
								.getType(), serviceConfig.getRpuri().getRealm(),
						null);
				cookieData = cookieManager.getCookie(httpRequest.getCookies(),
						serviceConfig.getRpuri().getType(), serviceConfig
								.getRpuri().getRealm(), rawCookieData, null);
			}
		} catch (SSOException ex) {
			String errorMessage = "Error processing cookies: " + ex.getMessage();
			log.error(errorMessage, ex);
			throw new TokenResolverException(this, errorMessage, ex);
		}

		// The instanceof test already excludes null, and any other ICookieData implementation
		// leads to NOT_FOUND.
		if ((cookieData != null) && (cookieData instanceof CookieData)) {
			if (cookieManager.getBindCookiesToUserIP()) {
				String requestIP = httpRequest.getRemoteAddr().toLowerCase()
						.trim();
				String cookieIP = ((CookieData) cookieData).getRemoteUserIP()
						.toLowerCase().trim();

				if (requestIP.equals(cookieIP)) {
					// matching IP
					payloadToken = ((CookieData) cookieData).getToken();
					if (log.isDebugEnabled()) 
						log.debug("Extracted SSO token from request cookies: "
								+ payloadToken.toString());
				} else {
					// On a mismatch the token stays null, so the method returns NOT_FOUND below.
					log.info("No match between cookie IP:" + cookieIP
							+ " and request IP " + requestIP);
				}
			} else {
				payloadToken = ((CookieData) cookieData).getToken();
				if (log.isDebugEnabled())
					log.debug("Extracted SSO token from request cookies: "
							+ payloadToken.toString());
			}
		}

		if (payloadToken == null) {
			return TokenResolverResult.NOT_FOUND;
		}

		return new TokenResolverResult(payloadToken, getResolverTokenSource());

	}

	@Override
	public Constants.TokenSource getResolverTokenSource() {
		return TOKEN_SOURCE;
	}

	static {
		// TOKEN_SOURCE is assigned in this static block, which runs when the class is initialized.
		TOKEN_SOURCE = Constants.TokenSource.SSO_SESSION_COOKIE;
	}

}
