/*
 * Resolves an SSO token from a client cookie whose name is read from the core configuration when
 * the resolver is built. resolveToken returns NOT_FOUND when the request has no cookies, no cookie
 * name is configured, or the cookie manager yields nothing usable. Only a failure inside the
 * cookie lookup counts as an error: the private helper then writes the error response before a
 * TokenResolverException is thrown. A found cookie also controls forwarding, because a cleared
 * pass-forward flag drops the outbound token header property from the shared request context.
 */
package org.eclipse.alf.security.sso.server.gatekeeper.handler.tokenresolver;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.Constants;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfig;
import org.eclipse.alf.security.sso.common.http.cookie.ClientCookieData;
import org.eclipse.alf.security.sso.common.http.cookie.CookieManager;
import org.eclipse.alf.security.sso.common.http.cookie.ICookieData;
import org.eclipse.alf.security.sso.common.token.SSOToken;
import org.eclipse.alf.security.sso.common.util.StringHelper;
import org.eclipse.alf.security.sso.server.gatekeeper.RequestContext;

public class ClientCookiesTokenResolver extends AbstractTokenResolver{
	
	private static final Logger log = Logger.getLogger(ClientCookiesTokenResolver.class);
	/**
	 * Returned by getResolverTokenSource, so each successful result built here is tagged as coming
	 * from a client cookie.
	 */
	public static final Constants.TokenSource TOKEN_SOURCE = Constants.TokenSource.CLIENT_COOKIE;
	
	/**Config parameter names*/	
	private String inboundClientCookieName;
	
	@SuppressWarnings("unused")
	private ClientCookiesTokenResolver(){
		super();
	}
	
	ClientCookiesTokenResolver(RequestContext requestContext) {
		super(requestContext);
		CoreConfig coreConfig = requestContext.getCoreConfig();
		// The empty default means an absent setting reaches the blank-name check in resolveToken
		// and yields NOT_FOUND instead of failing.
		inboundClientCookieName = coreConfig.getParameter("InboundClientCookieName", "");
	}


	@Override
	public TokenResolverResult resolveToken(RequestContext requestContext) throws TokenResolverException, SSOException {
		HttpServletRequest httpRequest = requestContext.getHttpRequest();
		CoreConfig coreConfig = requestContext.getCoreConfig();
		CookieManager cookieManager = coreConfig.getCookieManager();
		SSOToken payloadToken = null;
		
		if(log.isDebugEnabled()){
			log.debug("Extracting SSO token from inbound client cookies");
		}
		
		//If the request doesn't have any cookies then we simply return
		if(httpRequest.getCookies() == null || httpRequest.getCookies().length == 0){
			if(log.isDebugEnabled()){
				log.debug("No cookies found on the request");
			}
			// With no cookies at all there is nothing to search, so other resolvers get their turn
			// rather than an error being raised.
			return TokenResolverResult.NOT_FOUND;
		}
		
		if(StringHelper.isBlank(inboundClientCookieName)){
			if(log.isDebugEnabled()){
				log.debug("No inbound cookie name defined");
			}
			return TokenResolverResult.NOT_FOUND;
		}
		
		if(log.isDebugEnabled()){
			log.debug("Extracting SSO token from inbound client-side set cookie");
		}
	
		ICookieData cookieData = null;
		
		try{
			// The cookie manager picks the named cookie out of the whole cookie array; an
			// SSOException from it is treated as an error, not as a missing token.
			cookieData = cookieManager.getClientCookie(httpRequest.getCookies(), inboundClientCookieName);			
		}catch(SSOException e){
			String errorMessage = "Error processing cookies: " + e.getMessage();
			log.error(errorMessage, e);
			//Write the error response
			writeErrorToHTTPResponse(requestContext, inboundClientCookieName);			
			TokenResolverException ee =  new TokenResolverException(this, errorMessage, e);
			// Marking the exception as handled tells the caller the error response is already
			// written, so it must not write a second one.
			ee.setHttpResponseHandled(true);
			throw ee;
		}
		
		// A cookie data object of any other ICookieData type carries no token for this resolver
		// and is treated like a missing cookie.
		if(cookieData == null || !(cookieData instanceof ClientCookieData)){
			if(log.isDebugEnabled()){
				log.debug("No SSO token bearing client cookie found on the request");
			}
			return TokenResolverResult.NOT_FOUND;
		}		
		
		ClientCookieData clientCookieData = (ClientCookieData)cookieData;
		payloadToken = clientCookieData.getToken();
		//if the cookie is not set to be passed forward, remove the outbound token header name
		//as we can't forward the request
		if(!clientCookieData.getPassForwardFlag()){
			// With this property gone, later steps find no outbound header name, so the token from
			// this cookie is not passed on.
			requestContext.removeProperty("OUTBOUND_TOKEN_HEADER_NAME");
		}
		if(log.isDebugEnabled()){
			log.debug("Extracted SSO token from request cookies");
		}
		
		return new TokenResolverResult(payloadToken, getResolverTokenSource());
	}

	/**
	 * Looks up a message for the cookie name, passing a fallback pattern whose {0} stands for that
	 * name, and hands it with the client-cookie error code to the inherited writer.
	 */
	private void writeErrorToHTTPResponse(RequestContext requestContext, String inboundClientCookieName) throws SSOException{		
        //Prepare the message to be displayed to the client browser
		String responseErrorMessage = requestContext.getMessageBuilder().getMessage("gatekeeper.error.errorResolvingClientCookieToken", 
				"Error resolving token from client cookie {0}", new String[]{inboundClientCookieName});
		//Write the error response
		writeErrorToHTTPResponse(requestContext, ReturnErrorCodes.ERROR_RESOLVING_TOKEN_FROM_CLIENT_COOKIE, responseErrorMessage);
	}

	@Override
	public Constants.TokenSource getResolverTokenSource() {
		return TOKEN_SOURCE;
	}

}
