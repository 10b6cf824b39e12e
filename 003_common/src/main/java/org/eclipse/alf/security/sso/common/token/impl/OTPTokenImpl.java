/*
 * Holds one one-time-password value that never changes, with equals and hashCode both based on
 * that value, so tokens with the same value act as the same hash key.
 */
package org.eclipse.alf.security.sso.common.token.impl;

import org.eclipse.alf.security.sso.common.token.OTPToken;

/**
 * A one-time-password token: its value and nothing else. Equal by value.
 */
public class OTPTokenImpl implements OTPToken {

	private final String tokenValue;

	public OTPTokenImpl(String tokenValue) {
		this.tokenValue = tokenValue;
	}

	@Override
	public String getTokenValue() {
		return tokenValue;
	}

	@Override
	public boolean equals(Object other) {
		// Any OTPToken implementation can be equal to this one when its value matches; two null
		// values count as equal.
		if (!(other instanceof OTPToken)) {
			return false;
		}
		String otherValue = ((OTPToken) other).getTokenValue();
		return tokenValue == null ? otherValue == null : tokenValue.equals(otherValue);
	}

	@Override
	public int hashCode() {
		// A null value hashes to 0, in line with equals treating two nulls as equal.
		return tokenValue == null ? 0 : tokenValue.hashCode();
	}
}
