package org.eclipse.alf.security.sso.common.token;

/**
 * Basic TicketType interface for client use
 * 
 */
public interface SSOTokenTicketType {
    
	  /**
	   * A plain name such as the "TGT" or "ST" that SSOTicketTypes uses.
	   */
	  public String getTicketTypeName();
}
