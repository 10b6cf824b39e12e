/*
 * Interface over a SAML 1 assertion held as a native object: implementations convert it to and
 * from DOM and Axiom OM, wrap it as a signed security token, and expose its validity dates,
 * issuer, authentication details, subject identity and key material, audiences, attributes and
 * signature keys.
 */
package org.eclipse.alf.security.sso.common.token.saml;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.SignedSecurityToken;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public interface SAML1Handler
{
	/**
	 * Returns Object, so callers must know the implementation's underlying type before they can
	 * use it.
	 */
	Object getNativeObject();

	void setNativeObject(Object object);

	Node toDOM() throws SSOException;

	void fromDOM(Element element) throws SSOException;

	int getMajorVersion();

	int getMinorVersion();

	String getVersion();

	String getTokenType();

	String getTokenVersion();

	QName getTokenQName();

	Date getNotBefore();

	Date getNotOnOrAfter();

	String getId();

	Date getIssueInstant();

	String getIssuer();

	String getAuthMethod();

	Date getAuthInstant();

	List<String> getAudienceRestrictions();

	String getNameIdentifier();

	String getNameIdentifierQualifier();

	String getNameIdentifierFormat();

	String getSubjectIPAddress();

	String getSubjectDNSAddress();

	List<String> getSubjectConfirmationMethods();

	Element getSubjectKeyInfoElement();

	X509Certificate getSubjectX509Certificate();

	PublicKey getSubjectPublicKey();

	List<String> getAllowedAudiences();

	boolean getCacheable();

	/**
	 * Attribute lookups identify an attribute by the pair of name and namespace URI.
	 */
	SAML1Attribute getAttribute(String name, String namespaceURI);

	List<String> getAttributeValues(String name, String namespaceURI);

	QName getAttributeType(String name, String namespaceURI);

	long getAttributeLifetime(String name, String namespaceURI);

	boolean hasAttribute(String name, String namespaceURI);

	List<SAML1Attribute> getAttributes();

	List<X509Certificate> getSignatureCertificates();

	PublicKey getSignaturePublicKey();

	/**
	 * Despite the name, this returns a boolean and is declared here, not inherited from
	 * Comparable.
	 */
	boolean compareTo(Object other);

	@Override
	String toString();

	OMElement toOM() throws SSOException;

	SignedSecurityToken toSecurityToken();

	boolean isSAMLElementShallow(OMElement samlAssertionElement);
}
