package org.eclipse.alf.security.sso.common.token.impl;

import org.eclipse.alf.security.sso.common.token.SSOTokenTicketType;

/**
 * A ticket type known by its name. Two instances with the same name are equal, so a fresh instance
 * finds the policy stored under that name.
 */
public class SSOTokenTicketTypeImpl implements SSOTokenTicketType {

	private final String ticketTypeName;

	public SSOTokenTicketTypeImpl(String ticketTypeName) {
		this.ticketTypeName = ticketTypeName;
	}

	@Override
	public String getTicketTypeName() {
		return ticketTypeName;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof SSOTokenTicketType)) {
			return false;
		}
		String otherName = ((SSOTokenTicketType) other).getTicketTypeName();
		return ticketTypeName == null ? otherName == null : ticketTypeName.equals(otherName);
	}

	@Override
	public int hashCode() {
		return ticketTypeName == null ? 0 : ticketTypeName.hashCode();
	}

	@Override
	public String toString() {
		return ticketTypeName;
	}
}
