/*
 * Turns a policy XML document into a SAML1Policy. The file and stream overloads both end in
 * build(OMElement), after readDocumentElement has parsed the stream and built the whole tree.
 * build(OMElement) reads the root's id and enforced attribute and its keystores, then handles each
 * sub-policy element in a fixed order. For each one, getChild sets the sub-policy's enforced flag
 * before its entries are added. The public statics getEnforced, getLeeway and readDocumentElement
 * are also used by SAPolicyBuilder, so changing them changes the SA token format as well.
 */
package org.eclipse.alf.security.sso.common.token.saml.policy.builder;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.http.configuration.matcher.builder.SimpleStringMatcherBuilder;
import org.eclipse.alf.security.sso.common.keystore.builder.KeystoreProviderRegistryBuilder;
import org.eclipse.alf.security.sso.common.token.SSOClaim;
import org.eclipse.alf.security.sso.common.token.impl.SSOClaimImpl;
import org.eclipse.alf.security.sso.common.token.saml.policy.AudienceRestrictionPolicy;
import org.eclipse.alf.security.sso.common.token.saml.policy.BasePolicy;
import org.eclipse.alf.security.sso.common.token.saml.policy.ClaimsPolicy;
import org.eclipse.alf.security.sso.common.token.saml.policy.ExpirationPolicy;
import org.eclipse.alf.security.sso.common.token.saml.policy.NameIdentifierPolicy;
import org.eclipse.alf.security.sso.common.token.saml.policy.SAML1Policy;
import org.eclipse.alf.security.sso.common.token.saml.policy.SubjectConfirmationPolicy;
import org.eclipse.alf.security.sso.common.token.saml.policy.TrustPolicy;
import org.eclipse.alf.security.sso.common.util.FileIOHelper;
import org.eclipse.alf.security.sso.common.util.SSOHelper;
import org.eclipse.alf.security.sso.common.util.StringHelper;
import org.eclipse.alf.security.sso.common.util.XMLHelper;

/**
 * Builds a SAML1Policy from a &lt;BrowserTokenPolicy&gt;, &lt;WSTokenPolicy&gt; or a policy file's
 * root element (the root name is not checked). Each sub-policy element is optional and takes an
 * enforced attribute; matcher elements take the SimpleStringMatcher form (text pattern, type,
 * ignoreCase). The README's configuration section shows the whole vocabulary. Holds no state, so
 * one instance may serve all callers.
 */
public class SAML1PolicyBuilder {

	private static final Logger log = Logger.getLogger(SAML1PolicyBuilder.class);

	// attributes
	public static final String ATTR_ID = "id";
	public static final String ATTR_ENFORCED = "enforced";
	public static final String ATTR_MUST_INCLUDE = "mustInclude";
	public static final String ATTR_KEYSTORE_ID = "keystoreId";
	public static final String ATTR_QUALIFIER = "qualifier";
	public static final String ATTR_NAME = "name";
	public static final String ATTR_NAMESPACE = "namespace";

	// element local names
	public static final String TRUST_POLICY_LN = "TrustPolicy";
	public static final String TRUSTED_ISSUER_LN = "TrustedIssuer";
	public static final String TRUSTED_ISSUER_CERTIFICATE_LN = "TrustedIssuerCertificate";
	public static final String TRUSTED_SUBJECT_LN = "TrustedSubject";
	public static final String TRUSTED_SUBJECT_CERTIFICATE_LN = "TrustedSubjectCertificate";
	public static final String EXPIRATION_POLICY_LN = "ExpirationPolicy";
	public static final String EXPIRATION_LEEWAY_LN = "ExpirationLeeway";
	public static final String AUTHORITY_BINDING_POLICY_LN = "AuthorityBindingPolicy";
	public static final String NAME_IDENTIFIER_POLICY_LN = "NameIdentifierPolicy";
	public static final String DISALLOWED_FORMAT_LN = "DisallowedFormat";
	public static final String SUBJECT_CONFIRMATION_POLICY_LN = "SubjectConfirmationPolicy";
	public static final String ALLOWED_METHOD_LN = "AllowedMethod";
	public static final String AUDIENCE_RESTRICTION_POLICY_LN = "AudienceRestrictionPolicy";
	public static final String ALLOWED_AUDIENCE_LN = "AllowedAudience";
	public static final String CLAIMS_POLICY_LN = "ClaimsPolicy";
	public static final String REQUIRED_CLAIM_LN = "RequiredClaim";
	public static final String VALUE_LN = "Value";

	public SAML1PolicyBuilder() {
	}

	/**
	 * @param filename a policy file, as FileIOHelper.loadResource finds it
	 * @throws SSOException if the file cannot be read or describes no valid policy
	 */
	public SAML1Policy build(String filename) throws SSOException {
		// A null stream means the resource was not found. It is reported here by file name, so
		// readDocumentElement never receives null from this path.
		InputStream is = FileIOHelper.loadResource(null, filename);
		if (is == null) {
			String errMsg = "Failed to load token policy from \"" + filename + "\"";
			log.error(errMsg);
			throw new SSOException(errMsg);
		}
		// The stream is closed whether build succeeds or throws. readDocumentElement has already
		// built the whole tree by then, so closing loses nothing. A close failure is only logged,
		// so it cannot replace the built policy or the parsing exception.
		try {
			return build(is);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				log.error("Token policy builder: error closing input stream: " + e.getMessage());
			}
		}
	}

	/**
	 * @param instream the policy document
	 * @throws SSOException if the stream is no XML or describes no valid policy
	 */
	public SAML1Policy build(InputStream instream) throws SSOException {
		return build(readDocumentElement(instream));
	}

	/**
	 * @param el the policy element; null gives null
	 * @throws SSOException if a setting, matcher or keystore is invalid
	 */
	@SuppressWarnings("unchecked")
	public SAML1Policy build(OMElement el) throws SSOException {
		if (el == null) {
			return null;
		}
		if (log.isDebugEnabled()) {
			log.debug("Building token policy from <" + el.getLocalName() + ">");
		}
		// The policy starts from its defaults. Each setting below is only overwritten when its
		// element or attribute is present, so an empty root element gives a default policy.
		SAML1Policy policy = new SAML1Policy();
		policy.setId(XMLHelper.getAttribute(el, ATTR_ID));
		// The current enforced value is passed in as the default, so a missing enforced attribute
		// leaves the policy as constructed.
		policy.setEnforced(getEnforced(el, policy.getEnforced()));

		// Keystore entries are written into the registry the new policy already owns, so no setter
		// call is needed.
		new KeystoreProviderRegistryBuilder().build(el, policy.getKeystoreProviderRegistry());

		// One matcher builder serves the trust and audience sections; it is only used per element.
		SimpleStringMatcherBuilder matcherBuilder = new SimpleStringMatcherBuilder();

		OMElement child = getChild(el, TRUST_POLICY_LN, policy.getTrustPolicy());
		if (child != null) {
			TrustPolicy trustPolicy = policy.getTrustPolicy();
			// All child elements are walked and dispatched by local name. Any name not listed here
			// is skipped without an error.
			for (Iterator<OMElement> it = child.getChildElements(); it.hasNext();) {
				OMElement current = it.next();
				String name = current.getLocalName();
				if (TRUSTED_ISSUER_LN.equals(name)) {
					trustPolicy.addTrustedIssuerURIMatcher(matcherBuilder.build(current));
				} else if (TRUSTED_ISSUER_CERTIFICATE_LN.equals(name)) {
					// The selector is an inner-class instance bound to this trust policy. It pairs
					// the alias matcher with the keystoreId attribute of the same element.
					trustPolicy.addTrustedIssuerCertificateAlias(trustPolicy.new TrustedCertsSelector(
							matcherBuilder.build(current), XMLHelper.getAttribute(current, ATTR_KEYSTORE_ID)));
				} else if (TRUSTED_SUBJECT_LN.equals(name)) {
					trustPolicy.addTrustedSubjectNameMatcher(matcherBuilder.build(current));
				} else if (TRUSTED_SUBJECT_CERTIFICATE_LN.equals(name)) {
					trustPolicy.addTrustedSubjectCertificateAlias(trustPolicy.new TrustedCertsSelector(
							matcherBuilder.build(current), XMLHelper.getAttribute(current, ATTR_KEYSTORE_ID)));
				}
			}
		}

		child = getChild(el, EXPIRATION_POLICY_LN, policy.getExpirationPolicy());
		if (child != null) {
			// The leeway changes only when an ExpirationLeeway child exists. Otherwise the policy
			// keeps its default, and a non-numeric value fails the whole build.
			Long leeway = getLeeway(child);
			if (leeway != null) {
				policy.getExpirationPolicy().setExpirationLeeway(leeway);
			}
		}

		// This sub-policy has no entries, so only its enforced attribute is read and the returned
		// element is not needed.
		getChild(el, AUTHORITY_BINDING_POLICY_LN, policy.getAuthorityBindingPolicy());

		child = getChild(el, NAME_IDENTIFIER_POLICY_LN, policy.getNameIdentifierPolicy());
		if (child != null) {
			NameIdentifierPolicy nameIdentifierPolicy = policy.getNameIdentifierPolicy();
			// A missing mustInclude attribute keeps the policy's current value, because that value
			// is passed as the default.
			nameIdentifierPolicy.setMustInclude(SSOHelper.toBoolean(XMLHelper.getAttribute(child, ATTR_MUST_INCLUDE),
					nameIdentifierPolicy.getMustInclude()));
			for (Iterator<OMElement> it = child.getChildrenWithName(new QName(DISALLOWED_FORMAT_LN)); it.hasNext();) {
				OMElement current = it.next();
				String qualifier = XMLHelper.getAttribute(current, ATTR_QUALIFIER);
				// Formats are grouped by qualifier. For example, two DisallowedFormat elements
				// with qualifier "A" and one with qualifier "B" give two sets: one set of two
				// formats and one set of one. The set is registered empty on first use and then
				// filled through the same reference, and repeated formats collapse in it.
				Set<String> formats = nameIdentifierPolicy.getDisallowedNameIdentifierFormats(qualifier);
				if (formats == null) {
					formats = new HashSet<String>();
					nameIdentifierPolicy.addDisallowedNameIdentifier(qualifier, formats);
				}
				formats.add(getText(current));
			}
		}

		child = getChild(el, SUBJECT_CONFIRMATION_POLICY_LN, policy.getSubjectConfirmationPolicy());
		if (child != null) {
			SubjectConfirmationPolicy subjectConfirmationPolicy = policy.getSubjectConfirmationPolicy();
			for (Iterator<OMElement> it = child.getChildrenWithName(new QName(ALLOWED_METHOD_LN)); it.hasNext();) {
				// Each AllowedMethod text is trimmed; an empty element adds an empty string.
				subjectConfirmationPolicy.addAllowedConformationMethods(getText(it.next()));
			}
		}

		child = getChild(el, AUDIENCE_RESTRICTION_POLICY_LN, policy.getAudienceRestrictionPolicy());
		if (child != null) {
			AudienceRestrictionPolicy audienceRestrictionPolicy = policy.getAudienceRestrictionPolicy();
			for (Iterator<OMElement> it = child.getChildrenWithName(new QName(ALLOWED_AUDIENCE_LN)); it.hasNext();) {
				// Each AllowedAudience element becomes one matcher, so the parsed pattern, type
				// and ignoreCase come from that element.
				audienceRestrictionPolicy.addAllowedAudienceMatcher(matcherBuilder.build(it.next()));
			}
		}

		child = getChild(el, CLAIMS_POLICY_LN, policy.getClaimsPolicy());
		if (child != null) {
			ClaimsPolicy claimsPolicy = policy.getClaimsPolicy();
			for (Iterator<OMElement> it = child.getChildrenWithName(new QName(REQUIRED_CLAIM_LN)); it.hasNext();) {
				OMElement current = it.next();
				String claimName = XMLHelper.getAttribute(current, ATTR_NAME);
				// A RequiredClaim without a usable name aborts the whole build; no partly filled
				// policy is returned.
				if (StringHelper.isBlank(claimName)) {
					throw new SSOException("<" + REQUIRED_CLAIM_LN + "> needs a " + ATTR_NAME + " attribute");
				}
				// The namespace attribute and the trimmed name together form the claim's QName,
				// which is what token claims are compared by.
				SSOClaim claim = new SSOClaimImpl(new QName(XMLHelper.getAttribute(current, ATTR_NAMESPACE), claimName.trim()));
				for (Iterator<OMElement> values = current.getChildrenWithName(new QName(VALUE_LN)); values.hasNext();) {
					// Each Value text is trimmed and added; a claim with no Value children keeps
					// an empty value list.
					claim.addValue(getText(values.next()));
				}
				claimsPolicy.addRequiredClaim(claim);
			}
		}

		return policy;
	}

	/**
	 * Finds the sub-policy element and applies its enforced attribute to the sub-policy.
	 */
	private static OMElement getChild(OMElement el, String localName, BasePolicy subPolicy) {
		// Only the first element with this name is used. Later duplicates of a sub-policy element
		// are ignored.
		OMElement child = el.getFirstChildWithName(new QName(localName));
		if (child != null) {
			// Passing the sub-policy's own flag as the default means a missing enforced attribute
			// keeps it unchanged.
			subPolicy.setEnforced(getEnforced(child, subPolicy.getEnforced()));
		}
		return child;
	}

	private static String getText(OMElement el) {
		String text = el.getText();
		// Null text becomes "", so callers never add null. For example, "  urn:x  " gives "urn:x".
		return (text != null) ? text.trim() : "";
	}

	/**
	 * @return the element's enforced attribute, or the default when it is absent or unreadable
	 */
	public static boolean getEnforced(OMElement el, boolean defaultValue) {
		return SSOHelper.toBoolean(XMLHelper.getAttribute(el, ATTR_ENFORCED), defaultValue);
	}

	/**
	 * @return the seconds in the &lt;ExpirationLeeway&gt; child, or null when there is none
	 * @throws SSOException if the text is no number
	 */
	public static Long getLeeway(OMElement expirationPolicyEl) throws SSOException {
		OMElement leewayEl = expirationPolicyEl.getFirstChildWithName(new QName(EXPIRATION_LEEWAY_LN));
		if (leewayEl == null) {
			return null;
		}
		try {
			// The text is trimmed first, so " 120 " parses as 120. An empty element gives "",
			// which fails to parse. Negative numbers are accepted as written.
			return Long.valueOf(getText(leewayEl));
		} catch (NumberFormatException e) {
			// The message shows the untrimmed text so the configured value can be found as
			// written.
			throw new SSOException("Invalid <" + EXPIRATION_LEEWAY_LN + ">: \"" + leewayEl.getText() + "\"", e);
		}
	}

	/**
	 * Parses a policy document. The whole tree is built before returning, so the caller may close
	 * the stream.
	 */
	public static OMElement readDocumentElement(InputStream instream) throws SSOException {
		if (instream == null) {
			String errMsg = "Invalid input stream: null";
			log.error(errMsg);
			throw new SSOException(errMsg);
		}
		try {
			// The builder reads the stream on demand, so the stream must still be open until
			// build() below has run.
			OMElement el = new StAXOMBuilder(instream).getDocumentElement();
			if (el == null) {
				throw new SSOException("The OM builder returned empty document");
			}
			// build() forces the rest of the document to be read now. Without it, later access
			// after the caller closes the stream would fail partway through the tree.
			el.build();
			return el;
		} catch (XMLStreamException e) {
			String errMsg = "Error parsing token policy document";
			log.error(errMsg, e);
			throw new SSOException(errMsg, e);
		} catch (RuntimeException e) {
			// Axiom reports errors found while building the tree as runtime exceptions.
			String errMsg = "Error parsing token policy document";
			log.error(errMsg, e);
			throw new SSOException(errMsg, e);
		}
	}
}
