package org.eclipse.alf.security.sso.common.token.sa.policy.builder;

import java.io.InputStream;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.keystore.builder.KeystoreProviderRegistryBuilder;
import org.eclipse.alf.security.sso.common.token.sa.policy.ExpirationPolicy;
import org.eclipse.alf.security.sso.common.token.sa.policy.SAPolicy;
import org.eclipse.alf.security.sso.common.token.saml.policy.builder.SAML1PolicyBuilder;

/**
 * Builds an SAPolicy from an element of this form (root name free; every part optional):
 * 
 * <pre>
 * &lt;SATokenPolicy enforced="true"&gt;
 *   &lt;KeyStore id="..." file="..." password="..."/&gt;
 *   &lt;ExpirationPolicy enforced="true"&gt;&lt;ExpirationLeeway&gt;60&lt;/ExpirationLeeway&gt;&lt;/ExpirationPolicy&gt;
 * &lt;/SATokenPolicy&gt;
 * </pre>
 */
public class SAPolicyBuilder {

	private static final Logger log = Logger.getLogger(SAPolicyBuilder.class);

	public SAPolicyBuilder() {
	}

	/**
	 * @param instream the policy document
	 * @return the policy its root element describes
	 * @throws SSOException if the stream is no XML or a setting is invalid
	 */
	public SAPolicy build(InputStream instream) throws SSOException {
		return build(SAML1PolicyBuilder.readDocumentElement(instream));
	}

	/**
	 * @param el the policy element; null gives null
	 * @return the policy the element describes
	 * @throws SSOException if a setting or keystore is invalid
	 */
	public SAPolicy build(OMElement el) throws SSOException {
		if (el == null) {
			return null;
		}
		if (log.isDebugEnabled()) {
			log.debug("Building SA token policy from <" + el.getLocalName() + ">");
		}
		SAPolicy policy = new SAPolicy();
		policy.setEnforced(SAML1PolicyBuilder.getEnforced(el, policy.getEnforced()));

		new KeystoreProviderRegistryBuilder().build(el, policy.getKeystoreProviderRegistry());

		OMElement expirationEl = el.getFirstChildWithName(new QName(SAML1PolicyBuilder.EXPIRATION_POLICY_LN));
		if (expirationEl != null) {
			ExpirationPolicy expirationPolicy = policy.getExpirationPolicy();
			expirationPolicy.setEnforced(SAML1PolicyBuilder.getEnforced(expirationEl, expirationPolicy.getEnforced()));
			Long leeway = SAML1PolicyBuilder.getLeeway(expirationEl);
			if (leeway != null) {
				expirationPolicy.setExpirationLeeway(leeway);
			}
		}
		return policy;
	}
}
