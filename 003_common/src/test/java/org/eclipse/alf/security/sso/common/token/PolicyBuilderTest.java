/*
 * Reads the policy file token/BrowserTokenPolicy.xml and inline XML into SAML1Policy and SAPolicy
 * objects, checking each sub-policy the builder fills, how a clone relates to its source, and that
 * a bad number fails the build.
 */
package org.eclipse.alf.security.sso.common.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.Collections;

import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.token.sa.policy.SAPolicy;
import org.eclipse.alf.security.sso.common.token.sa.policy.builder.SAPolicyBuilder;
import org.eclipse.alf.security.sso.common.token.saml.policy.SAML1Policy;
import org.eclipse.alf.security.sso.common.token.saml.policy.TrustPolicy;
import org.eclipse.alf.security.sso.common.token.saml.policy.builder.SAML1PolicyBuilder;
import org.eclipse.alf.security.sso.common.util.XMLHelper;
import org.junit.Test;

/**
 * The policy files' XML read into the policies it describes.
 */
public class PolicyBuilderTest {

	@Test
	public void tokenPolicyFileIsReadIntoEverySubPolicy() throws Exception {
		SAML1Policy policy = new SAML1PolicyBuilder().build("token/BrowserTokenPolicy.xml");

		assertEquals("browser-tgt", policy.getId());
		assertTrue(policy.getEnforced());
		// The sts-trust keystore provider named in the file must have a loaded keystore.
		assertNotNull(policy.getKeystoreProviderRegistry().getKeystoreProvider("sts-trust").getKeystore());

		TrustPolicy trust = policy.getTrustPolicy();
		// The file's issuer matcher accepts the STS address used by the assertions in the other
		// tests.
		assertTrue(trust.getTrustedIssuerURIMatchers().iterator().next().matches("https://sts.example.test/TokenService"));
		TrustPolicy.TrustedCertsSelector selector = trust.getTrustedIssuerCertificateAliases().get(0);
		assertEquals("sts-trust", selector.getKeystoreId());
		assertTrue(selector.getAliasMatcher().matches("sts"));
		assertEquals(1, trust.getTrustedSubjectNameMatchers().size());

		assertEquals(30, policy.getExpirationPolicy().getExpirationLeeway());
		assertTrue(policy.getAuthorityBindingPolicy().getEnforced());
		// With a null argument, the disallowed name identifier formats are the single
		// email-address format.
		assertEquals(Collections.singleton("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress"),
				policy.getNameIdentifierPolicy().getDisallowedNameIdentifierFormats(null));
		assertEquals(Collections.singleton("urn:oasis:names:tc:SAML:1.0:cm:bearer"),
				policy.getSubjectConfirmationPolicy().getAllowedConformationMethods());
		assertTrue(policy.getAudienceRestrictionPolicy().getAllowedAudienceMatchers().iterator().next()
				.matches("uri:org:eclipse:alf:sso:relyingparty:web:test:app1"));
		SSOClaim claim = policy.getClaimsPolicy().getRequiredClaims().get(0);
		assertEquals("TicketType", claim.getName());
		assertEquals("http://www.eclipse.org/alf/sso/1.0/claims", claim.getNamespace());
		assertEquals("TGT", claim.getValue());

		// a clone, as the gatekeeper's service config makes, keeps the settings but not the objects
		SAML1Policy copy = (SAML1Policy) policy.clone();
		assertEquals(30, copy.getExpirationPolicy().getExpirationLeeway());
		copy.getClaimsPolicy().getRequiredClaims().clear();
		assertEquals(1, policy.getClaimsPolicy().getRequiredClaims().size());
		assertTrue(copy.getTrustPolicy().getContextPolicy() == copy);
	}

	@Test
	public void inlineTokenPolicyTurnsEnforcementOff() throws Exception {
		// Both "false" and "no" read as false, while the trust policy, which is not mentioned,
		// stays enforced; the clone keeps enforcement off.
		SAML1Policy policy = new SAML1PolicyBuilder().build(XMLHelper.toOM(
				"<WSTokenPolicy enforced=\"false\"><AuthorityBindingPolicy enforced=\"no\"/></WSTokenPolicy>"));
		assertFalse(policy.getEnforced());
		assertFalse(policy.getAuthorityBindingPolicy().getEnforced());
		assertTrue(policy.getTrustPolicy().getEnforced());
		assertFalse(((SAML1Policy) policy.clone()).getEnforced());

		try {
			// A non-numeric ExpirationLeeway makes the build throw SSOException.
			new SAML1PolicyBuilder().build(XMLHelper.toOM(
					"<WSTokenPolicy><ExpirationPolicy><ExpirationLeeway>soon</ExpirationLeeway></ExpirationPolicy></WSTokenPolicy>"));
			fail("a leeway that is no number");
		} catch (SSOException expected) {
		}
	}

	@Test
	public void saTokenPolicyIsRead() throws Exception {
		String xml = "<SATokenPolicy enforced=\"true\"><ExpirationPolicy enforced=\"false\">"
				+ "<ExpirationLeeway>120</ExpirationLeeway></ExpirationPolicy></SATokenPolicy>";
		// The inner ExpirationPolicy's enforced="false" holds even though the outer policy is
		// enforced, and a keystore provider registry exists although the XML names no keystore.
		SAPolicy policy = new SAPolicyBuilder().build(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		assertTrue(policy.getEnforced());
		assertFalse(policy.getExpirationPolicy().getEnforced());
		assertEquals(120, policy.getExpirationPolicy().getExpirationLeeway());
		assertNotNull(policy.getKeystoreProviderRegistry());
	}
}
