package org.eclipse.alf.security.sso.server.gatekeeper;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.credentials.AuthnCredentialsFactory;
import org.eclipse.alf.security.sso.common.credentials.IAuthnCredentials;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfig;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfigConstants;
import org.eclipse.alf.security.sso.common.util.SSOHelper;
import org.eclipse.alf.security.sso.common.util.StringHelper;

/**
 * Reads the principal that the servlet container has already authenticated, and turns it into
 * credentials for the security token service or the federation server. Only the authentication
 * types listed in "AllowedPrincipalAuthenticationTypes" are taken; a blank list takes any type.
 */
public class RequestPrincipalResolver {

	private static final Logger log = Logger.getLogger(RequestPrincipalResolver.class);

	/** WS-Trust AuthenticationType URIs (the SAML 1.0 authentication methods). */
	private static final String AUTHN_METHOD_PASSWORD = "urn:oasis:names:tc:SAML:1.0:am:password";
	private static final String AUTHN_METHOD_X509 = "urn:oasis:names:tc:SAML:1.0:am:X509-PKI";
	private static final String AUTHN_METHOD_UNSPECIFIED = "urn:oasis:names:tc:SAML:1.0:am:unspecified";

	public enum ResolvedAuthenticationType {
		/** The password is known: the principal can log in on its own. */
		USERNAME_PASSWORD,
		/** The container checked a client certificate. */
		CLIENT_CERT,
		/** NTLM or Negotiate: the user name, with its domain, is vouched for by the gatekeeper. */
		NTLM,
		/** Any other type: the user name is vouched for by the gatekeeper. */
		USERNAME
	}

	private String subjectName = null;
	private String authnType = null;
	private ResolvedAuthenticationType resolvedAuthenticationType = null;
	private String password = null;
	private IAuthnCredentials credentials = null;

	public RequestPrincipalResolver() {
	}

	/**
	 * Returns true when the request carries an authenticated principal of an allowed type.
	 */
	public boolean extractPrincipal(HttpServletRequest httpRequest, CoreConfig coreConfig) {
		subjectName = null;
		authnType = null;
		resolvedAuthenticationType = null;
		password = null;
		credentials = null;

		String user = httpRequest.getRemoteUser();
		Principal principal = httpRequest.getUserPrincipal();
		if (StringHelper.isBlank(user) && principal != null) {
			user = principal.getName();
		}
		if (StringHelper.isBlank(user)) {
			return false;
		}

		String type = httpRequest.getAuthType();
		String allowedTypes = coreConfig.getParameter(CoreConfigConstants.ALLOWED_PRINCIPAL_AUTHENTICATION_TYPES,
				CoreConfigConstants.ALLOWED_PRINCIPAL_AUTHENTICATION_TYPES_DEFAULT);
		if (!isAllowedType(type, allowedTypes)) {
			if (log.isDebugEnabled()) {
				log.debug("Request principal \"" + user + "\" ignored: authentication type \"" + type
						+ "\" is not in \"" + allowedTypes + "\"");
			}
			return false;
		}

		AuthnCredentialsFactory factory = AuthnCredentialsFactory.getInstance();
		X509Certificate[] certs = (X509Certificate[]) httpRequest.getAttribute("javax.servlet.request.X509Certificate");
		String knownPassword = getKnownPassword(httpRequest, user);
		if (CoreConfigConstants.AUTHNTYPE__CLIENT_CERT.equalsIgnoreCase(type) && certs != null && certs.length > 0) {
			resolvedAuthenticationType = ResolvedAuthenticationType.CLIENT_CERT;
			credentials = factory.createX509Credentials(certs);
		} else if (knownPassword != null) {
			resolvedAuthenticationType = ResolvedAuthenticationType.USERNAME_PASSWORD;
			password = knownPassword;
			credentials = factory.createUsernamePasswordCredentials(user, knownPassword);
		} else if (CoreConfigConstants.AUTHNTYPE__NTLM.equalsIgnoreCase(type)
				|| CoreConfigConstants.AUTHNTYPE__NEGOTIATE.equalsIgnoreCase(type)) {
			resolvedAuthenticationType = ResolvedAuthenticationType.NTLM;
			int sep = user.indexOf('\\');
			credentials = factory.createNTLMCredentials(sep < 0 ? null : user.substring(0, sep),
					sep < 0 ? user : user.substring(sep + 1));
		} else {
			resolvedAuthenticationType = ResolvedAuthenticationType.USERNAME;
			credentials = factory.createUsernamePasswordCredentials(user);
		}
		subjectName = user;
		authnType = type;
		return true;
	}

	private static boolean isAllowedType(String type, String allowedTypes) {
		if (StringHelper.isBlank(allowedTypes)) {
			return true;
		}
		StringTokenizer st = new StringTokenizer(allowedTypes, ",; \t");
		while (st.hasMoreTokens()) {
			if (st.nextToken().equalsIgnoreCase(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The password given by the application in the inbound principal request attributes, else the
	 * one of a BASIC authorization header for the same user, else null.
	 */
	private static String getKnownPassword(HttpServletRequest httpRequest, String user) {
		if (GatekeeperRequestAttributes.ATTRVALUE_AUTHN_INBOUND_REQUEST_PRINCIPAL_CREDENTIALS_TYPE__PASSWORD.equals(
				httpRequest.getAttribute(GatekeeperRequestAttributes.ATTRNAME_AUTHN_INBOUND_REQUEST_PRINCIPAL_CREDENTIALS_TYPE))) {
			Object attrPassword = httpRequest.getAttribute(GatekeeperRequestAttributes.ATTRNAME_AUTHN_INBOUND_REQUEST_PRINCIPAL_PASSWORD);
			if (attrPassword != null) {
				return attrPassword.toString();
			}
		}
		String authorization = httpRequest.getHeader("Authorization");
		if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
			String userPass = SSOHelper.B64Decode(authorization.substring(6).trim());
			if (userPass != null && userPass.indexOf(':') >= 0
					&& user.equals(userPass.substring(0, userPass.indexOf(':')))) {
				return userPass.substring(userPass.indexOf(':') + 1);
			}
		}
		return null;
	}

	public boolean hasValidPrincipal() {
		return subjectName != null;
	}

	public String getSubjectName() {
		return subjectName;
	}

	/** The container's authentication type, e.g. "BASIC". */
	public String getAuthnTypeAsString() {
		return authnType;
	}

	public ResolvedAuthenticationType getResolvedAuthenticationType() {
		return resolvedAuthenticationType;
	}

	public String getRequestPrincipalPassword() {
		return password;
	}

	public IAuthnCredentials getRequestPrincipalCredentials() {
		return credentials;
	}

	public String getAuthenticationTypeTokenURI() {
		if (resolvedAuthenticationType == ResolvedAuthenticationType.USERNAME_PASSWORD) {
			return AUTHN_METHOD_PASSWORD;
		} else if (resolvedAuthenticationType == ResolvedAuthenticationType.CLIENT_CERT) {
			return AUTHN_METHOD_X509;
		}
		return AUTHN_METHOD_UNSPECIFIED;
	}
}
