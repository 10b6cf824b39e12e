package org.eclipse.alf.security.sso.common;

/**
 * Container class for shared common constants
 *
 */
public class Constants
{
    /**
     * HTTP Header from which <code>SessionToken</code> values can be extracted. Also used when
     * validating/regenerating tokens from raw SSO Tokens or SAML assertions.
     */
    public static final String ALFSSO_TOKEN_HTTP_HEADER = "ALFSSOAuthNToken";
    
    /**
     * HTTP Header from which <code>SessionToken</code> values can be extracted. Also used when
     * validating/regenerating tokens from raw SSO Tokens or SAML assertions. Note that this token
     * value will not be encrypted when sent.
     */
    public static final String ALFSSO_TOKEN_HTTP_HEADER_NOENC = "ALFSSOAuthNToken-NOENC";
    
    /**
     * "Authentication Type" used in our own <code>SessionToken</code> format
     */
    public static final String ALFSSO_AUTH_TYPE = "ALF-SSO";

    /** SOAPAction header name, used when building a SOAP call */
	public static final String SOAPACTION_HTTP_HEADER = "SOAPAction";
	

    /** Default resource bundle name, used to lookup the localizable messages */
	public static final String DEFAULT_LIBRARY_RESOURCE_BUNDLE = "alfssocommon-core-messages";
	
	/**
	 * Enumeration of sources for a token
	 */
	public enum TokenSource
	{
		/**
		 * toString() returns these lowercase labels, not the constant names. valueOf() only
		 * accepts the constant names, so a stored label such as "http-header" cannot be turned
		 * back into a constant through valueOf().
		 */
		UNKNOWN("unknown"),
		WSFED_PARAMS("wsfed-params"),
		TOKEN_CACHE("server-cookie-cache"),
		SSO_SESSION_COOKIE("server-cookie"),
		CLIENT_COOKIE("client-cookie"),
		HTTP_HEADER("http-header"),
		HTTP_PARAMETER("http-parameter"),
		
		GATEKEEPER_REQUESTED("gatekeeper-requested"),
		SOAP_SECURITY_HEADER("soap-security-header");
		
		/**
		 * Attribute name set on the user's servlet session under which
		 * the last TokenSource used to authenticate the user is stored
		 */
		public static final String ATTRNAME_AUTHN_REQUEST_TOKEN_SOURCE = "alfsso.gatekeeper.request-token-source";
		/**
		 * Companion to the request-level attribute name above. It names the session attribute that
		 * holds a TokenSource for the session-level authentication.
		 */
		public static final String ATTRNAME_AUTHN_SESSION_TOKEN_SOURCE = "alfsso.gatekeeper.session-token-source";
		
		private final String asString;
		
		private TokenSource(String asString)
		{
			this.asString = asString;
		}
		
		/**
		 * Returns the label given to the constructor. Use name() wherever the Java constant name
		 * is needed.
		 */
		public String toString()
		{
			return this.asString;
		}
	}
}
