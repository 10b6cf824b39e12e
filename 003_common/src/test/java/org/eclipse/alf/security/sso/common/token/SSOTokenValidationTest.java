/*
 * Builds SAML 1.1 assertions with OpenSAML, optionally signs them with the key from token/sts.jks,
 * turns them into SSOTokens and validates them against token/BrowserTokenPolicy.xml. Each test
 * changes one thing (validity window, signature, issuer, audience or claims) and expects the
 * matching result code. The policy is reloaded for each check, so edits made by one test do not
 * reach another.
 */
package org.eclipse.alf.security.sso.common.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import javax.xml.namespace.QName;

import org.apache.xml.security.signature.XMLSignature;
import org.eclipse.alf.security.sso.common.RPURI;
import org.eclipse.alf.security.sso.common.http.configuration.matcher.SimpleStringMatcher;
import org.eclipse.alf.security.sso.common.token.saml.policy.SAML1Policy;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLAttribute;
import org.opensaml.SAMLAttributeStatement;
import org.opensaml.SAMLAudienceRestrictionCondition;
import org.opensaml.SAMLAuthenticationStatement;
import org.opensaml.SAMLNameIdentifier;
import org.opensaml.SAMLSubject;

/**
 * A SAML 1.1 assertion signed with the test key in token/sts.jks, checked against the policy in
 * token/BrowserTokenPolicy.xml, which trusts that key and issuer and names the audience.
 */
public class SSOTokenValidationTest {

	/**
	 * The issuer, audience and claim namespace match what the policy file accepts, so an unchanged
	 * signed assertion passes.
	 */
	private static final String ISSUER = "https://sts.example.test/TokenService";
	private static final String AUDIENCE = "uri:org:eclipse:alf:sso:relyingparty:web:test:app1";
	private static final String CLAIMS_NS = "http://www.eclipse.org/alf/sso/1.0/claims";
	private static final long HOUR = 3600 * 1000L;

	private static PrivateKey key;
	private static X509Certificate cert;

	/**
	 * The signing key and its certificate are loaded once from the classpath under the alias sts.
	 */
	@BeforeClass
	public static void loadKey() throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		InputStream is = SSOTokenValidationTest.class.getClassLoader().getResourceAsStream("token/sts.jks");
		ks.load(is, "changeit".toCharArray());
		is.close();
		key = (PrivateKey) ks.getKey("sts", "changeit".toCharArray());
		cert = (X509Certificate) ks.getCertificate("sts");
	}

	/** The assertion XML an STS would send: subject alice, ticket type TGT, signed unless told. */
	static String assertion(long notBeforeOffset, long notOnOrAfterOffset, boolean sign) throws Exception {
		// Offsets are milliseconds from now: (-HOUR, HOUR) is valid now, (-2 * HOUR, -HOUR) ended
		// an hour ago, and (HOUR, 2 * HOUR) starts in an hour; the claim lifetime is 0, so the
		// claim never expires.
		return nativeAssertion(notBeforeOffset, notOnOrAfterOffset, sign, 0).toString();
	}

	/** The same as an OpenSAML object, issued an hour ago; its TicketType lives claimLifetime seconds (0: always). */
	static SAMLAssertion nativeAssertion(long notBeforeOffset, long notOnOrAfterOffset, boolean sign, long claimLifetime)
			throws Exception {
		// now is read once, so every time in the assertion shares the same reference point.
		long now = System.currentTimeMillis();
		SAMLNameIdentifier nameId = new SAMLNameIdentifier("alice", null, "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
		// The bearer confirmation method is the one the policy allows.
		SAMLSubject subject = new SAMLSubject(nameId, Collections.singleton("urn:oasis:names:tc:SAML:1.0:cm:bearer"), null, null);
		SAMLAuthenticationStatement authn = new SAMLAuthenticationStatement(subject, "urn:oasis:names:tc:SAML:1.0:am:password",
				new Date(now - HOUR), null, null, null);
		SAMLAttribute ticketType = new SAMLAttribute("TicketType", CLAIMS_NS, null, claimLifetime, Collections.singleton("TGT"));
		// The attribute statement gets its own copy of the subject, so the two statements do not
		// share one subject object.
		SAMLAttributeStatement attributes = new SAMLAttributeStatement((SAMLSubject) subject.clone(), Collections.singleton(ticketType));
		SAMLAssertion assertion = new SAMLAssertion(ISSUER, new Date(now + notBeforeOffset), new Date(now + notOnOrAfterOffset),
				Collections.singleton(new SAMLAudienceRestrictionCondition(Collections.singleton(AUDIENCE))), null,
				Arrays.asList(authn, attributes));
		// The issue instant is set before signing; changing the assertion after sign would no
		// longer match its signature.
		assertion.setIssueInstant(new Date(now - HOUR));
		if (sign) {
			// The assertion is signed with RSA and carries the certificate, which the policy's
			// trusted certificate selector is expected to match.
			assertion.sign(XMLSignature.ALGO_ID_SIGNATURE_RSA, key, Collections.singleton(cert));
		}
		return assertion;
	}

	/**
	 * Loaded afresh on each call, so a test can edit the returned policy freely.
	 */
	private static SAML1Policy policy() throws Exception {
		return (SAML1Policy) SSOTokenFactory.createSSOTokenValidationPolicy("token/BrowserTokenPolicy.xml");
	}

	/**
	 * Parses the XML into a token, validates it against the policy and returns the result code.
	 */
	private static int code(String assertionXml, SAML1Policy policy) throws Exception {
		return SSOTokenFactory.createSSOToken(assertionXml).validateToken(policy).getCode();
	}

	@Test
	public void signedTokenIsAcceptedAndSurvivesItsStringForm() throws Exception {
		SSOToken token = SSOTokenFactory.createSSOToken(assertion(-HOUR, HOUR, true));
		assertTrue(token.validateToken(policy()).isSuccess());

		// Parsing the token's string form must keep the ticket type, subject, audience and claims,
		// and the copy must still validate.
		SSOToken copy = SSOTokenFactory.createSSOToken(token.toString());
		assertEquals(SSOTicketTypes.TGT, copy.getTicketType());
		assertEquals("alice", copy.getSubjectName());
		assertEquals(Collections.singletonList(AUDIENCE), copy.getTargetRelyingParties());
		assertEquals("TGT", copy.getSSOClaim(new QName(CLAIMS_NS, "TicketType")).getValue());
		assertTrue(copy.compareTo(token));
		assertFalse(copy.isExpired());
		assertTrue(copy.validateToken(policy()).isSuccess());
	}

	@Test
	public void tokenOutsideItsValidityWindowIsRejected() throws Exception {
		// A window that ended an hour ago and one that starts in an hour both give
		// VALIDATION_ERR_EXPIRED.
		assertEquals(SSOTokenValidationResult.VALIDATION_ERR_EXPIRED, code(assertion(-2 * HOUR, -HOUR, true), policy()));
		assertEquals(SSOTokenValidationResult.VALIDATION_ERR_EXPIRED, code(assertion(HOUR, 2 * HOUR, true), policy()));
		assertTrue(SSOTokenFactory.createSSOToken(assertion(-2 * HOUR, -HOUR, true)).isExpired());
	}

	@Test
	public void unsignedOrAlteredTokenIsRejected() throws Exception {
		// The policy requires a signature, so an unsigned assertion is rejected as unsigned.
		assertEquals(SSOTokenValidationResult.VALIDATION_ERR_UNSIGNED, code(assertion(-HOUR, HOUR, false), policy()));

		// Changing the subject text after signing breaks the signature, which is reported as a
		// security validation failure rather than as unsigned.
		String altered = assertion(-HOUR, HOUR, true).replace(">alice<", ">mallory<");
		assertEquals(SSOTokenValidationResult.VALIDATION_ERR_TOKEN_SECURITY_VALIDATION_FAILED, code(altered, policy()));
	}

	@Test
	public void untrustedIssuerIsRejected() throws Exception {
		SAML1Policy policy = policy();
		// Replacing the issuer matchers with one for another host leaves the STS issuer without a
		// match.
		policy.getTrustPolicy().getTrustedIssuerURIMatchers().clear();
		policy.getTrustPolicy().addTrustedIssuerURIMatcher(new SimpleStringMatcher("https://other.example.test/*"));
		assertEquals(SSOTokenValidationResult.VALIDATION_ERR_ISSUER_NOT_ALLOWED, code(assertion(-HOUR, HOUR, true), policy));
	}

	@Test
	public void audienceOtherThanTheServiceIsRejected() throws Exception {
		SAML1Policy policy = policy();
		// With no allowed audience matchers, the assertion's audience is refused until the
		// service's own RPURI, equal to that audience, is set on the policy.
		policy.getAudienceRestrictionPolicy().getAllowedAudienceMatchers().clear();
		assertEquals(SSOTokenValidationResult.VALIDATION_ERR_AUDIENCE_NOT_ALLOWED, code(assertion(-HOUR, HOUR, true), policy));

		// the gatekeeper sets the service's own RPURI on the policy: that audience passes
		policy.setServiceContextRPURI(new RPURI(AUDIENCE));
		assertEquals(SSOTokenValidationResult.VALIDATION_OK, code(assertion(-HOUR, HOUR, true), policy));
	}

	@Test
	public void wrongTicketTypeOrMissingClaimIsRejected() throws Exception {
		SAML1Policy policy = policy();
		// The claim object returned by the policy is edited in place, so the policy now requires
		// ST while the token carries TGT.
		SSOClaim ticketType = policy.getClaimsPolicy().getRequiredClaims().get(0);
		ticketType.setValue("ST");
		assertEquals(SSOTokenValidationResult.VALIDATION_ERR_CLAIM_VALUE_NOT_MATCHING, code(assertion(-HOUR, HOUR, true), policy));

		policy = policy();
		// A required claim with a null value only has to be present, and the token has no Role
		// claim.
		policy.getClaimsPolicy().addRequiredClaim(SSOTokenFactory.createSSOClaim("Role", CLAIMS_NS, (String) null));
		assertEquals(SSOTokenValidationResult.VALIDATION_ERR_CLAIM_NOT_DEFINED, code(assertion(-HOUR, HOUR, true), policy));

		// a claim whose lifetime (kept on a native assertion only, here an unsigned one) ran out
		policy = policy();
		// The test expects that, with authority binding off and no trusted certificate aliases, an
		// unsigned token gets past the signature checks, so the claim check decides the result.
		policy.getAuthorityBindingPolicy().setEnforced(false);
		policy.getTrustPolicy().getTrustedIssuerCertificateAliases().clear();
		// The cast to Object selects the overload that takes the native assertion; its 60-second
		// claim lifetime, counted from an issue an hour ago, has run out.
		SSOToken token = SSOTokenFactory.createSSOToken((Object) nativeAssertion(-HOUR, HOUR, false, 60));
		assertEquals(SSOTokenValidationResult.VALIDATION_ERR_CLAIM_EXPIRED, token.validateToken(policy).getCode());
	}
}
