/*
 * Builds ticket types by wrapping the given name in a new SSOTokenTicketTypeImpl, so every call
 * returns a distinct object.
 */
package org.eclipse.alf.security.sso.common.token;

import org.eclipse.alf.security.sso.common.token.impl.SSOTokenTicketTypeImpl;

public class SSOTokenTicketTypeFactory {
	
    public static SSOTokenTicketType createTicketType(String ticketType) {
        return new SSOTokenTicketTypeImpl(ticketType);
    }	

}
