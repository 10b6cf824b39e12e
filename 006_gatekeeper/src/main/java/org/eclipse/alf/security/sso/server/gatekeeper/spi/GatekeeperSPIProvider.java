/*
 * Declares what a gatekeeper service provider offers: enabling the gatekeeper and browser or
 * web-services SSO, managing event listeners, deciding whether a request needs a security filter,
 * reading per-service configuration, and requesting, validating and inspecting security tokens.
 * Token requests are built through RequestSecurityTokenRunner, a fluent holder of credentials and
 * options. Its invoke method hands the runner back to the provider's
 * requestSecurityToken(RequestSecurityTokenRunner), which can read the options through the
 * runner's getters. SSOTokenProperties holds the details of a parsed token returned by
 * getTokenProperties, and GatekeeperSPIExtendedResult counts a result code of zero as success.
 */
package org.eclipse.alf.security.sso.server.gatekeeper.spi;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;

import org.eclipse.alf.security.sso.common.ExtendedResult;
import org.eclipse.alf.security.sso.server.gatekeeper.events.GatekeeperEventListener;

public interface GatekeeperSPIProvider {
	/**
	 * Three-valued enablement setting in which DMZ stands beside plain true and false.
	 */
	public enum GatekeeperEnablementType { 
		TRUE("true"), 
		FALSE("false"), 
		DMZ("dmz");
		private static final String DEFAULT_VALUE = "true";
		private final String asString;
		
		/**
		 * Normalizes its literal by trimming it and ignoring case, and falls back to "true" for
		 * null or unknown text. With the three literals used here, each constant keeps its own
		 * lower-case text.
		 */
		private GatekeeperEnablementType(String asString) {
			String _asString = DEFAULT_VALUE;
			
			if (null != asString) {
				if ("true".equalsIgnoreCase(asString.trim())) {
					_asString = "true";
				} else if ("false".equalsIgnoreCase(asString.trim())) {
					_asString = "false";
				} else if ("dmz".equalsIgnoreCase(asString.trim())) {
					_asString = "dmz";
				} 
			} 
			
			this.asString = _asString;
		}
		
		/**
		 * Parses trimmed text ignoring case, so " DMZ " gives DMZ. Null, empty or any other text
		 * gives TRUE rather than an error.
		 */
		public static GatekeeperEnablementType fromString(String asString){
			if (null != asString) {
				if ("true".equalsIgnoreCase(asString.trim())) {
					return GatekeeperEnablementType.TRUE;
				} else if ("false".equalsIgnoreCase(asString.trim())) {
					return GatekeeperEnablementType.FALSE;
				} else if ("dmz".equalsIgnoreCase(asString.trim())) {
					return GatekeeperEnablementType.DMZ;
				}
			}
			return GatekeeperEnablementType.TRUE;
		}
		
		/**
		 * Returns the lower-case literal, so fromString(x.toString()) gives back x for each
		 * constant.
		 */
		public String toString() {
			return this.asString;
		}
	}

	public enum RequestedTokenType {
		SSO,	/* Request a Single Sign-On token (i.e. an IdP ticket) */
		SA		/* Request a Security Association token (i.e. a RequestSecurityTokenResponse with an E4Token in it) */
	}
	
	public enum TokenValidationPolicy { 
		UNKNOWN, 
		Browser,			/* The SSO token must correspond to a realm that allows myCiw Service Provider Endpoints to be accessed via a browser */ 
		WebServices			/* The SSO token must correspond to a realm that allows myCiw Service Provider Endpoints to be accessed via Web Services */
	};
	
	public class GatekeeperSPIExtendedResult extends ExtendedResult {

		/**
		 * @return true or false depending on whether the code returned from
		 *         Gatekeeper is a success or not
		 */
		public boolean isSuccess() {
			// Success is exactly a code of zero; any other value, negatives included, is a
			// failure.
			return getCode() == 0;
		}

		public String getResourceBundle() {
			return null;
		}
	}
	
	public static final String CFG_STSURL = "SecurityTokenService";
	public static final String CFG_STSURL_EXTERNAL = "SecurityTokenServiceExternal";
	public static final String CFG_AUTHN_HEADER_NAME = "InboundTokenHTTPHeaderName";

	public boolean isGatekeeperEnabled() throws GatekeeperSPIException;
	
	public void enableGatekeeper(boolean isGatekeeperEnabled) throws GatekeeperSPIException;
	
	/**
	 * Returns the three-valued type rather than a boolean, so a DMZ setting can be reported.
	 */
	public GatekeeperEnablementType isBrowserSSOEnabled() throws GatekeeperSPIException;
	
	public void enableBrowserSSO(GatekeeperEnablementType browserSSOEnabled) throws GatekeeperSPIException;
	
	/**
	 * Same three-valued answer as the browser setting, but for web-services SSO.
	 */
	public GatekeeperEnablementType isWebServicesSSOEnabled() throws GatekeeperSPIException;
	
	public void enableWebServicesSSO(GatekeeperEnablementType wsSSOEnabled) throws GatekeeperSPIException;
	
	/**
	 * Installs a listener for security-related events (login, logout, etc)
	 *  
	 * @param eventListener the listener that will be notified of the security-related events
	 */
	public void addEventListener(GatekeeperEventListener eventListener) throws GatekeeperSPIException;
	
	public void removeEventListener(GatekeeperEventListener eventListener) throws GatekeeperSPIException;

	/**
	 * Determines whether a service provider-related request should be handled by
	 * a security filter (a GatekeeperFilter, ServiceProviderAuthenticationFilter, etc) for
	 * the request to proceed any further. This can involve checking the URI, query 
	 * string, Content-Type, etc.
	 * 
	 * @param requestURI the full Request URI, including query string, if applicable
	 * @param parametersMap a map containing the parameters associated with this request
	 * @return Boolean.TRUE if the request should be processed by a security filter, Boolean.FALSE if not. NULL is returned if the request is not applicable.
	 */
	public Boolean isServiceEntryPointProtected(String requestURI, Map<String, String[]> parametersMap) throws GatekeeperSPIException;
	
	public String getConfigurationParameter(String serviceName, String configParamName) throws GatekeeperSPIException;
	
	public String resolveServiceName(String requestURI, Map<String, String[]> parametersMap) throws GatekeeperSPIException;
	
	public String getRPURI(String serviceName) throws GatekeeperSPIException;
	
	public RequestSecurityTokenRunner requestSecurityToken();
	
	public String requestSecurityToken(RequestSecurityTokenRunner context) throws GatekeeperSPIException;
	
	public ExtendedResult validateSecurityToken(String serviceName, String ssoToken, TokenValidationPolicy validationPolicy, boolean localValidation) throws GatekeeperSPIException;
	
	public class SSOTokenProperties {
		private String ticketType;
		private String nativeTokenType;
		private String nativeTokenVersion;
		private QName nativeTokenQName;
		private String id;
		private String issuer;
		private String subjectName;
		private X509Certificate subjectX509Certificate;
		private PublicKey subjectPublicKey;
		private Date issueInstant;
		private boolean isExpired;
		private Date notBefore;
		private Date notOnOrAfter;
		/**
		 * Claims keep insertion order. Adding an existing claim type replaces its value but leaves
		 * its position unchanged.
		 */
		private Map<String, String> claims = new LinkedHashMap<String, String>();
		
		public void addClaim(String claimType, String claimValue) {
			this.claims.put(claimType, claimValue);
		}
		
		/**
		 * Returns a copy, so changes to the returned map never reach the stored claims; addClaim
		 * is the only way to add one.
		 */
		public Map<String, String> getClaims() {
			return new LinkedHashMap<String, String> (this.claims);
		}
		public String getTicketType() {
			return ticketType;
		}
		public void setTicketType(String ticketType) {
			this.ticketType = ticketType;
		}
		public String getNativeTokenType() {
			return nativeTokenType;
		}
		public void setNativeTokenType(String nativeTokenType) {
			this.nativeTokenType = nativeTokenType;
		}
		public String getNativeTokenVersion() {
			return nativeTokenVersion;
		}
		public void setNativeTokenVersion(String nativeTokenVersion) {
			this.nativeTokenVersion = nativeTokenVersion;
		}
		public QName getNativeTokenQName() {
			return nativeTokenQName;
		}
		public void setNativeTokenQName(QName nativeTokenQName) {
			this.nativeTokenQName = nativeTokenQName;
		}
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public String getIssuer() {
			return issuer;
		}
		public void setIssuer(String issuer) {
			this.issuer = issuer;
		}
		public String getSubjectName() {
			return subjectName;
		}
		public void setSubjectName(String subjectName) {
			this.subjectName = subjectName;
		}
		public X509Certificate getSubjectX509Certificate() {
			return subjectX509Certificate;
		}
		public void setSubjectX509Certificate(X509Certificate subjectX509Certificate) {
			this.subjectX509Certificate = subjectX509Certificate;
		}

		public PublicKey getSubjectPublicKey() {
			return subjectPublicKey;
		}
		public void setSubjectPublicKey(PublicKey subjectPublicKey) {
			this.subjectPublicKey = subjectPublicKey;
		}
		public Date getIssueInstant() {
			return issueInstant;
		}
		public void setIssueInstant(Date issueInstant) {
			this.issueInstant = issueInstant;
		}
		/**
		 * A stored flag set by whoever fills this object in, not computed from notBefore or
		 * notOnOrAfter.
		 */
		public boolean isExpired() {
			return isExpired;
		}
		public void setExpired(boolean isExpired) {
			this.isExpired = isExpired;
		}
		public Date getNotBefore() {
			return notBefore;
		}
		public void setNotBefore(Date notBefore) {
			this.notBefore = notBefore;
		}
		public Date getNotOnOrAfter() {
			return notOnOrAfter;
		}
		public void setNotOnOrAfter(Date notOnOrAfter) {
			this.notOnOrAfter = notOnOrAfter;
		}
	}
	
	public SSOTokenProperties getTokenProperties(String securityToken) throws GatekeeperSPIException;
	
	public class RequestSecurityTokenRunner {
		/**
		 * Kind of credential, changed as a side effect of the credential setters; it stays UNKNOWN
		 * until one of them is called.
		 */
		private enum CredentialsType {UNKNOWN, UsernameToken, SerenaSecurityToken};
		
		private String authnUsername = null;
		private String authnPassword = null;
		private String authnSSOToken = null;
		private CredentialsType authnCredentialsType = CredentialsType.UNKNOWN;
		private String loginAsUsername = null;
		private HttpServletRequest httpRequest = null;
		private String serviceName = null;
		private Integer tokenLifetimeInSec = null;
		private String stsURL = null;
		private String rpuri = null;
		/**
		 * Base64 and compression flags are kept consistent by their setters, so compression on
		 * always implies Base64 on.
		 */
		private boolean resultBase64Encoded = false;
		private boolean resultCompressed = false;
		/**
		 * Defaults to asking for an SSO token unless tokenType is called.
		 */
		private RequestedTokenType requestedTokenType = RequestedTokenType.SSO;
		
		private GatekeeperSPIProvider gatekeeperSPIProvider = null;
		
		/**
		 * A runner from here has no provider, so invoke cannot be used on it; it can only be
		 * passed to a provider's requestSecurityToken(RequestSecurityTokenRunner) directly.
		 */
		public static RequestSecurityTokenRunner newContext() {
			return new RequestSecurityTokenRunner();
		}
		
		private RequestSecurityTokenRunner() {
		}
		
		public RequestSecurityTokenRunner(GatekeeperSPIProvider gatekeeperSPIProvider) {
			this.gatekeeperSPIProvider = gatekeeperSPIProvider;
		}
		
		/**
		 * Switches to token credentials and clears any username and password already set, so a
		 * later username or password call switches the type back and the last credential call
		 * wins.
		 */
		public RequestSecurityTokenRunner serenaSecurityToken(String srs) {
			this.authnCredentialsType = CredentialsType.SerenaSecurityToken;
			this.authnSSOToken = srs;
			this.authnPassword = null;
			this.authnUsername = null;
			return this;
		}
		
		/**
		 * Sets the UsernameToken type but leaves any token from serenaSecurityToken in place.
		 */
		public RequestSecurityTokenRunner username(String username) {
			this.authnCredentialsType = CredentialsType.UsernameToken;
			this.authnUsername = username;
			return this;
		}
		
		/**
		 * Like username, this leaves a token set earlier untouched while switching the type.
		 */
		public RequestSecurityTokenRunner password(String password) {
			this.authnCredentialsType = CredentialsType.UsernameToken;
			this.authnPassword = password;
			return this;
		}
		
		public RequestSecurityTokenRunner loginAsUsername(String loginAsUsername) {
			this.loginAsUsername = loginAsUsername;
			return this;
		}
		
		public RequestSecurityTokenRunner httpRequest(HttpServletRequest httpRequest) {
			this.httpRequest =  httpRequest;
			return this;
		}
		
		public RequestSecurityTokenRunner serviceName(String serviceName) {
			this.serviceName = serviceName;
			return this;
		}
		
		/**
		 * A null lifetime leaves the lifetime unset, for the provider to decide.
		 */
		public RequestSecurityTokenRunner tokenLifetimeInSec(Integer tokenLifetimeInSec) {
			this.tokenLifetimeInSec = tokenLifetimeInSec;
			return this;
		}
		
		public RequestSecurityTokenRunner stsURL(String stsURL) {
			this.stsURL = stsURL;
			return this;
		}
		
		public RequestSecurityTokenRunner rpuri(String rpuri) {
			this.rpuri = rpuri;
			return this;
		}

		/**
		 * Turning Base64 off also turns compression off. For example, resultCompressed(true)
		 * followed by resultBase64Encoded(false) ends with both flags false.
		 */
		public RequestSecurityTokenRunner resultBase64Encoded(boolean resultBase64Encoded) {
			if (!resultBase64Encoded) {
				this.resultCompressed = false;
			}
			this.resultBase64Encoded = resultBase64Encoded;
			return this;
		}
		
		/**
		 * Turning compression on forces Base64 on, while turning it off leaves Base64 as it was.
		 */
		public RequestSecurityTokenRunner resultCompressed(boolean resultCompressed) {
			if (resultCompressed) {
				this.resultBase64Encoded = true;
			}
			this.resultCompressed = resultCompressed;
			return this;
		}
		
		public RequestSecurityTokenRunner tokenType(RequestedTokenType requestedTokenType) {
			this.requestedTokenType = requestedTokenType;
			return this;
		}
		
		public String invoke() throws GatekeeperSPIException {
			// Works only for a runner built with the provider constructor. It delegates to that
			// provider, which reads the settings above through the getters below.
			return gatekeeperSPIProvider.requestSecurityToken(this);
		}
	
		public String getAuthnUsername() {
			return authnUsername;
		}

		public String getAuthnPassword() {
			return authnPassword;
		}
		
		public String getAuthnSSOToken() {
			return authnSSOToken;
		}
		
		public CredentialsType getAuthnCredentialsType() {
			return authnCredentialsType;
		}

		public String getLoginAsUsername() {
			return loginAsUsername;
		}

		public HttpServletRequest getHttpRequest() {
			return httpRequest;
		}

		public String getServiceName() {
			return serviceName;
		}

		public Integer getTokenLifetimeInSec() {
			return tokenLifetimeInSec;
		}

		public String getStsURL() {
			return stsURL;
		}

		public String getRpuri() {
			return rpuri;
		}

		public boolean isResultBase64Encoded() {
			return resultBase64Encoded;
		}

		public boolean isResultCompressed() {
			return resultCompressed;
		}
		
		public RequestedTokenType getRequestedTokenType() {
			return requestedTokenType;
		}
	}
}
