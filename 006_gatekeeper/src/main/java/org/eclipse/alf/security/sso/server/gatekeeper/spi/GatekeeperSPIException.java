/*
 * An SSOException for the gatekeeper service-provider interface that carries a ReasonCode
 * alongside its message and optional cause.
 */
package org.eclipse.alf.security.sso.server.gatekeeper.spi;

import org.eclipse.alf.security.sso.common.Message;
import org.eclipse.alf.security.sso.common.SSOException;

public class GatekeeperSPIException extends SSOException {
	private static final long serialVersionUID = -5424368067493086072L;
	
	/**
	 * Every constructor leaves this at UNKNOWN, so throwers that want a specific code must call
	 * setReasonCode after construction.
	 */
	private ReasonCode reasonCode = ReasonCode.UNKNOWN;
	
	public GatekeeperSPIException(String errorMessage) {
		super(errorMessage);
	}

	public GatekeeperSPIException(String errorMessage, Throwable cause) {
		super(errorMessage, cause);
	}
	
	public GatekeeperSPIException(Message errorMessage) {
		super(errorMessage);
	}

	public GatekeeperSPIException(Message errorMessage, Throwable cause) {
		super(errorMessage, cause);
	}

	
	public enum ReasonCode {UNKNOWN, INVALID_USERID_OR_PASSWORD, CONNECTION_REFUSED, READ_TIMED_OUT, STS_ERROR, UNSPECIFIED_STS_ERROR, SOAP_FAULT};
	
	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}
}
