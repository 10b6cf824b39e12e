/*
 * Drives RequestPrincipalResolver with stub requests that carry a container principal. It checks
 * that extractPrincipal accepts only the authentication types named in
 * AllowedPrincipalAuthenticationTypes. It also checks how each type turns into a resolved type,
 * credentials, password and SAML authentication method URI. One resolver instance is reused across
 * calls, so each extractPrincipal call is expected to replace the state the previous call left
 * behind.
 */
package org.eclipse.alf.security.sso.server.gatekeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.eclipse.alf.security.sso.common.credentials.IAuthnCredentials;
import org.eclipse.alf.security.sso.common.credentials.NTLMCredentials;
import org.eclipse.alf.security.sso.common.credentials.UsernamePasswordCredentials;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfig;
import org.eclipse.alf.security.sso.common.util.SSOHelper;
import org.eclipse.alf.security.sso.server.gatekeeper.RequestPrincipalResolver.ResolvedAuthenticationType;
import org.junit.Test;

public class RequestPrincipalResolverTest {

	/**
	 * A core configuration whose only parameter is the allowed-type list; the tests use
	 * comma-and-space and semicolon separators, a lower-case type, and an empty list, which allows
	 * any type.
	 */
	private static CoreConfig allowing(String types) {
		CoreConfig coreConfig = new CoreConfig();
		coreConfig.setStringParameter("AllowedPrincipalAuthenticationTypes", types);
		return coreConfig;
	}

	/**
	 * Stub whose getRemoteUser and getAuthType return these values; either may be null.
	 */
	private static HttpStub principal(String user, String authType) {
		HttpStub http = new HttpStub();
		http.remoteUser = user;
		http.authType = authType;
		return http;
	}

	@Test
	public void takesOnlyAllowedAuthenticationTypes() {
		RequestPrincipalResolver resolver = new RequestPrincipalResolver();
		// Without a remote user there is no principal, even when any type is allowed.
		assertFalse(resolver.extractPrincipal(principal(null, null).request(), allowing("")));
		// FORM is refused when the list names only BASIC and CLIENT_CERT; after a refusal there is
		// no valid principal and no subject name.
		assertFalse(resolver.extractPrincipal(principal("alice", "FORM").request(), allowing("BASIC, CLIENT_CERT")));
		assertFalse(resolver.hasValidPrincipal());
		assertNull(resolver.getSubjectName());

		// The lower-case type form matches FORM in a semicolon-separated list.
		assertTrue(resolver.extractPrincipal(principal("alice", "form").request(), allowing("BASIC;FORM")));
		assertTrue(resolver.hasValidPrincipal());
		assertEquals("alice", resolver.getSubjectName());
		// a blank list takes any type
		assertTrue(resolver.extractPrincipal(principal("alice", null).request(), allowing("")));
	}

	@Test
	public void turnsEachTypeIntoCredentials() throws Exception {
		RequestPrincipalResolver resolver = new RequestPrincipalResolver();
		CoreConfig anyType = allowing("");

		HttpStub basic = principal("alice", "BASIC");
		// The Authorization header carries the Base64 of user:password; the next case shows the
		// password is taken only when that user matches the remote user.
		basic.headers.put("Authorization", "Basic " + SSOHelper.B64Encode("alice:s3cret"));
		resolver.extractPrincipal(basic.request(), anyType);
		assertEquals(ResolvedAuthenticationType.USERNAME_PASSWORD, resolver.getResolvedAuthenticationType());
		assertEquals("s3cret", resolver.getRequestPrincipalPassword());
		assertEquals("s3cret", ((UsernamePasswordCredentials) resolver.getRequestPrincipalCredentials()).getPassword());
		// With a password the SAML method URI is the password one; with only a user name it is the
		// unspecified one.
		assertEquals("urn:oasis:names:tc:SAML:1.0:am:password", resolver.getAuthenticationTypeTokenURI());

		// a BASIC header of another user gives no password
		basic.headers.put("Authorization", "Basic " + SSOHelper.B64Encode("bob:other"));
		// The header names a different user from the container principal, so the resolver falls
		// back to the user name alone and keeps the container's user as subject.
		resolver.extractPrincipal(basic.request(), anyType);
		assertEquals(ResolvedAuthenticationType.USERNAME, resolver.getResolvedAuthenticationType());
		assertNull(resolver.getRequestPrincipalPassword());
		assertEquals("alice", resolver.getRequestPrincipalCredentials().getSubjectName());
		assertEquals("urn:oasis:names:tc:SAML:1.0:am:unspecified", resolver.getAuthenticationTypeTokenURI());

		HttpStub form = principal("alice", "FORM");
		// For FORM, the credentials type and the password come from request attributes instead of
		// a header.
		form.attributes.put(GatekeeperRequestAttributes.ATTRNAME_AUTHN_INBOUND_REQUEST_PRINCIPAL_CREDENTIALS_TYPE, "username/password");
		form.attributes.put(GatekeeperRequestAttributes.ATTRNAME_AUTHN_INBOUND_REQUEST_PRINCIPAL_PASSWORD, "pw2");
		resolver.extractPrincipal(form.request(), anyType);
		assertEquals(ResolvedAuthenticationType.USERNAME_PASSWORD, resolver.getResolvedAuthenticationType());
		assertEquals("pw2", resolver.getRequestPrincipalPassword());

		// A Negotiate principal of the form domain, back slash, user is split at the back slash
		// into the domain and user name of NTLM credentials.
		resolver.extractPrincipal(principal("CORP\\bob", "Negotiate").request(), anyType);
		assertEquals(ResolvedAuthenticationType.NTLM, resolver.getResolvedAuthenticationType());
		NTLMCredentials ntlm = (NTLMCredentials) resolver.getRequestPrincipalCredentials();
		assertEquals("CORP", ntlm.getDomain());
		assertEquals("bob", ntlm.getUsername());

		// Takes the certificate under alias sts from the test trust store and puts it, as an
		// array, in the standard servlet attribute for client certificates.
		KeyStore keyStore = KeyStore.getInstance("JKS");
		InputStream in = getClass().getResourceAsStream("/gatekeeper/trust.jks");
		keyStore.load(in, "changeit".toCharArray());
		in.close();
		HttpStub cert = principal("CN=test-sts", "CLIENT_CERT");
		cert.attributes.put("javax.servlet.request.X509Certificate",
				new X509Certificate[] { (X509Certificate) keyStore.getCertificate("sts") });
		resolver.extractPrincipal(cert.request(), anyType);
		assertEquals(ResolvedAuthenticationType.CLIENT_CERT, resolver.getResolvedAuthenticationType());
		assertEquals(IAuthnCredentials.CREDENTIAL_TYPE_X509, resolver.getRequestPrincipalCredentials().getType());
		// CLIENT_CERT yields X.509 credentials and the X509-PKI method URI.
		assertEquals("urn:oasis:names:tc:SAML:1.0:am:X509-PKI", resolver.getAuthenticationTypeTokenURI());
	}
}
