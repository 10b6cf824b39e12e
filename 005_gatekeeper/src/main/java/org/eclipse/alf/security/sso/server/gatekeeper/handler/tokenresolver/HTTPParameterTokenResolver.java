/*
 * Extracts an SSO token from a configured HTTP request parameter, which the servlet API may take
 * from the query string or a form body. The value runs through a fixed pipeline: strip an optional
 * "rp_" marker, base64-decode, decompress when the bytes start with the compressed-token magic,
 * read as UTF-8, parse to an XML element and build the token with SSOTokenFactory. A missing name,
 * parameter or value gives NOT_FOUND. Each later failure writes an error response through the
 * private helper and throws a TokenResolverException marked as handled. The "rp_" marker also
 * drops the outbound token header property from the request context.
 */
package org.eclipse.alf.security.sso.server.gatekeeper.handler.tokenresolver;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.Constants;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfig;
import org.eclipse.alf.security.sso.common.token.SSOToken;
import org.eclipse.alf.security.sso.common.token.SSOTokenFactory;
import org.eclipse.alf.security.sso.common.util.SSOHelper;
import org.eclipse.alf.security.sso.common.util.StringHelper;
import org.eclipse.alf.security.sso.common.util.XMLHelper;
import org.eclipse.alf.security.sso.common.ws.federation.passive.WSFedConstants;
import org.eclipse.alf.security.sso.server.gatekeeper.RequestContext;

public class HTTPParameterTokenResolver extends AbstractTokenResolver{
	
	private static final Logger log = Logger.getLogger(HTTPParameterTokenResolver.class);
	/**
	 * Returned by getResolverTokenSource and attached to each token this resolver produces.
	 */
	public static final Constants.TokenSource TOKEN_SOURCE = Constants.TokenSource.HTTP_PARAMETER;
	
	/**Config parameter names*/	
	private String inboundTokenHTTPParameterName;
	
	@SuppressWarnings("unused")
	private HTTPParameterTokenResolver(){
		super();
	}
	
	HTTPParameterTokenResolver(RequestContext requestContext) {
		super(requestContext);
		CoreConfig coreConfig = requestContext.getCoreConfig();
		// The empty default keeps the field non-null; a blank value makes resolveToken return
		// NOT_FOUND.
		inboundTokenHTTPParameterName = coreConfig.getParameter("InboundTokenHTTPParameterName", "");
	}


	@Override
	public TokenResolverResult resolveToken(RequestContext requestContext) throws TokenResolverException, SSOException {
		HttpServletRequest httpRequest = requestContext.getHttpRequest();		
		String payloadString = null;
		OMElement payloadElement = null;
		SSOToken payloadToken = null;
		
		if(log.isDebugEnabled()){
			log.debug("Extracting SSO token from inbound HTTP parameter");
		}

		if(StringHelper.isBlank(inboundTokenHTTPParameterName)){
			if(log.isDebugEnabled()){
				log.debug("No inbound HTTP parameter name defined in configuration");
			}
			return TokenResolverResult.NOT_FOUND;
		}
		
		// Unlike header names, parameter names are matched with equals, so case matters: a
		// configured "token" does not match a parameter sent as "Token".
		boolean hasParamName = false;
		@SuppressWarnings("rawtypes")
		Enumeration e = httpRequest.getParameterNames();
		while(e.hasMoreElements()){
			if(((String)e.nextElement()).equals(inboundTokenHTTPParameterName)){
				hasParamName = true;
				break;
			}
		}
		//If the request doesn't contain the desired parameter name then we simply return
		if(!hasParamName){
			if(log.isDebugEnabled()){
				log.debug("HTTP parameter with name " + inboundTokenHTTPParameterName + " was not found on the request");
			}
			return TokenResolverResult.NOT_FOUND;
		}
		
		// If the parameter appears more than once, getParameter returns only its first value.
		String payloadB64String = httpRequest.getParameter(inboundTokenHTTPParameterName);
		// A parameter with no value, as in "?token=", is treated as absent rather than as an
		// error.
		if(StringHelper.isBlank(payloadB64String)){
			String errorMessage = "HTTP parameter " + inboundTokenHTTPParameterName + " does not have any value";
			if(log.isDebugEnabled()){
				log.debug(errorMessage);
			}
			return TokenResolverResult.NOT_FOUND;
		}
		
		// For "rp_xyz" the substring from index 3 leaves "xyz"; the marked token is still decoded,
		// only forwarding is dropped.
		if(payloadB64String.length() >= 3 && payloadB64String.startsWith("rp_")){
			//remove the prefix
			payloadB64String = payloadB64String.substring("rp_".length());
			//a prefixed token is not to be passed forward, so remove the outbound token header name
			requestContext.removeProperty("OUTBOUND_TOKEN_HEADER_NAME");			
		}
		
		byte[] payloadBytes = SSOHelper.B64DecodeToByteArray(payloadB64String);
		// A null result or m bytes or fewer, where m is the magic length, fails; this also
		// guarantees that a matching prefix leaves a non-empty body to decompress.
		if(payloadBytes == null || payloadBytes.length <= WSFedConstants.COMPRESSED_TOKEN_MAGIC.length){
			String errorMessage = "Error decoding base64 encoded token in HTTP parameter " + inboundTokenHTTPParameterName;
			log.error(errorMessage);
			//Write the error response
			writeErrorToHTTPResponse(requestContext, inboundTokenHTTPParameterName);
			TokenResolverException ee = new TokenResolverException(this, errorMessage);
			ee.setHttpResponseHandled(true);
			throw ee;
		}
		
		//compressed token data starts with the magic prefix
		if(Arrays.equals(WSFedConstants.COMPRESSED_TOKEN_MAGIC, 
				Arrays.copyOf(payloadBytes, WSFedConstants.COMPRESSED_TOKEN_MAGIC.length))){
			//strip the magic prefix
			payloadBytes = Arrays.copyOfRange(payloadBytes, WSFedConstants.COMPRESSED_TOKEN_MAGIC.length, payloadBytes.length);
			
			// Reached only when the leading m bytes equal the magic; the body after them is
			// decompressed, while unmatched payloads continue as plain bytes.
			try{
				payloadBytes = SSOHelper.decompress(payloadBytes);
			}catch(SSOException e1){
				String errorMessage = "Error decompressing compressed token data in HTTP parameter " + inboundTokenHTTPParameterName;
				log.error(errorMessage);
				//Write the error response
				writeErrorToHTTPResponse(requestContext, inboundTokenHTTPParameterName);
				TokenResolverException ee =  new TokenResolverException(this, errorMessage, e1);
				ee.setHttpResponseHandled(true);
				throw ee;
			}
		}
		
		// Java requires every platform to support UTF-8, so this catch only satisfies the checked
		// exception.
		try {
			payloadString = new String(payloadBytes, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			//this should never happen
			throw new RuntimeException("Unsupported encoding UTF-8", e1);
		} 

		// Bytes that decode to blank text cannot carry a token and are reported as a decoding
		// error.
		if(StringHelper.isBlank(payloadString)){
			String errorMessage = "Error decoding base64 encoded token in HTTP parameter " + inboundTokenHTTPParameterName;
			log.error(errorMessage);
			//Write the error response
			writeErrorToHTTPResponse(requestContext, inboundTokenHTTPParameterName);
			TokenResolverException e1 = new TokenResolverException(this, errorMessage);
			e1.setHttpResponseHandled(true);
			throw e1;
		}else{
			try{
				// Because the parameter was present and decoded, XML that cannot be parsed counts
				// as an error, not as NOT_FOUND.
				payloadElement = XMLHelper.toOM(payloadString);
			}catch(SSOException e2){
				String errorMessage = "Error converting token to XML";
				log.error(errorMessage, e2);
				//Write the error response
				writeErrorToHTTPResponse(requestContext, inboundTokenHTTPParameterName);
				TokenResolverException ee =  new TokenResolverException(this, errorMessage, e2);
				ee.setHttpResponseHandled(true);
				throw ee;
			}
		}
		
		try{
			// Any SSOException from the factory ends the request with a handled error for this
			// parameter.
			payloadToken = SSOTokenFactory.createSSOToken(payloadElement);
		}catch(SSOException e3){
			//write error response
			writeErrorToHTTPResponse(requestContext, inboundTokenHTTPParameterName);
			String errorMessage = "Failed to create SSO token object";
			log.error(errorMessage, e3);
			TokenResolverException ee =  new TokenResolverException(this, errorMessage, e3);
			ee.setHttpResponseHandled(true);
			throw ee;
		}
		
		// A null token from the factory is treated like a thrown failure, so a successful result
		// always holds a token.
		if(payloadToken == null){
			String errorMessage = "Failed to create SSO token object";
			log.error(errorMessage);
			//write error response
			writeErrorToHTTPResponse(requestContext, inboundTokenHTTPParameterName);
			TokenResolverException e4 = new TokenResolverException(this, errorMessage);
			e4.setHttpResponseHandled(true);
			throw e4;
		}
		
		// Success pairs the token with the HTTP parameter source.
		return new TokenResolverResult(payloadToken, getResolverTokenSource());
	}
	
	/**
	 * Looks up a message for the parameter name, passing a fallback pattern whose {0} stands for
	 * that name, and hands it with the HTTP parameter error code to the inherited writer.
	 */
	private void writeErrorToHTTPResponse(RequestContext requestContext, String inboundTokenHTTPParamName) throws SSOException{		
		//prepare the error message
		String responseErrorMessage = requestContext.getMessageBuilder().getMessage("gatekeeper.error.errorResolvingHttpParamToken", 
				"Error resolving token from HTTP parameter {0}", new String[]{inboundTokenHTTPParamName});
		//Write the error response
		writeErrorToHTTPResponse(requestContext, ReturnErrorCodes.ERROR_RESOLVING_TOKEN_FROM_HTTP_PARAMETER, responseErrorMessage);
	}	

	@Override
	public Constants.TokenSource getResolverTokenSource() {
		return TOKEN_SOURCE;
	}

}
