package org.eclipse.alf.security.sso.common.ws.client;

import javax.xml.namespace.QName;

import org.eclipse.alf.security.sso.common.SSOException;

/**
 * Failure of a WS-Trust client call: its WSTrustClientResult code and, for a SOAP fault, the
 * fault code.
 */
public class WSTrustClientException extends SSOException {

    private static final long serialVersionUID = 1L;

    private final int resultCode;

    private final QName faultCode;

    public WSTrustClientException(int resultCode, String message) {
        this(resultCode, null, message, null);
    }

    public WSTrustClientException(int resultCode, String message, Throwable cause) {
        this(resultCode, null, message, cause);
    }

    public WSTrustClientException(int resultCode, QName faultCode, String message, Throwable cause) {
        super(message, cause);
        this.resultCode = resultCode;
        this.faultCode = faultCode;
    }

    /**
     * @return the WSTrustClientResult code
     */
    public int getResultCode() {
        return resultCode;
    }

    /**
     * @return the SOAP fault code, or null when the call did not end in a fault
     */
    public QName getFaultCode() {
        return faultCode;
    }
}
