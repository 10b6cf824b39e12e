/*
 * Describes one SAML attribute: a name and namespace URI, an optional type and lifetime, and a
 * list of string values with single-value shortcuts.
 */
package org.eclipse.alf.security.sso.common.token.saml;

import java.util.List;

import javax.xml.namespace.QName;

public interface SAML1Attribute
{
	String getName();

	void setName(String attrName);

	String getNamespaceURI();

	void setNamespaceURI(String attrNs);

	QName getType();

	void setType(QName qname);

	long getLifetime();

	void setLifetime(long lifetime);

	String getValue();

	void setValue(String value);

	List<String> getValues();

	boolean hasValue(String value);

	void setValues(List<String> values);
}
