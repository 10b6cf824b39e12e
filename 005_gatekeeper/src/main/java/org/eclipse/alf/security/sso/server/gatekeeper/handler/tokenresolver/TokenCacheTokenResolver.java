/*
 * Looks up an SSO token that the token cache holds against the request's server cookie. The raw
 * cookie payload for the request's RPURI becomes the cache key: the raw text itself when
 * lightweight cookies are on, otherwise its SHA-1 hex digest. A cache hit is marked validated only
 * if the entry was still in the cache after the lookup. It also carries the entry's session token
 * source, logout page override and unsolicited WS-Fed login flag.
 */
package org.eclipse.alf.security.sso.server.gatekeeper.handler.tokenresolver;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.Constants;
import org.eclipse.alf.security.sso.common.RPURI;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfig;
import org.eclipse.alf.security.sso.common.http.cookie.CookieManager;
import org.eclipse.alf.security.sso.common.http.cookie.CookieTokenCache;
import org.eclipse.alf.security.sso.common.token.SSOToken;
import org.eclipse.alf.security.sso.common.util.StringHelper;
import org.eclipse.alf.security.sso.server.gatekeeper.GatekeeperGlobalContext;
import org.eclipse.alf.security.sso.server.gatekeeper.RequestContext;

/**
 * Check for identical cookies in the token cache.
 */
public class TokenCacheTokenResolver extends AbstractTokenResolver {

	/**
	 * constants
	 */
	private final static Logger log = Logger
	.getLogger(TokenCacheTokenResolver.class);

	public final static Constants.TokenSource TOKEN_SOURCE;

	/**
	 * Constructor
	 */
	@SuppressWarnings("unused")
	private TokenCacheTokenResolver(){}
	
	TokenCacheTokenResolver(RequestContext requestContext){
		super(requestContext);
	}

	@Override
	public TokenResolverResult resolveToken(RequestContext requestContext) throws TokenResolverException,
	SSOException {

		if(log.isDebugEnabled()) log.debug("Checking Token Cache for cookie matching request cookies");

		HttpServletRequest httpRequest = requestContext.getHttpRequest();
		CoreConfig coreConfig = requestContext.getCoreConfig();
		CookieManager cookieManager = coreConfig.getCookieManager();
		// The RPURI comes from the request context here, whereas the server cookie resolver reads
		// it from the service config.
		RPURI rpuri = requestContext.getRPURI();
		String rawCookieData = null;
		
		//the cookie token cache
		CookieTokenCache cookieTokenCache = 
			GatekeeperGlobalContext.getCookieTokenCache();

		//if the cookie cache entry for a particular key was removed upon
		//retrieval
		boolean tokenRemovedFromCache = false;
		SSOToken payloadToken = null;
		
		if(log.isDebugEnabled()) log.debug("Extracting SSO token from token cache");
		
		// check for incoming cookies
		if ((httpRequest.getCookies() == null)
				|| (httpRequest.getCookies().length == 0)) {

			return TokenResolverResult.NOT_FOUND;
		}
		
		if(log.isDebugEnabled()) log.debug("Extracting payload from request cookies");
	
		try {	
	    	rawCookieData = 
	    		cookieManager.extractRawServerCookiePayload(httpRequest.getCookies(), 
	    		rpuri.getType(), rpuri.getRealm(), null);
		} catch (SSOException ex) {
			String errorMessage = "Error processing cookies: " + ex.getMessage();
			log.error(errorMessage, ex);
			throw new TokenResolverException(this, errorMessage, ex);
		}
		
		// A blank payload returns NOT_FOUND without a cache lookup.
		if(StringHelper.isBlank(rawCookieData)){
			if(log.isDebugEnabled()) 
				log.debug("No token found in token cache: no cookie data");
			return TokenResolverResult.NOT_FOUND;
		}
		
		//Unless lightweight cookies are used, generate a SHA-1 HEX hash from the cookie data
		//to use as a token cache map key
		String checksum = null;
		// For example, with lightweight cookies the payload "abc" is itself the key; otherwise the
		// key is the 40-character hex SHA-1 of "abc".
		if(cookieManager.getLightweightCookies()){
			checksum = rawCookieData;
		} else {
			checksum = DigestUtils.shaHex(rawCookieData);
		}
		
		// The returned data reports through getCacheEntryRemoved whether the entry was removed on
		// this lookup.
		CookieTokenCache.TokenRetrivalData data = 
			cookieTokenCache.getTokenByCookieChecksum(checksum, true);
		if(data != null){
			payloadToken = data.getToken();
			tokenRemovedFromCache = data.getCacheEntryRemoved();
		}
				       
		// A missing cache entry and an entry without a token both end here as NOT_FOUND.
		if(payloadToken == null){
			if(log.isDebugEnabled()) log.debug("No token found in token cache");
			return TokenResolverResult.NOT_FOUND;
		}
		
		if(log.isDebugEnabled()) 
			log.debug("Extracted SSO token from token cache: " + payloadToken.toString());
		
		TokenResolverResult result = 
			new TokenResolverResult(payloadToken, getResolverTokenSource());
		
		//The token has been removed from the cache
		if(tokenRemovedFromCache){
			// An entry removed on retrieval yields a token marked not validated; an entry that
			// stays cached yields one marked validated.
			result.setTokenValidated(false);
		} else {
			result.setTokenValidated(true);
		}
		
		// data is non-null here, because payloadToken can only be set from a non-null data.
		result.setSessionTokenSource(data.getTokenSource());
		result.setLogoutPageOverwrite(data.getLogoutPageOverwrite());
		result.setUnsolicitedWSFedLogin(data.getUnsolicitedFedLogin());
		
		return result;
	}

	@Override
	public Constants.TokenSource getResolverTokenSource() {
		return TOKEN_SOURCE;
	}

	static {
		TOKEN_SOURCE = Constants.TokenSource.TOKEN_CACHE;
	}
}
