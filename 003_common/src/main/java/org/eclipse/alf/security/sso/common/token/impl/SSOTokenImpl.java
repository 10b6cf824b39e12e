/*
 * Wraps a parsed SAML 1.x assertion and passes nearly every getter straight to its handler. Claims
 * are rebuilt from SAML attributes as new SSOClaimImpl objects on each call, so changing a
 * returned claim leaves the token as it was. The subject's certificate and public key are handed
 * out only when the subject confirmation methods include holder-of-key. When no policy is set, a
 * fresh default SAML1Policy is made on each request and the field stays null.
 */
package org.eclipse.alf.security.sso.common.token.impl;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.ExtendedResult;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.token.SSOClaim;
import org.eclipse.alf.security.sso.common.token.SSOToken;
import org.eclipse.alf.security.sso.common.token.SSOTokenPolicy;
import org.eclipse.alf.security.sso.common.token.SSOTokenTicketType;
import org.eclipse.alf.security.sso.common.token.SSOTokenTicketTypeFactory;
import org.eclipse.alf.security.sso.common.token.SSOTokenValidationResult;
import org.eclipse.alf.security.sso.common.token.saml.SAML1Attribute;
import org.eclipse.alf.security.sso.common.token.saml.SAML1Handler;
import org.eclipse.alf.security.sso.common.token.saml.policy.SAML1Policy;
import org.eclipse.alf.security.sso.common.token.saml.policy.validator.SAML1PolicyValidatorImpl;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.SignedSecurityToken;

/**
 * An SSO token backed by a SAML 1.x assertion. Reads go to the SAML1Handler; validation goes to
 * the SAML1PolicyValidatorImpl with the given policy, the token's own policy or a default
 * SAML1Policy, in that order. The string form is the assertion XML.
 */
public class SSOTokenImpl implements SSOToken {

	private static final Logger log = Logger.getLogger(SSOTokenImpl.class);

	/** Namespace of the claims the SSO services issue, the ticket type among them */
	public static final String CLAIMS_NAMESPACE = "http://www.eclipse.org/alf/sso/1.0/claims";

	/**
	 * Together with CLAIMS_NAMESPACE, names the SAML attribute that getTicketType reads.
	 */
	public static final String CLAIM_TICKET_TYPE = "TicketType";

	/**
	 * The subject confirmation method that checkHolderOfKey requires before key material is
	 * returned.
	 */
	private static final String HOLDER_OF_KEY = "urn:oasis:names:tc:SAML:1.0:cm:holder-of-key";

	private SAML1Handler samlHandler;
	private SAML1PolicyValidatorImpl samlValidator;
	/**
	 * May be null; getValidationPolicy then substitutes a default. The constructor takes a
	 * SAML1Policy, but the setter accepts any SSOTokenPolicy.
	 */
	private SSOTokenPolicy validationPolicy;

	public SSOTokenImpl(SAML1Handler samlHandler, SAML1PolicyValidatorImpl samlValidator, SAML1Policy validationPolicy) {
		this.samlHandler = samlHandler;
		this.samlValidator = samlValidator;
		this.validationPolicy = validationPolicy;
	}

	@Override
	public SSOTokenTicketType getTicketType() {
		// Only the first value of the ticket type attribute is used; a missing attribute or an
		// empty value list gives null rather than an exception.
		List<String> values = samlHandler.getAttributeValues(CLAIM_TICKET_TYPE, CLAIMS_NAMESPACE);
		if (values == null || values.isEmpty()) {
			return null;
		}
		return SSOTokenTicketTypeFactory.createTicketType(values.get(0));
	}

	@Override
	public String getNativeTokenType() {
		return samlHandler.getTokenType();
	}

	@Override
	public String getNativeTokenVersion() {
		return samlHandler.getTokenVersion();
	}

	@Override
	public QName getNativeTokenQName() {
		return samlHandler.getTokenQName();
	}

	@Override
	public String getId() {
		return samlHandler.getId();
	}

	@Override
	public String getIssuer() {
		return samlHandler.getIssuer();
	}

	@Override
	public String getSubjectName() {
		return samlHandler.getNameIdentifier();
	}

	@Override
	public X509Certificate getSubjectX509Certificate() throws SSOException {
		// The confirmation method is checked first, so a token without holder-of-key fails even
		// when it carries a certificate.
		checkHolderOfKey();
		X509Certificate cert = samlHandler.getSubjectX509Certificate();
		// A missing certificate becomes an exception, so callers never receive null.
		if (cert == null) {
			throw new SSOException("The token subject has no X.509 certificate");
		}
		return cert;
	}

	@Override
	public PublicKey getSubjectPublicKey() throws SSOException {
		checkHolderOfKey();
		PublicKey key = samlHandler.getSubjectPublicKey();
		if (key == null) {
			throw new SSOException("The token subject has no public key");
		}
		return key;
	}

	private void checkHolderOfKey() throws SSOException {
		// A null method list is treated the same as a list that lacks holder-of-key.
		List<String> methods = samlHandler.getSubjectConfirmationMethods();
		if (methods == null || !methods.contains(HOLDER_OF_KEY)) {
			throw new SSOException("The token subject is not confirmed by " + HOLDER_OF_KEY);
		}
	}

	@Override
	public Date getIssueInstant() {
		return samlHandler.getIssueInstant();
	}

	@Override
	public Date getNotBefore() {
		return samlHandler.getNotBefore();
	}

	@Override
	public Date getNotOnOrAfter() {
		return samlHandler.getNotOnOrAfter();
	}

	@Override
	public List<String> getTargetRelyingParties() {
		return samlHandler.getAudienceRestrictions();
	}

	@Override
	public Object getNativeObject() {
		return samlHandler.getNativeObject();
	}

	@Override
	public ExtendedResult validateToken() {
		return validateToken(null);
	}

	@Override
	public ExtendedResult validateToken(SSOTokenPolicy policy) {
		// A missing handler is reported as a result code rather than an exception.
		if (samlHandler == null) {
			SSOTokenValidationResult result = new SSOTokenValidationResult();
			result.setCode(SSOTokenValidationResult.VALIDATION_ERR_NULL_HANDLER);
			return result;
		}
		// An explicit policy wins; otherwise the token's own policy is used, or a new default one.
		return samlValidator.validate(samlHandler, policy != null ? policy : getValidationPolicy());
	}

	@Override
	public void setValidationPolicy(SSOTokenPolicy policy) {
		this.validationPolicy = policy;
	}

	@Override
	public SSOTokenPolicy getValidationPolicy() {
		if (validationPolicy == null) {
			// A new policy is built on every call and not stored, so a later setValidationPolicy
			// still takes effect.
			return new SAML1Policy();
		}
		return validationPolicy;
	}

	@Override
	public boolean isExpired() {
		SSOTokenPolicy policy = getValidationPolicy();
		// Any policy that is not a SAML1Policy reaches the validator as null.
		return samlValidator.isExpired(samlHandler, (policy instanceof SAML1Policy) ? (SAML1Policy) policy : null);
	}

	@Override
	public boolean compareTo(SSOToken token) {
		// Tokens are compared by their underlying assertions: the handler is compared with the
		// other token's native object, not with the wrapper.
		if (token == null) {
			return false;
		}
		return samlHandler.compareTo(token.getNativeObject());
	}

	@Override
	public String toString() {
		return samlHandler.toString();
	}

	@Override
	public OMElement toOM() throws SSOException {
		return samlHandler.toOM();
	}

	@Override
	public SignedSecurityToken toSecurityToken() {
		return samlHandler.toSecurityToken();
	}

	@Override
	public boolean isSSOTokenElement(OMElement element) {
		// The handler decides with a shallow check of the element.
		return samlHandler.isSAMLElementShallow(element);
	}

	@Override
	public Iterator<SSOClaim> getSSOClaims() {
		List<SSOClaim> claims = new ArrayList<SSOClaim>();
		// A new list is built on each call, so the returned iterator covers a snapshot and does
		// not reach back into the token.
		for (SAML1Attribute attribute : samlHandler.getAttributes()) {
			claims.add(toClaim(attribute));
		}
		return claims.iterator();
	}

	@Override
	public SSOClaim getSSOClaim(QName claimName) {
		if (claimName == null) {
			return null;
		}
		// The lookup uses the QName's local part and namespace URI; a QName with no namespace
		// passes an empty namespace, not null.
		SAML1Attribute attribute = samlHandler.getAttribute(claimName.getLocalPart(), claimName.getNamespaceURI());
		if (attribute == null) {
			if (log.isDebugEnabled()) {
				log.debug("Claim not found on the token: " + claimName);
			}
			return null;
		}
		return toClaim(attribute);
	}

	private static SSOClaim toClaim(SAML1Attribute attribute) {
		List<String> values = attribute.getValues();
		// QName takes the namespace first and the name second; a null value list gives a claim
		// with no values.
		SSOClaimImpl claim = new SSOClaimImpl(new QName(attribute.getNamespaceURI(), attribute.getName()),
				values != null ? values.iterator() : null);
		claim.setLifetime(attribute.getLifetime());
		return claim;
	}
}
