/*
 * Wraps one OpenSAML 1.x assertion and exposes its identity, validity window, subject,
 * authentication, audience, caching, attribute and signature data through the SAML1Handler
 * interface. The assertion is the only instance state. A constructor builds it from a DOM element,
 * an Axiom OM element or an existing SAMLAssertion, and setNativeObject or fromDOM can later
 * replace or refill it. Most getters walk the assertion's statements or conditions in document
 * order and return data from the first statement of the matching kind, or null or an empty list
 * when none matches. Conversion methods turn the assertion back into DOM, OM or a
 * SignedSecurityToken, and library failures are logged and rethrown as SSOException.
 */
package org.eclipse.alf.security.sso.common.token.saml.impl;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Logger;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.KeyValue;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.keys.content.x509.XMLX509Certificate;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.token.saml.SAML1Attribute;
import org.eclipse.alf.security.sso.common.token.saml.SAML1Handler;
import org.eclipse.alf.security.sso.common.util.XMLHelper;
import org.eclipse.alf.security.sso.common.ws.model.WSAbstractFactory;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.SignedSecurityToken;
import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLAttribute;
import org.opensaml.SAMLAttributeStatement;
import org.opensaml.SAMLAudienceRestrictionCondition;
import org.opensaml.SAMLAuthenticationStatement;
import org.opensaml.SAMLCondition;
import org.opensaml.SAMLConfig;
import org.opensaml.SAMLDoNotCacheCondition;
import org.opensaml.SAMLException;
import org.opensaml.SAMLNameIdentifier;
import org.opensaml.SAMLStatement;
import org.opensaml.SAMLSubject;
import org.opensaml.SAMLSubjectStatement;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Getters read the wrapped assertion afresh on each call and cache nothing, so their results
 * follow any later setNativeObject or fromDOM.
 */
public class SAML1HandlerImpl implements SAML1Handler {

	private static final Logger log = Logger.getLogger(SAML1HandlerImpl.class);

	/**
	 * Token-type URI accepted by isCompatibleTokenType: the SAML 1.0 assertion namespace plus a
	 * fragment naming the Assertion element.
	 */
	private static final String SAML1_ASSERTION_TOKEN_TYPE = "urn:oasis:names:tc:SAML:1.0:assertion#Assertion";

	/**
	 * <p>Holds the SAML assertion instance.</p>
	 */
	private SAMLAssertion assertion = null;

	// initialization of SAML classes
	static {
		// Runs once when the class is loaded, so the OpenSAML configuration exists before any
		// constructor parses or wraps an assertion.
		SAMLConfig.instance();
	}

	/**
	 * Parses the given DOM element into a new assertion. A SAMLException is logged with the
	 * element's text form and rethrown as SSOException with the original as cause, so no handler
	 * is ever created without an assertion.
	 */
	public SAML1HandlerImpl(Element element) throws SSOException {
		String newLine = System.getProperty("line.separator");
		try {
			assertion = new SAMLAssertion(element);
		} catch (SAMLException e) {
			log.error("Error creating SAMLAssertion object from " + newLine
					+ element.toString());
			throw new SSOException(
					"Error creating SAMLAssertion object", e);
		}
	}
	
	  /**
     * <p>Create a SAML assertion from an OM element.</p>
     */
    public SAML1HandlerImpl(OMElement element) throws SSOException {
        
        // Converts the Axiom element to DOM first and then parses it. Because Throwable is caught,
        // failures from the conversion step and unchecked errors both surface as the same
        // SSOException.
        String newLine = System.getProperty("line.separator");
        try {
            org.w3c.dom.Element domelement = XMLHelper.toDOM(element);
            assertion = new SAMLAssertion(domelement);
        } catch (Throwable e) {
            log.error("Error creating SAMLAssertion object from" + newLine
                    + element.toString());
            throw new SSOException(
                    "Error creating SAMLAssertion object", e);
        }
    }

	/**
	 * Accepts only an object that is already a SAMLAssertion and keeps that same reference, so
	 * later changes the caller makes through it are seen here. Any other type is logged by class
	 * name and rejected.
	 */
	public SAML1HandlerImpl(Object assertion) throws SSOException {
		if (assertion instanceof SAMLAssertion) {
			this.assertion = (SAMLAssertion) assertion;
		} else {
			log
					.error("Error creating token hander object from native object: "
							+ assertion.getClass().getName());
			throw new SSOException("Error creating token handler");
		}
	}

	@Override
	public Object getNativeObject() {
		return assertion;
	}

	@Override
	public void setNativeObject(Object object) {
		// Casts without checking, so anything other than a SAMLAssertion throws ClassCastException
		// and the previous assertion stays in place.
		assertion = (SAMLAssertion) object;
	}

    @Override
    public Node toDOM() throws SSOException {
		try {
			return assertion.toDOM();
		} catch (SAMLException e) {
			log.error("Error in toDOM()");
			throw new SSOException("Error converting toDOM()", e);
		}
	}

	@Override
	public void fromDOM(Element element) throws SSOException {
		try {
			// Reloads the existing assertion object from the element rather than creating a new
			// one, so a native object returned earlier by getNativeObject shows the new content.
			assertion.fromDOM(element);
		} catch (SAMLException e) {
			log.error("Error in fromDOM()");
			throw new SSOException("Error in fromDOM()", e);
		}
	}

	@Override
	public int getMajorVersion() {
		// The major version is fixed at 1 because only SAML 1.x assertions are wrapped; the minor
		// version is read from the assertion.
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return assertion.getMinorVersion();
	}

	@Override
	public String getVersion() {
		// Builds the version from the live minor version, e.g. minor 1 gives "1.1". Unlike
		// getTokenVersion it does not limit the result, so minor 2 would give "1.2".
		return "1." + assertion.getMinorVersion();
	}

	@Override
	public String getTokenType() {
		return "saml:SAML";
	}

	@Override
	public String getTokenVersion() {

		// Maps minor version 0 to "1.0" and 1 to "1.1". Any other value falls through to "1.0", so
		// for minor 2 this returns "1.0" while getVersion returns "1.2".
		if (this.assertion.getMinorVersion() == 0) {
			return "1.0";
		} else if (this.assertion.getMinorVersion() == 1) {
			return "1.1";
		}

		return "1.0";
	}

	@Override
	public QName getTokenQName() {
		// Creates a new QName on each call. Its namespace is the one isSAMLElementShallow checks
		// for, with "saml" as the prefix.
		return new QName("urn:oasis:names:tc:SAML:1.0:assertion", "Assertion", "saml");
	}

	@Override
	public Date getNotBefore() {
		return assertion.getNotBefore();
	}

	@Override
	public Date getNotOnOrAfter() {
		return assertion.getNotOnOrAfter();
	}

	@Override
	public String getId() {
		return assertion.getId();
	}

	@Override
	public Date getIssueInstant() {
		return assertion.getIssueInstant();
	}

	@Override
	public String getIssuer() {
		return assertion.getIssuer();
	}

	@Override
	public String getAuthMethod() {

		// Stops at the first authentication statement in document order and ignores later ones;
		// null means the assertion has none. getAuthInstant, getSubjectIPAddress and
		// getSubjectDNSAddress use the same first-match rule, so all four describe the same
		// statement.
		Iterator<SAMLStatement> samlStatementsIt = assertion.getStatements();

		if (samlStatementsIt != null) {
			while (samlStatementsIt.hasNext()) {
				SAMLStatement samlStatement = samlStatementsIt.next();
				if (samlStatement instanceof SAMLAuthenticationStatement) {
					SAMLAuthenticationStatement samlAuthenticationStatement = (SAMLAuthenticationStatement) samlStatement;
					return samlAuthenticationStatement.getAuthMethod();
				}
			}
		}

		return null;
	}

	@Override
	public List<String> getAudienceRestrictions() {
		// Gathers the audiences of every audience-restriction condition into one flat list,
		// keeping order and duplicates. For example, conditions with audiences [a, b] and [b] give
		// [a, b, b]. With no such condition the list is empty, never null.
		List<String> retVal = new ArrayList<String>();

		Iterator<SAMLCondition> samlConditionsIt = assertion.getConditions();

		if (samlConditionsIt != null) {
			while (samlConditionsIt.hasNext()) {
				SAMLCondition samlCondition = samlConditionsIt.next();
				if (samlCondition instanceof SAMLAudienceRestrictionCondition) {
					SAMLAudienceRestrictionCondition samlAudienceRestrictionCondition = (SAMLAudienceRestrictionCondition) samlCondition;

					Iterator<String> audiencesIt = samlAudienceRestrictionCondition
							.getAudiences();
					if (audiencesIt != null) {
						while (audiencesIt.hasNext()) {
							String audience = audiencesIt.next();
							retVal.add(audience);
						}
					}
				}
			}
		}

		return retVal;
	}

	@Override
	public Date getAuthInstant() {
		Iterator<SAMLStatement> samlStatementsIt = assertion.getStatements();

		if (samlStatementsIt != null) {
			while (samlStatementsIt.hasNext()) {
				SAMLStatement samlStatement = samlStatementsIt.next();
				if (samlStatement instanceof SAMLAuthenticationStatement) {
					SAMLAuthenticationStatement samlAuthenticationStatement = (SAMLAuthenticationStatement) samlStatement;
					return samlAuthenticationStatement.getAuthInstant();
				}
			}
		}

		return null;
	}

    @Override
    public String getNameIdentifier() {
		// Searches subject statements in order and returns the name of the first name identifier
		// found. If a statement has no subject or no name identifier, the search moves on to later
		// statements. The qualifier and format getters use the same search, so all three come from
		// the same name identifier.
		Iterator<SAMLStatement> samlStatementsIt = assertion.getStatements();

		if (samlStatementsIt != null) {
			while (samlStatementsIt.hasNext()) {
				SAMLStatement samlStatement = samlStatementsIt.next();
				if (samlStatement instanceof SAMLSubjectStatement) {
					SAMLSubjectStatement samlSubjectStatement = (SAMLSubjectStatement) samlStatement;
					SAMLSubject samlSubject = samlSubjectStatement.getSubject();
					if (samlSubject != null) {
						SAMLNameIdentifier samlNameIdentifier = samlSubject
								.getNameIdentifier();
						if (samlNameIdentifier != null) {
							return samlNameIdentifier.getName();
						}
					}
				}
			}
		}

		return null;
	}

    @Override
    public String getNameIdentifierQualifier() {
		Iterator<SAMLStatement> samlStatementsIt = assertion.getStatements();

		if (samlStatementsIt != null) {
			while (samlStatementsIt.hasNext()) {
				SAMLStatement samlStatement = samlStatementsIt.next();
				if (samlStatement instanceof SAMLSubjectStatement) {
					SAMLSubjectStatement samlSubjectStatement = (SAMLSubjectStatement) samlStatement;
					SAMLSubject samlSubject = samlSubjectStatement.getSubject();
					if (samlSubject != null) {
						SAMLNameIdentifier samlNameIdentifier = samlSubject
								.getNameIdentifier();
						if (samlNameIdentifier != null) {
							return samlNameIdentifier
									.getNameQualifier();
						}
					}
				}
			}
		}

		return null;
	}
	
	@Override
	public String getNameIdentifierFormat() {
		Iterator<SAMLStatement> samlStatementsIt = assertion.getStatements();

		if (samlStatementsIt != null) {
			while (samlStatementsIt.hasNext()) {
				SAMLStatement samlStatement = samlStatementsIt.next();
				if (samlStatement instanceof SAMLSubjectStatement) {
					SAMLSubjectStatement samlSubjectStatement = (SAMLSubjectStatement) samlStatement;
					SAMLSubject samlSubject = samlSubjectStatement.getSubject();
					if (samlSubject != null) {
						SAMLNameIdentifier samlNameIdentifier = samlSubject
								.getNameIdentifier();
						if (samlNameIdentifier != null) {
							return samlNameIdentifier
									.getFormat();
						}
					}
				}
			}
		}

		return null;
	}
	
	@Override
	public String getSubjectIPAddress() {
		Iterator<SAMLStatement> samlStatementsIt = assertion.getStatements();

		if (samlStatementsIt != null) {
			while (samlStatementsIt.hasNext()) {
				SAMLStatement samlStatement = samlStatementsIt.next();
				if (samlStatement instanceof SAMLAuthenticationStatement) {
					SAMLAuthenticationStatement samlAuthenticationStatement = (SAMLAuthenticationStatement) samlStatement;
					return samlAuthenticationStatement.getSubjectIP();
				}
			}
		}

		return null;
	}

	@Override
	public String getSubjectDNSAddress() {
		Iterator<SAMLStatement> samlStatementsIt = assertion.getStatements();

		if (samlStatementsIt != null) {
			while (samlStatementsIt.hasNext()) {
				SAMLStatement samlStatement = samlStatementsIt.next();
				if (samlStatement instanceof SAMLAuthenticationStatement) {
					SAMLAuthenticationStatement samlAuthenticationStatement = (SAMLAuthenticationStatement) samlStatement;
					return samlAuthenticationStatement.getSubjectDNS();
				}
			}
		}

		return null;
	}

	@Override
	public List<String> getSubjectConfirmationMethods() {
		// Returns the confirmation methods of the first authentication or attribute statement
		// whose subject yields a method iterator, without merging methods from later statements;
		// if none does, the list stays empty. For example, an attribute statement with [m1]
		// followed by an authentication statement with [m2] gives [m1].
		List<String> retVal = new ArrayList<String>();
		Iterator samlStatementsIt = assertion.getStatements();

		if (samlStatementsIt != null) {
			while (samlStatementsIt.hasNext()) {
				SAMLStatement samlStatement = (SAMLStatement) samlStatementsIt
						.next();
				if (samlStatement instanceof SAMLAuthenticationStatement) {
					SAMLAuthenticationStatement samlAuthenticationStatement = (SAMLAuthenticationStatement) samlStatement;
					Iterator<String> subjectConfirmationMethodsIt = samlAuthenticationStatement
							.getSubject().getConfirmationMethods();
					if (subjectConfirmationMethodsIt != null) {
						while (subjectConfirmationMethodsIt.hasNext()) {
							String subjectConfirmationMethod = subjectConfirmationMethodsIt
									.next();
							retVal.add(subjectConfirmationMethod);
						}
						return retVal;
					}

				}

				if (samlStatement instanceof SAMLAttributeStatement) {
					SAMLAttributeStatement samlAttributeStatement = (SAMLAttributeStatement) samlStatement;
					Iterator<String> subjectConfirmationMethodsIt = samlAttributeStatement
							.getSubject().getConfirmationMethods();
					if (subjectConfirmationMethodsIt != null) {
						while (subjectConfirmationMethodsIt.hasNext()) {
							String subjectConfirmationMethod = subjectConfirmationMethodsIt
									.next();
							retVal.add(subjectConfirmationMethod);
						}
						return retVal;
					}
				}
			}
		}

		return retVal;
	}

	@Override
	public Element getSubjectKeyInfoElement() {
		// Returns the KeyInfo element of the first subject statement that has a subject, even when
		// that element is null; once a subject is found, later statements are not consulted.
		Iterator<SAMLStatement> samlStatementsIt = assertion.getStatements();

		if (samlStatementsIt != null) {
			while (samlStatementsIt.hasNext()) {
				SAMLStatement samlStatement = samlStatementsIt.next();
				if (samlStatement instanceof SAMLSubjectStatement) {
					SAMLSubjectStatement samlSubjectStatement = (SAMLSubjectStatement) samlStatement;
					SAMLSubject samlSubject = samlSubjectStatement.getSubject();
					if (samlSubject != null) {
						return samlSubject.getKeyInfo();
					}
				}
			}
		}

		return null;
	}

	@Override
	public X509Certificate getSubjectX509Certificate() {
		// Relies on getSubjectKeyInfoElement, so it sees only the key info of the first subject
		// found; when there is no key info it returns null.
		Element keyInfoElement = getSubjectKeyInfoElement();
		if (keyInfoElement == null) {
			return null;
		}

		X509Certificate subjectX509Certificate = null;
		try {
			// No base URI is supplied for resolving references inside the KeyInfo.
			KeyInfo keyInfo = new KeyInfo(keyInfoElement, null);

			if (keyInfo.containsX509Data()) {
				// Reads only the first X509Data item and its first certificate, ignoring any
				// further certificates. A parse failure is logged and reported as null, the same
				// result as having no certificate.
				X509Data data = keyInfo.itemX509Data(0);
				XMLX509Certificate certElem = null;
				if (data != null && data.containsCertificate()) {
					certElem = data.itemCertificate(0);
				}
				if (certElem != null) {
					subjectX509Certificate = certElem.getX509Certificate();
				}
			}
		} catch (XMLSecurityException e) {
			log.error("Failed to get certificate (key holder)", e);
			return null;
		}

		return subjectX509Certificate;
	}

	@Override
	public PublicKey getSubjectPublicKey() {

		Element keyInfoElement = getSubjectKeyInfoElement();
		if (keyInfoElement == null) {
			return null;
		}

		PublicKey subjectPublicKey = null;

		try {
			KeyInfo keyInfo = new KeyInfo(keyInfoElement, null);

			// Reads only the first KeyValue child. A key carried only inside an X509 certificate
			// is not extracted here; getSubjectX509Certificate covers that case.
			if (keyInfo.containsKeyValue()) {
				KeyValue keyValue = keyInfo.itemKeyValue(0);
				if (keyValue != null) {
					subjectPublicKey = keyValue.getPublicKey();
				}
			}
		} catch (XMLSecurityException e) {
			log.error("Failed to cannot get public key (key holder)", e);
			return null;
		}

		return subjectPublicKey;
	}

	@Override
	public List<String> getAllowedAudiences() {
		// Same traversal and result as getAudienceRestrictions: a new flat list of all audiences
		// from all audience-restriction conditions, empty when there are none.
		List<String> retVal = new ArrayList<String>();

		Iterator<SAMLCondition> samlConditionsIt = assertion.getConditions();

		if (samlConditionsIt != null) {
			while (samlConditionsIt.hasNext()) {
				SAMLCondition samlCondition = samlConditionsIt.next();
				if (samlCondition instanceof SAMLAudienceRestrictionCondition) {
					SAMLAudienceRestrictionCondition samlAudienceRestrictionCondition = (SAMLAudienceRestrictionCondition) samlCondition;

					Iterator<String> audiencesIt = samlAudienceRestrictionCondition
							.getAudiences();
					if (audiencesIt != null) {
						while (audiencesIt.hasNext()) {
							String audience = audiencesIt.next();
							retVal.add(audience);
						}
					}
				}
			}
		}

		return retVal;
	}

	/**
	 * Get the caching policy.
	 * 
	 * @return true if do not cache is included. False in other cases.
	 */
	@Override
	public boolean getCacheable() {
		// Returns true as soon as any do-not-cache condition appears and false otherwise,
		// including when there are no conditions. For example, [audience, do-not-cache] gives true
		// and [audience] gives false.
		Iterator<SAMLCondition> samlConditionsIt = assertion.getConditions();

		if (samlConditionsIt != null) {
			while (samlConditionsIt.hasNext()) {
				SAMLCondition samlCondition = samlConditionsIt.next();
				if (samlCondition instanceof SAMLDoNotCacheCondition) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public SAML1Attribute getAttribute(String attrName, String attrNamespace) {
		Iterator<SAMLStatement> samlStatementsIt = assertion.getStatements();

		if (samlStatementsIt != null) {
			while (samlStatementsIt.hasNext()) {
				SAMLStatement samlStatement = samlStatementsIt.next();
				if (samlStatement instanceof SAMLAttributeStatement) {
					SAMLAttributeStatement samlAttribiteStatement = (SAMLAttributeStatement) samlStatement;
					Iterator<SAMLAttribute> samlAttributesIt = samlAttribiteStatement
							.getAttributes();
					if (samlAttributesIt != null) {
						while (samlAttributesIt.hasNext()) {
							SAMLAttribute samlAttribute = samlAttributesIt
									.next();
							// Calls equals on the arguments, so attrName and attrNamespace must
							// not be null. The first attribute matching both names, across all
							// attribute statements in order, wins; later duplicates are ignored.
							if (attrName.equals(samlAttribute.getName())
									&& attrNamespace.equals(samlAttribute
											.getNamespace())) {

								// Flattens each value with toString into a fresh list, so the
								// returned SAML1Attribute holds strings rather than the library's
								// value objects. An attribute without values gets an empty list.
								List<String> attrValuesList = new ArrayList<String>();
								if (samlAttribute.getValues() != null
										&& samlAttribute.getValues().hasNext()) {
									Iterator valuesIt = samlAttribute
											.getValues();
									while (valuesIt.hasNext()) {
										Object valueObj = valuesIt.next();
										attrValuesList
												.add(valueObj.toString());
									}
								}

								return new SAML1AttributeImpl(
										samlAttribute.getName(), samlAttribute
												.getNamespace(),
										samlAttribute.getLifetime(),
										samlAttribute.getType(), attrValuesList);
							}
						}
					}
				}
			}
		}

		return null;
	}

	@Override
	public List<String> getAttributeValues(String attrName, String attrNS) {
		// Delegates to getAttribute, so null means the attribute is absent, while an attribute
		// present with no values gives an empty list.
		SAML1Attribute attribute = getAttribute(attrName, attrNS);
		if (attribute == null)
			return null;

		return attribute.getValues();
	}

	@Override
	public QName getAttributeType(String attrName, String attrNamespace) {
		SAML1Attribute attribute = getAttribute(attrName, attrNamespace);
		if (attribute == null)
			return null;

		return attribute.getType();

	}

	@Override
	public long getAttributeLifetime(String attrName, String attrNamespace) {
		SAML1Attribute attribute = getAttribute(attrName, attrNamespace);
		// An absent attribute gives 0, which cannot be told apart from an attribute whose lifetime
		// is 0; hasAttribute distinguishes the two.
		if (attribute == null)
			return 0;

		return attribute.getLifetime();
	}

	@Override
	public boolean hasAttribute(String attrName, String attrNamespace) {
		// Builds a full SAML1Attribute only to test for it, using the same match rules as
		// getAttribute.
		SAML1Attribute attribute = getAttribute(attrName, attrNamespace);
		return (attribute != null);
	}

	@Override
	public List<SAML1Attribute> getAttributes() {
		// Converts every attribute of every attribute statement in document order and keeps
		// duplicates, unlike getAttribute, which stops at the first match. Values are stringified
		// the same way.
		ArrayList<SAML1Attribute> retVal = new ArrayList<SAML1Attribute>();

		Iterator<SAMLStatement> samlStatementsIt = assertion.getStatements();

		if (samlStatementsIt != null) {
			while (samlStatementsIt.hasNext()) {
				SAMLStatement samlStatement = samlStatementsIt.next();
				if (samlStatement instanceof SAMLAttributeStatement) {
					SAMLAttributeStatement samlAttribiteStatement = (SAMLAttributeStatement) samlStatement;
					Iterator<SAMLAttribute> samlAttributesIt = samlAttribiteStatement
							.getAttributes();
					while (samlAttributesIt.hasNext()) {
						SAMLAttribute samlAttribute = samlAttributesIt.next();
						List<String> attrValuesList = new ArrayList<String>();
						if (samlAttribute.getValues() != null
								&& samlAttribute.getValues().hasNext()) {
							Iterator valuesIt = samlAttribute.getValues();
							while (valuesIt.hasNext()) {
								Object valueObj = valuesIt.next();
								attrValuesList.add(valueObj.toString());
							}
						}

						SAML1AttributeImpl saml1Attr = new SAML1AttributeImpl(
								samlAttribute.getName(), samlAttribute
										.getNamespace(), samlAttribute
										.getLifetime(), samlAttribute.getType(),
								attrValuesList);
						retVal.add(saml1Attr);
					}
				}
			}
		}

		return retVal;
	}

    @Override
    public List<X509Certificate> getSignatureCertificates() {
		List<X509Certificate> retVal = new ArrayList<X509Certificate>();

		Iterator<Certificate> samlCertificatesIt = null;
		try {
			// Asks the library for the certificates carried in the assertion's signature. An
			// extraction error returns null rather than an empty list, so callers must handle
			// both.
			samlCertificatesIt = assertion.getX509Certificates();
		} catch (SAMLException e) {
			log.error("Error extracting SAML certificates", e);
			return null;
		}

		if (samlCertificatesIt != null) {
			while (samlCertificatesIt.hasNext()) {

				Certificate cert = samlCertificatesIt.next();
				// Certificates that are not X.509 are skipped without notice, so the list may be
				// shorter than what the signature holds.
				if (cert instanceof X509Certificate) {
					retVal.add((X509Certificate) cert);
				}
			}
		}

		return retVal;
	}

    @Override
    public PublicKey getSignaturePublicKey() {
		return SAML1Helper.getPublicKeyFromSignature(assertion);
	}

	/**
	 * Comparing this token with provided token.
	 * 
	 * @param other
	 * @return true if the tokens are equal in any term (false in other case).
	 */
    @Override
    public boolean compareTo(Object other) {
		// The argument must be a raw SAMLAssertion, not another handler, or the cast throws
		// ClassCastException. SAML1Helper decides equality from the two assertions.
		return SAML1Helper.compareSignatures(assertion,
				(SAMLAssertion) other);
	}

	public static boolean isCompatibleTokenType(String tokenTypeURI) {
		// Exact, case-sensitive match against the SAML 1.0 assertion token type. A null URI throws
		// NullPointerException because equals is called on the argument.
		return tokenTypeURI.equals(SAML1_ASSERTION_TOKEN_TYPE);
	}

    @Override
    public String toString() {
		return assertion.toString();
	}

    @Override
    public OMElement toOM() throws SSOException {
        org.w3c.dom.Element domElement = null;
        OMElement omElement = null;
        try {
            // Casts the serialized node to Element before converting it to OM. Each stage logs and
            // wraps its failure with its own message, which shows whether serialization or
            // conversion failed.
            domElement = (org.w3c.dom.Element) assertion.toDOM();    
        } catch (SAMLException e) {
        	String errorMessage = "Failed to create DOM representation of SAML assertion";
        	log.error(errorMessage, e);
        	throw new SSOException(errorMessage, e);
		}
        try {
			omElement = XMLHelper.toOM(domElement);
		} catch (SSOException e) {
			String errorMessage = "Failed to convert DOM to OM";
			log.error(errorMessage, e);
			throw new SSOException(errorMessage, e);
		}
        
        return omElement;
    }

    /**
	 * <p>Wraps the SAML assertion into <code>SignedSecurityToken</code>.</p>
	 * 
	 * @return the <code>SignedSecurityToken</code>
	 */
	@Override
	public SignedSecurityToken toSecurityToken() {
		// Passes the wrapped assertion object itself to the WSSE object factory, not a serialized
		// form.
		return WSAbstractFactory.getWSSEObjectFactory().createSAML1Token(
				this.assertion);
	}
    
    @Override
    public boolean isSAMLElementShallow(OMElement element) {
        // Checks only the element's local name and namespace URI, not its children or validity,
        // which is why it is shallow. A null element or one without a namespace gives false. SAML
        // 1.1 assertions use the same 1.0 namespace, so they match too.
        if (element == null)
            return false;
        // look for the assertion tag
        if (element.getLocalName().equals("Assertion") &&
                element.getNamespace() != null &&
                element.getNamespace().getNamespaceURI().equals("urn:oasis:names:tc:SAML:1.0:assertion"))
            return true;
        // not assertion - return
        return false;
    }
	
}
