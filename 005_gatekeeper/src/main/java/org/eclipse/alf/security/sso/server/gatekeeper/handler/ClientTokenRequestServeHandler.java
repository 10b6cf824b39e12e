/*
 * Serves a "show SSO token" gatekeeper command. When an authenticated GET request carries the
 * configured command value in the configured command parameter, the request's SSO token is written
 * into the response body, the gatekeeper response is marked SERVED, and the TokenEnc parameter
 * picks the output format. The request, response, core config, token (property AUTHN_SSOTOKEN) and
 * current gatekeeper response all come from the RequestContext. On every path that does not write
 * the token, the context's gatekeeper response is returned without changes.
 */
package org.eclipse.alf.security.sso.server.gatekeeper.handler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.Constants;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfig;
import org.eclipse.alf.security.sso.common.token.SSOToken;
import org.eclipse.alf.security.sso.common.util.Base64;
import org.eclipse.alf.security.sso.common.util.EscapeCharHelper;
import org.eclipse.alf.security.sso.common.util.SSOHelper;
import org.eclipse.alf.security.sso.common.util.StringHelper;
import org.eclipse.alf.security.sso.common.util.XMLHelper;
import org.eclipse.alf.security.sso.common.ws.federation.passive.WSFedConstants;
import org.eclipse.alf.security.sso.server.gatekeeper.GatekeeperResponse;
import org.eclipse.alf.security.sso.server.gatekeeper.RequestContext;
import org.eclipse.alf.security.sso.server.gatekeeper.config.GatekeeperConfigConstants;

public class ClientTokenRequestServeHandler {

	private static final Logger log = Logger.getLogger(ClientTokenRequestServeHandler.class);
	
	/** HTTP parameter: TokenEnc */
	private final static String HTTPPARAM_VALUE_TOKEN_ENCODING_URLENCODED		= "urlencoded";
	/**
	 * TokenEnc is matched against these values ignoring case, so "Base64" selects the same branch
	 * as "base64".
	 */
	private final static String HTTPPARAM_VALUE_TOKEN_ENCODING_BASE64 			= "base64";
	private final static String HTTPPARAM_VALUE_TOKEN_ENCODING_BASE64_URLENCODED = "base64-urlencoded";
	private final static String HTTPPARAM_VALUE_TOKEN_ENCODING_BASE64_COOKIE_ENCODED = "base64-cookie-encoded";
	private final static String HTTPPARAM_VALUE_TOKEN_ENCODING_PRETTY			= "pretty";
	
	/** 
	 * Show SSO Token command: writes the SSO token of an authenticated GET request
	 * to the response when the configured gatekeeper command parameter asks for it.
	 * 
	 * TokenEnc: The format of the returned token. The following formats supported:
	 * 			 urlencoded				- Urlencoded
	 * 			 base64					- Base64 (optionally compressed)
	 * 			 base64-urlencoded		- Urlencoded(Base64)
	 * 			 base64-cookie-encoded	- Base64 escaped for a client cookie
	 * 			 pretty					- Pretty Printed
	 * 			 any other value		- Plain token
	 * 
	 * @throws SSOException
	 */
	public GatekeeperResponse processRequest(RequestContext requestContext) throws SSOException {
		HttpServletRequest httpRequest = requestContext.getHttpRequest();
		HttpServletResponse httpResponse = requestContext.getHttpResponse();
		CoreConfig coreConfig = requestContext.getCoreConfig();

		
		// May be null when no token was stored; isValidToken is then false and nothing is written.
		SSOToken ssoToken = (SSOToken) requestContext.getProperty("AUTHN_SSOTOKEN");
        GatekeeperResponse gatekeeperResponse = requestContext.getGatekeeperResponse();
		
		// A non-null configured value decides compression for all Base64 formats. A null result
		// hands the choice to the request's TokenCompress parameter further down.
		Boolean tokenCompress = coreConfig.getBooleanParameter("ShowSSOTokenBase64TokenCompression", GatekeeperConfigConstants.GATEKEEPER_COMMAND_SHOW_SSO_TOKEN_BASE64_TOKEN_COMPRESSION_DEFAULT);
		
		// Only ALLOWED counts as authenticated; any other action code makes the method return the
		// response untouched.
		boolean isAuthenticated = gatekeeperResponse.getActionCode()==GatekeeperResponse.ActionCode.ALLOWED; 
		boolean isValidToken = ssoToken!=null;
		boolean isValidRequest = "GET".equalsIgnoreCase(httpRequest.getMethod());
		
		// Both config entries must be non-blank, or the command is switched off; these checks run
		// before any request parameter is read.
		String gatekeeperCommandHTTPParamName = coreConfig.getParameter("GatekeeperCommandHTTPParameterName", "");
		if (StringHelper.isBlank(gatekeeperCommandHTTPParamName))
			return gatekeeperResponse;
		
		String gatekeeperCommandShowSSOToken = coreConfig.getParameter("GatekeeperCommandShowSSOToken", "");
		if (StringHelper.isBlank(gatekeeperCommandShowSSOToken))
			return gatekeeperResponse;
		
		// Trimming lets a configured name with stray spaces still match the request parameter
		// name.
		gatekeeperCommandHTTPParamName = gatekeeperCommandHTTPParamName.trim(); 
		
		String gatekeeperCommandHTTPParamValue = httpRequest.getParameter(gatekeeperCommandHTTPParamName);
		boolean isGetTokenCommand = false;
		if (StringHelper.isNotBlank(gatekeeperCommandHTTPParamName) && StringHelper.isNotBlank(gatekeeperCommandHTTPParamValue)) {
			// Every value of a repeated parameter is checked, ignoring case. With name "cmd" and
			// command "showtoken", ?cmd=x&cmd=ShowToken matches on the second value.
			String[] commandValues = httpRequest.getParameterValues(gatekeeperCommandHTTPParamName);
			if (commandValues!=null && commandValues.length>0)
				for (String commandValue : commandValues) {
					if (commandValue.equalsIgnoreCase(gatekeeperCommandShowSSOToken)) {
						isGetTokenCommand = true;
						break;
					}
				}
		}
		// Equivalent to isValidRequest = isValidRequest && value != null.
		isValidRequest&=isValidRequest&&gatekeeperCommandHTTPParamValue!=null;
		
		String requestedTokenEncodingParamValue = httpRequest.getParameter("TokenEnc");
		// From here isValidRequest is true only for a GET whose command parameter holds the
		// show-token value.
		isValidRequest &= isValidRequest&&isGetTokenCommand;

		if (log.isDebugEnabled())
			log.debug("Processing client token request: isAuthenticated=" + isAuthenticated+"; isValidToken="+ isValidToken+"; isValidRequest="+isValidRequest);
		
		if (isAuthenticated && isValidToken && isValidRequest) {
			
			GatekeeperResponse.Phase authenticationPhase = gatekeeperResponse.getPhase();
			// Only the AUTHN_TOKEN phase is served; other phases log a warning and leave the
			// response as it is.
			if (authenticationPhase!=GatekeeperResponse.Phase.AUTHN_TOKEN) {
				log.warn("Unsupported authentication phase: \""+authenticationPhase+"\". Gatekeeper command not served: ");
				return gatekeeperResponse;
			}
			
			Constants.TokenSource authenticationSource = gatekeeperResponse.getRequestTokenSource();
			
			// Tokens that came from the cache, the session cookie or a gatekeeper request are
			// served; any other source falls through to the warning below.
			if (authenticationSource==Constants.TokenSource.TOKEN_CACHE ||
				authenticationSource==Constants.TokenSource.SSO_SESSION_COOKIE ||
				authenticationSource==Constants.TokenSource.GATEKEEPER_REQUESTED) {

				// A missing TokenEnc is null, matches no branch and ends in the plain-token
				// branch.
				if (HTTPPARAM_VALUE_TOKEN_ENCODING_URLENCODED.equalsIgnoreCase(requestedTokenEncodingParamValue)) {
					
					String ssoTokenString = ssoToken.toString();
					try {
						ssoTokenString = EscapeCharHelper.forURL(ssoTokenString);
						PrintWriter writer = httpResponse.getWriter();
						writer.print(ssoTokenString);
					} catch (IOException e) {
						// A write failure is only logged; the response is still marked SERVED
						// further down.
						log.error("Error serializing token to response", e);
					}
					
				} else if (HTTPPARAM_VALUE_TOKEN_ENCODING_BASE64.equalsIgnoreCase(requestedTokenEncodingParamValue)) {
					
					String ssoTokenString = ssoToken.toString();
					
					// With no configured value, TokenCompress from the request is read through
					// SSOHelper.toBoolean with TRUE as fallback. An absent parameter also means
					// TRUE, so compression is on unless something turns it off.
					if (tokenCompress==null) {
						if (httpRequest.getParameterMap().containsKey("TokenCompress"))
							tokenCompress = SSOHelper.toBoolean(httpRequest.getParameter("TokenCompress"), Boolean.TRUE);
						else
							tokenCompress = Boolean.TRUE;
					}
					
					try {
						// When compressing, the UTF-8 bytes are compressed and then prefixed with
						// the COMPRESSED_TOKEN_MAGIC bytes, so the Base64 text carries that marker
						// ahead of the compressed data.
						byte[] source = ssoTokenString.getBytes("UTF-8");
						if (tokenCompress) {
							source = SSOHelper.compress(source);
							source = SSOHelper.concat(WSFedConstants.COMPRESSED_TOKEN_MAGIC, source);
						}
						
						ssoTokenString = Base64.encodeToString(source, false);
						PrintWriter writer = httpResponse.getWriter();
						writer.print(ssoTokenString);
					} catch (IOException e) {
						log.error("Error serializing token to response", e);
					}
					
				} else if (HTTPPARAM_VALUE_TOKEN_ENCODING_BASE64_URLENCODED.equalsIgnoreCase(requestedTokenEncodingParamValue)) {
					
					String ssoTokenString = ssoToken.toString();
					
					if (tokenCompress==null) {
						if (httpRequest.getParameterMap().containsKey("TokenCompress"))
							tokenCompress = SSOHelper.toBoolean(httpRequest.getParameter("TokenCompress"), Boolean.TRUE);
						else
							tokenCompress = Boolean.TRUE;
					}
					
					try {
						byte[] source = ssoTokenString.getBytes("UTF-8");
						if (tokenCompress) {
							source = SSOHelper.compress(source);
							source = SSOHelper.concat(WSFedConstants.COMPRESSED_TOKEN_MAGIC, source);
						}
						
						ssoTokenString = Base64.encodeToString(source, false);
						// Base64 output can contain '+', '/' and '=', which have special meaning
						// in URLs, so it is escaped after encoding.
						ssoTokenString = EscapeCharHelper.forURL(ssoTokenString);
						
						PrintWriter writer = httpResponse.getWriter();
						writer.print(ssoTokenString);
					} catch (IOException e) {
						log.error("Error serializing token to response", e);
					}
				} else if (HTTPPARAM_VALUE_TOKEN_ENCODING_BASE64_COOKIE_ENCODED.equalsIgnoreCase(requestedTokenEncodingParamValue)) {
					
					String ssoTokenString = ssoToken.toString();
					
					if (tokenCompress==null) {
						if (httpRequest.getParameterMap().containsKey("TokenCompress"))
							tokenCompress = SSOHelper.toBoolean(httpRequest.getParameter("TokenCompress"), Boolean.TRUE);
						else
							tokenCompress = Boolean.TRUE;
					}
					
					try {
						byte[] source = ssoTokenString.getBytes("UTF-8");
						if (tokenCompress) {
							source = SSOHelper.compress(source);
							source = SSOHelper.concat(WSFedConstants.COMPRESSED_TOKEN_MAGIC, source);
						}
						
						ssoTokenString = Base64.encodeToString(source, false);
						// Same Base64 payload as the plain base64 branch, but escaped for storage
						// in a client-side cookie.
						ssoTokenString = EscapeCharHelper.forBase64TokenInClientCookie(ssoTokenString);
						PrintWriter writer = httpResponse.getWriter();
						writer.print(ssoTokenString);
					} catch (IOException e) {
						log.error("Error serializing token to response", e);
					}
					
				} else if (HTTPPARAM_VALUE_TOKEN_ENCODING_PRETTY.equalsIgnoreCase(requestedTokenEncodingParamValue)) {
					try {
						// This branch writes through the output stream while the others use the
						// writer. The servlet API does not allow both on one response, and only
						// one branch runs per request.
						OutputStream os = httpResponse.getOutputStream();
						XMLHelper.prettify(ssoToken.toOM(), os);
					} catch (IOException e) {
						log.error("Error serializing token to response", e);
					} catch (Exception e) {
						// Failures from building or prettifying the token tree are logged here
						// rather than propagated.
						log.error("Error prettifying SSO token", e);
					}
				} else {
					String ssoTokenString = ssoToken.toString();
					try {
						PrintWriter writer = httpResponse.getWriter();
						writer.print(ssoTokenString);
					} catch (IOException e) {
						log.error("Error serializing token to response", e);
					}
				}
				
				// Marks the context's response SERVED whether or not the write above succeeded.
				gatekeeperResponse = requestContext.getGatekeeperResponse();
				gatekeeperResponse.setActionCode(GatekeeperResponse.ActionCode.SERVED);
				return gatekeeperResponse;
			}
			
			// Reached only for unsupported token sources; execution then returns the unchanged
			// response.
			log.warn("Unsupported authentication source: \""+authenticationSource+"\". Gatekeeper command not served: ");
								
		}
		
		return gatekeeperResponse;

	}
}
