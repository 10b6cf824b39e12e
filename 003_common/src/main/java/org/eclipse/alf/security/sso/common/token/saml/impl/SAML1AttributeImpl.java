/*
 * Mutable, list-backed implementation of SAML1Attribute. Each constructor calls reset first, so
 * the name and namespace start as empty strings, the lifetime as zero and the values as a fresh
 * empty list. Arguments are applied after that. reset does not touch the type, which stays null
 * unless it is given.
 */
package org.eclipse.alf.security.sso.common.token.saml.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.token.saml.SAML1Attribute;

public class SAML1AttributeImpl implements SAML1Attribute
{
	private static final Logger log = Logger.getLogger(SAML1AttributeImpl.class);
	protected long lifetime;
	protected String name;
	protected String namespaceURI;
	protected QName type;
	protected List<String> values;

	public SAML1AttributeImpl()
	{
		reset();
		if (log.isDebugEnabled())
		{
		}
	}

	public SAML1AttributeImpl(String name, String namespaceURI, String value)
	{
		reset();
		this.name = name;
		this.namespaceURI = namespaceURI;
		this.values.add(value);
	}

	public SAML1AttributeImpl(String samlAttributeName, String samlAttributeNamespace, long samlAttributeLifetime, QName samlAttributeType, List<String> samlAttributeValues)
	{
		reset();

		this.name = samlAttributeName;
		this.namespaceURI = samlAttributeNamespace;
		this.lifetime = samlAttributeLifetime;
		this.type = samlAttributeType;
		// The values are copied one by one into this object's own list, so later changes to the
		// caller's list do not show here; a null list leaves this one empty.
		if (samlAttributeValues != null)
		{
			Iterator<String> attrValuesIt = samlAttributeValues.iterator();
			if (attrValuesIt != null)
			{
				while (attrValuesIt.hasNext())
				{
					String attrValue = attrValuesIt.next();
					this.values.add(attrValue);
				}
			}
		}
	}

	public void reset()
	{
		this.lifetime = 0;
		this.name = "";
		this.namespaceURI = "";
		values = new ArrayList<String>();
	}

	@Override
	public long getLifetime()
	{
		return this.lifetime;
	}

	@Override
	public void setLifetime(long lifetime)
	{
		this.lifetime = lifetime;
	}

	@Override
	public String getName()
	{
		return this.name;
	}

	@Override
	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public String getNamespaceURI()
	{
		return this.namespaceURI;
	}

	@Override
	public void setNamespaceURI(String ns)
	{
		this.namespaceURI = ns;
	}

	@Override
	public QName getType()
	{
		return this.type;
	}

	@Override
	public void setType(QName type)
	{
		this.type = type;
	}

	@Override
	public String getValue()
	{
		// Only the first value is returned; null comes back for an empty list or for a null first
		// element.
		if (!values.isEmpty() && values.get(0) != null)
		{
			return values.get(0);
		}
		else
		{
			return null;
		}
	}

	@Override
	public void setValue(String value)
	{
		// Replaces every existing value with this single one.
		values.clear();
		values.add(value);
	}

	@Override
	public List<String> getValues()
	{
		// Returns the internal list itself, so changes made through it alter this attribute.
		return this.values;
	}

	@Override
	public boolean hasValue(String value)
	{
		Iterator<String> it = values.iterator();
		if (it != null)
		{
			while (it.hasNext())
			{
				String next = it.next();
				// The argument must not be null, since equals is called on it; null elements in
				// the list never match.
				if (value.equals(next))
				{
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void setValues(List<String> values)
	{
		// Keeps the caller's list by reference rather than copying it, unlike the five-argument
		// constructor.
		this.values = values;
	}
}
