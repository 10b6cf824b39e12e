/*
 * Maps each WSTrustClientResult code to its Message through a static table, and setCode keeps the
 * result's message in step with its code. createFromWSTrustClientException relies on this to turn
 * a client exception into a result, and isSuccess tests the code against RESULT_OK.
 */
package org.eclipse.alf.security.sso.common.ws.client;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.alf.security.sso.common.Message;
import org.eclipse.alf.security.sso.common.SSOCommonExtendedResult;

/**
 * Result of a WS-Trust client call. Codes go up in steps of 10; only 0 means success.
 */
public class WSTrustClientResult extends SSOCommonExtendedResult {

    /**
     * Keyed by result code; it is filled once by the static block below and only read afterwards,
     * by setCode.
     */
    private static Map<Integer, Message> codeMessageIdMap = new HashMap<Integer, Message>();

    public static final int RESULT_OK = 0;
    private static final Message RESULT_OK_MSG = new Message("wstrust.client.ok", "Security token issued");
    public static final int RESULT_ERR_SOAP_FAULT = 80;
    private static final Message RESULT_ERR_SOAP_FAULT_MSG = new Message("wstrust.client.soapFault", "SOAP fault from the security token service");
    public static final int RESULT_ERR_UNSPECIFIED_STS_ERROR = 110;
    private static final Message RESULT_ERR_UNSPECIFIED_STS_ERROR_MSG = new Message("wstrust.client.unspecifiedSTSError", "Unspecified security token service error");
    public static final int RESULT_ERR_STS_ERROR = 120;
    private static final Message RESULT_ERR_STS_ERROR_MSG = new Message("wstrust.client.stsError", "Security token service error");
    public static final int RESULT_ERR_READ_TIMED_OUT = 140;
    private static final Message RESULT_ERR_READ_TIMED_OUT_MSG = new Message("wstrust.client.readTimedOut", "Read timed out");
    public static final int RESULT_ERR_INVALID_USERID_OR_PASSWORD = 150;
    private static final Message RESULT_ERR_INVALID_USERID_OR_PASSWORD_MSG = new Message("wstrust.client.invalidUserIdOrPassword", "Invalid user id or password");
    public static final int RESULT_ERR_CONNECTION_REFUSED = 160;
    private static final Message RESULT_ERR_CONNECTION_REFUSED_MSG = new Message("wstrust.client.connectionRefused", "Connection refused");

    static {
        // After the Message constants, which are initialized in textual order.
        codeMessageIdMap.put(RESULT_OK, RESULT_OK_MSG);
        codeMessageIdMap.put(RESULT_ERR_SOAP_FAULT, RESULT_ERR_SOAP_FAULT_MSG);
        codeMessageIdMap.put(RESULT_ERR_UNSPECIFIED_STS_ERROR, RESULT_ERR_UNSPECIFIED_STS_ERROR_MSG);
        codeMessageIdMap.put(RESULT_ERR_STS_ERROR, RESULT_ERR_STS_ERROR_MSG);
        codeMessageIdMap.put(RESULT_ERR_READ_TIMED_OUT, RESULT_ERR_READ_TIMED_OUT_MSG);
        codeMessageIdMap.put(RESULT_ERR_INVALID_USERID_OR_PASSWORD, RESULT_ERR_INVALID_USERID_OR_PASSWORD_MSG);
        codeMessageIdMap.put(RESULT_ERR_CONNECTION_REFUSED, RESULT_ERR_CONNECTION_REFUSED_MSG);
    }

    public WSTrustClientResult() {
    }

    /**
     * @return the result for the exception's code, with the message of that code, or the
     *         exception's own message for a code without one
     */
    public static WSTrustClientResult createFromWSTrustClientException(WSTrustClientException e) {
        WSTrustClientResult result = new WSTrustClientResult();
        // The exception's message is set first and setCode runs after it, so the order decides
        // which message survives. For example, code 150 ends with the invalid user id or password
        // message, whatever text the exception carried.
        result.setMessage(e.getMessageObject());
        result.setCode(e.getResultCode());
        return result;
    }

    @Override
    public boolean isSuccess() {
        return getCode() == RESULT_OK;
    }

    @Override
    public void setCode(int resultCode) {
        super.setCode(resultCode);
        // An unknown code, such as 90, changes only the code and leaves whatever message was set
        // before in place.
        if (codeMessageIdMap.containsKey(resultCode)) {
            super.setMessage(codeMessageIdMap.get(resultCode));
        }
    }
}
