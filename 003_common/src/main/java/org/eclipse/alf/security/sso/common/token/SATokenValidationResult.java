/*
 * Validation outcome for SA tokens that maps a small set of integer codes to fixed message ids and
 * default texts. setCode attaches the matching Message whenever the code is registered, so setting
 * the code is how a result gets its text. isSuccess holds only for code 0, and getMessage never
 * returns null.
 */
package org.eclipse.alf.security.sso.common.token;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.alf.security.sso.common.Message;
import org.eclipse.alf.security.sso.common.SSOCommonExtendedResult;

public class SATokenValidationResult extends SSOCommonExtendedResult {
	/**
	 * Filled once by the static block and read afterwards only by setCode.
	 */
	private static Map<Integer, Message> codeMessageIdMap = new HashMap<>();
	
	public static final int VALIDATION_OK = 0;
	private static final Message VALIDATION_OK_MSG = new Message("satoken.validation.ok", "Validation successful");
	
	public static final int VALIDATION_ERR_EXPIRED = 10;
	private static final Message VALIDATION_ERR_EXPIRED_MSG;
	
	public static final int VALIDATION_ERR_NULL_POLICY = 20;
	private static final Message VALIDATION_ERR_NULL_POLICY_MSG;
	
	public static final int VALIDATION_ERR_NULL_HANDLER = 30;
	private static final Message VALIDATION_ERR_NULL_HANDLER_MSG;

	public static final int VALIDATION_ERR_UNKNOWN_POLICY_TYPE = 40;
	private static final Message VALIDATION_ERR_UNKNOWN_POLICY_TYPE_MSG;
	
	static {
		// VALIDATION_OK_MSG is initialised inline and static initialisers run in textual order, so
		// it is already set here. The other messages are assigned in this block, each before its
		// put.
		codeMessageIdMap.put(VALIDATION_OK, VALIDATION_OK_MSG);
		
		VALIDATION_ERR_EXPIRED_MSG = new Message("satoken.validation.expired", "Token is expired");
		codeMessageIdMap.put(VALIDATION_ERR_EXPIRED, VALIDATION_ERR_EXPIRED_MSG);
		
		VALIDATION_ERR_NULL_POLICY_MSG = new Message("satoken.validation.nullPolicy", "Null policy");
		codeMessageIdMap.put(VALIDATION_ERR_NULL_POLICY, VALIDATION_ERR_NULL_POLICY_MSG);
		
		VALIDATION_ERR_NULL_HANDLER_MSG = new Message("satoken.validation.nullHandler", "Null handler");
		codeMessageIdMap.put(VALIDATION_ERR_NULL_HANDLER, VALIDATION_ERR_NULL_HANDLER_MSG);

		VALIDATION_ERR_UNKNOWN_POLICY_TYPE_MSG = new Message("satoken.validation.unknownPolicyType", "Unknown policy type");
		codeMessageIdMap.put(VALIDATION_ERR_UNKNOWN_POLICY_TYPE, VALIDATION_ERR_UNKNOWN_POLICY_TYPE_MSG);
	}	
	
	public SATokenValidationResult() {
		super();
	}
	
	public SATokenValidationResult(int code, String msgid, String msg,Object[] msgparams) {
		super(code, msgid, msg, msgparams);
	}

	@Override
	public boolean isSuccess() {
		// Only code 0 counts as success; any other value, registered or not, is a failure.
		if(getCode() == VALIDATION_OK) {
			return true;
		}
		return false;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.alf.security.sso.common.SSOCommonExtendedResult#setCode(int)
	 */
	@Override
	public void setCode(int resultCode) {
		super.setCode(resultCode);
		// An unregistered code changes only the code and keeps whatever message was set before.
		if(codeMessageIdMap.containsKey(resultCode)) {
			Message message = codeMessageIdMap.get(resultCode);
			super.setMessage(message);
		}
	}
	
	
	/* (non-Javadoc)
	 * @see org.eclipse.alf.security.sso.common.SSOCommonExtendedResult#getMessage()
	 */
	@Override
	public String getMessage() {
		String message =  super.getMessage();
		// A null message is reported as an empty string, so callers can concatenate it without a
		// null check.
		if(message == null) {
			return "";
		}
		return message;
	}
}
