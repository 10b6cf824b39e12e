/*
 * Keeps a claim's name, namespace, values and lifetime in mutable fields. The values live in a
 * LinkedHashSet, so a duplicate is stored once and insertion order is kept. equalName compares
 * identity only, and clone copies the value set so the copy can be changed on its own.
 */
package org.eclipse.alf.security.sso.common.token.impl;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.namespace.QName;

import org.eclipse.alf.security.sso.common.token.SSOClaim;
import org.eclipse.alf.security.sso.common.util.StringHelper;

/**
 * A claim named by namespace URI and local name, holding string values in the order they were
 * added.
 */
public class SSOClaimImpl implements SSOClaim {

	private String name;
	private String namespace;
	private Set<String> values = new LinkedHashSet<String>();
	private long lifetime;

	public SSOClaimImpl() {
	}

	public SSOClaimImpl(QName claimName) {
		// A null QName leaves both name and namespace null.
		if (claimName != null) {
			this.name = claimName.getLocalPart();
			this.namespace = claimName.getNamespaceURI();
		}
	}

	public SSOClaimImpl(QName claimName, Iterator<String> claimValues) {
		this(claimName);
		// A null iterator yields a claim with no values; repeated values are stored once.
		while (claimValues != null && claimValues.hasNext()) {
			values.add(claimValues.next());
		}
	}

	public SSOClaimImpl(QName claimName, String claimValue) {
		this(claimName);
		setValue(claimValue);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getNamespace() {
		return namespace;
	}

	@Override
	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	@Override
	public String getValue() {
		// Only a claim with exactly one value returns it here; with none or several, for example
		// {"a","b"}, the result is null and callers must use getValues.
		if (values.size() != 1) {
			return null;
		}
		return values.iterator().next();
	}

	@Override
	public void setValue(String value) {
		// Replaces the whole set with a new one, so a set returned earlier by getValues no longer
		// belongs to the claim; null leaves the claim empty.
		values = new LinkedHashSet<String>();
		if (value != null) {
			values.add(value);
		}
	}

	@Override
	public Set<String> getValues() {
		// Returns the claim's own set, so changes made through it change the claim.
		return values;
	}

	@Override
	public void setValues(Set<String> values) {
		// The given set is stored as it is, not copied; null becomes an empty set so later calls
		// can still add to it.
		this.values = (values != null) ? values : new LinkedHashSet<String>();
	}

	@Override
	public void addValue(String value) {
		values.add(value);
	}

	@Override
	public long getLifetime() {
		return lifetime;
	}

	@Override
	public void setLifetime(long lifetime) {
		this.lifetime = lifetime;
	}

	@Override
	public boolean equalName(SSOClaim claim) {
		if (claim == null) {
			return false;
		}
		// Values and lifetime are ignored; only name and namespace are compared.
		return StringHelper.isStringEqualExtended(name, claim.getName())
				&& StringHelper.isStringEqualExtended(namespace, claim.getNamespace());
	}

	@Override
	public Object clone() {
		SSOClaimImpl cloned = new SSOClaimImpl();
		cloned.name = name;
		cloned.namespace = namespace;
		// The values are copied so the original and the clone never share one set.
		cloned.values = new LinkedHashSet<String>(values);
		cloned.lifetime = lifetime;
		return cloned;
	}
}
