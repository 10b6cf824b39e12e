/*
 * Extracts an SSO token from a configured HTTP header in a fixed pipeline: find the header, strip
 * an optional "rp_" marker, base64-decode, decompress when the bytes start with the
 * compressed-token magic, read the bytes as UTF-8, parse to an XML element and build the token
 * with SSOTokenFactory. A missing name, header or value gives NOT_FOUND so other sources can be
 * tried. Each failure from decoding onward instead writes an error response through the private
 * helper and throws a TokenResolverException already marked as handled. The "rp_" marker also
 * removes the outbound token header property from the shared request context.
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

public class HTTPHeaderTokenResolver extends AbstractTokenResolver{
	
	private static final Logger log = Logger.getLogger(HTTPHeaderTokenResolver.class);
	/**
	 * Returned by getResolverTokenSource and so attached to every token this resolver produces.
	 */
	public static final Constants.TokenSource TOKEN_SOURCE = Constants.TokenSource.HTTP_HEADER;
	
	/**Config parameter names*/	
	private String inboundTokenHTTPHeaderName;
	
	@SuppressWarnings("unused")
	private HTTPHeaderTokenResolver(){
		super();
	}
	
	HTTPHeaderTokenResolver(RequestContext requestContext) {
		super(requestContext);
		CoreConfig coreConfig = requestContext.getCoreConfig();
		// The empty default keeps the field non-null; resolveToken reads a blank name as nothing
		// configured.
		inboundTokenHTTPHeaderName = coreConfig.getParameter("InboundTokenHTTPHeaderName", "");
	}


	@Override
	public TokenResolverResult resolveToken(RequestContext requestContext) throws TokenResolverException, SSOException {
		HttpServletRequest httpRequest = requestContext.getHttpRequest();		
		String payloadString = null;
		OMElement payloadElement = null;
		SSOToken payloadToken = null;
		
		if(log.isDebugEnabled()){
			log.debug("Extracting SSO token from inbound HTTP header");
		}

		if(StringHelper.isBlank(inboundTokenHTTPHeaderName)){
			if(log.isDebugEnabled()){
				log.debug("No inbound HTTP header name defined in configuration");
			}
			return TokenResolverResult.NOT_FOUND;
		}
		
		@SuppressWarnings("rawtypes")
		Enumeration headerNames = httpRequest.getHeaderNames();
		// Header names are compared ignoring case, so a configured name "X-Token" matches a
		// request header sent as "x-token"; the loop stops at the first match.
		boolean hasHeader = false;
		while(headerNames.hasMoreElements()){
			String headerName = (String)headerNames.nextElement();
			if(headerName.equalsIgnoreCase(inboundTokenHTTPHeaderName)){
				hasHeader = true;
				break;
			}
		}
		
		//If the request doesn't contain the desired header name then we simply return
		if(!hasHeader){
			if(log.isDebugEnabled()){
				log.debug("SSO token bearing HTTP header " + inboundTokenHTTPHeaderName + " not found on the request");
			}
			return TokenResolverResult.NOT_FOUND;
		}
		
		// The servlet API also matches header names without regard to case, so this reads the
		// header just found.
		String payloadB64String = httpRequest.getHeader(inboundTokenHTTPHeaderName);
		// A header that is present but blank counts as no token rather than as an error.
		if(StringHelper.isBlank(payloadB64String)){
			String errorMessage = "SSO HTTP header " + inboundTokenHTTPHeaderName + " is empty";
			if(log.isDebugEnabled()){
				log.debug(errorMessage);
			}
			return TokenResolverResult.NOT_FOUND;
		}		
		
		// For "rp_xyz" the substring starts at index 3 and leaves "xyz", which is then decoded
		// like any other value.
		if(payloadB64String.length() >= 3 && payloadB64String.startsWith("rp_")){
			//remove the prefix
			payloadB64String = payloadB64String.substring("rp_".length());
			//a prefixed token is not to be passed forward, so remove the outbound token header name
			requestContext.removeProperty("OUTBOUND_TOKEN_HEADER_NAME");			
		}
		
		byte[] payloadBytes = SSOHelper.B64DecodeToByteArray(payloadB64String);
		// The decoded bytes must be longer than the magic prefix: with a magic of m bytes, any
		// payload of m bytes or fewer fails here, which also ensures at least one byte is left
		// after the prefix is stripped below.
		if(payloadBytes == null || payloadBytes.length <= WSFedConstants.COMPRESSED_TOKEN_MAGIC.length){
			String errorMessage = "Error decoding base64 encoded token in HTTP header " + inboundTokenHTTPHeaderName;
			log.error(errorMessage);
			//Write the error response
			writeErrorToHTTPResponse(requestContext, inboundTokenHTTPHeaderName);
			TokenResolverException e = new TokenResolverException(this, errorMessage);
			e.setHttpResponseHandled(true);
			throw e;
		}
		
		//compressed token data starts with the magic prefix
		if(Arrays.equals(WSFedConstants.COMPRESSED_TOKEN_MAGIC,
				Arrays.copyOf(payloadBytes, WSFedConstants.COMPRESSED_TOKEN_MAGIC.length))){
			//strip the magic prefix
			payloadBytes = Arrays.copyOfRange(payloadBytes, WSFedConstants.COMPRESSED_TOKEN_MAGIC.length, payloadBytes.length);
			
			// Only payloads whose leading m bytes equal the magic get here; copyOf took those
			// bytes for the comparison and copyOfRange kept the rest, so decompression sees the
			// body alone. Other payloads skip this block and are read as text directly.
			try{
				payloadBytes = SSOHelper.decompress(payloadBytes);
			}catch(SSOException e){
				String errorMessage = "Error decompressing compressed token data in HTTP header " + inboundTokenHTTPHeaderName;
				log.error(errorMessage);
				//Write the error response
				writeErrorToHTTPResponse(requestContext, inboundTokenHTTPHeaderName);
				TokenResolverException ee =  new TokenResolverException(this, errorMessage, e);
				ee.setHttpResponseHandled(true);				
				throw ee;
			}
		}

		try {
			// Every Java platform must support UTF-8, so this catch exists only to satisfy the
			// checked exception.
			payloadString = new String(payloadBytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			//this should never happen
			throw new RuntimeException("Unsupported encoding UTF-8", e);
		}
		
		// Bytes that decode to blank text, such as only whitespace, cannot hold a token and are
		// reported as a decoding error.
		if(StringHelper.isBlank(payloadString)){
			String errorMessage = "Error decoding base64 encoded token in HTTP header " + inboundTokenHTTPHeaderName;
			log.error(errorMessage);
			//Write the error response
			writeErrorToHTTPResponse(requestContext, inboundTokenHTTPHeaderName);
			TokenResolverException e = new TokenResolverException(this, errorMessage);
			e.setHttpResponseHandled(true);
			throw e;
		}else{
			try{
				// The header was present and decoded, so XML that fails to parse is an error
				// rather than NOT_FOUND.
				payloadElement = XMLHelper.toOM(payloadString);
			}catch(SSOException e){
				String errorMessage = "Error converting token to XML";
				log.error(errorMessage, e);
				//Write the error response
				writeErrorToHTTPResponse(requestContext, inboundTokenHTTPHeaderName);				
				TokenResolverException ee =  new TokenResolverException(this, errorMessage, e);
				ee.setHttpResponseHandled(true);
				throw ee;
			}
		}
		
		try{
			// The error response is written before logging here, the reverse of the other
			// branches; the outcome for the caller is the same.
			payloadToken = SSOTokenFactory.createSSOToken(payloadElement);
		}catch(SSOException e){
			writeErrorToHTTPResponse(requestContext, inboundTokenHTTPHeaderName);
			String errorMessage = "Failed to create SSO token object";
			log.error(errorMessage, e);
			TokenResolverException ee =  new TokenResolverException(this, errorMessage, e);
			ee.setHttpResponseHandled(true);
			throw ee;
		}
		
		// A null from the factory is handled exactly like a thrown failure, so the caller never
		// receives a result without a token.
		if(payloadToken == null){
			String errorMessage = "Failed to create SSO token object";
			log.error(errorMessage);
			// write error response
			writeErrorToHTTPResponse(requestContext, inboundTokenHTTPHeaderName);
			TokenResolverException e = new TokenResolverException(this, errorMessage);
			e.setHttpResponseHandled(true);
			throw e;
		}
		
		// Success pairs the built token with the HTTP header source.
		return new TokenResolverResult(payloadToken, getResolverTokenSource());
	}

	/**
	 * Looks up a message for the header name, passing a fallback pattern whose {0} stands for that
	 * name, and hands it with the HTTP header error code to the inherited writer.
	 */
	private void writeErrorToHTTPResponse(RequestContext requestContext, String inboundTokenHTTPHeaderName) throws SSOException{
		//prepare the response error message
		String responseErrorMessage = requestContext.getMessageBuilder().getMessage("gatekeeper.error.errorResolvingHttpHeaderToken", 
				"Error resolving token from HTTP header {0}", new String[]{inboundTokenHTTPHeaderName});
		//Write the error response
		writeErrorToHTTPResponse(requestContext, ReturnErrorCodes.ERROR_RESOLVING_TOKEN_FROM_HTTP_HEADER, responseErrorMessage);
	}
	
	@Override
	public Constants.TokenSource getResolverTokenSource() {
		return TOKEN_SOURCE;
	}

}
