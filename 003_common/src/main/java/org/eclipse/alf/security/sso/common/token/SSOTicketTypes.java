/*
 * Defines the two shared ticket-type constants, TGT and ST, each built once at class load by
 * passing its identifier string to SSOTokenTicketTypeFactory.createTicketType.
 */
package org.eclipse.alf.security.sso.common.token;

/**
 * Supported Ticket Types
 * 
 */
public abstract class SSOTicketTypes {
    protected static final String TICKETID_TGT = "TGT";
    protected static final String TICKETID_ST = "ST";

    /** Ticket Granting Ticket */ 
    public static final SSOTokenTicketType TGT = SSOTokenTicketTypeFactory.createTicketType(TICKETID_TGT);
    /** Service Ticket */ 
    public static final SSOTokenTicketType ST = SSOTokenTicketTypeFactory.createTicketType(TICKETID_ST);

}
