/*
 * Wraps a WSFedDataValidator outcome code and attaches the matching Message to it. The static map
 * pairs each of the ten codes with its message key and default text. setCode, which the
 * constructor also calls, looks each code up so that the message follows the code. isSuccess reads
 * only the code, so 0 is success and every other value, listed or not, is a failure.
 */
package org.eclipse.alf.security.sso.common.ws.federation.passive;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.alf.security.sso.common.Message;
import org.eclipse.alf.security.sso.common.SSOCommonExtendedResult;

/**
 * Result of a WSFedDataValidator check. Codes go up in steps of 10, and only 0 means success.
 */
public class WSFedDataValidationResult extends SSOCommonExtendedResult {

	/**
	 * Filled once by the static block and only read afterwards; a code that is not in it gets no
	 * message from this class.
	 */
	private static Map<Integer, Message> codeMessageIdMap = new HashMap<Integer, Message>();

	public static final int VALIDATION_OK = 0;
	private static final Message VALIDATION_OK_MSG = new Message("wsfed.validation.ok", "Validation successful");
	public static final int VALIDATION_ERR_NO_DATA = 10;
	private static final Message VALIDATION_ERR_NO_DATA_MSG = new Message("wsfed.validation.noData", "No WS-Federation parameters");
	public static final int VALIDATION_ERR_MISSING_WA = 20;
	private static final Message VALIDATION_ERR_MISSING_WA_MSG = new Message("wsfed.validation.missingWa", "Missing wa parameter");
	public static final int VALIDATION_ERR_UNKNOWN_WA = 30;
	private static final Message VALIDATION_ERR_UNKNOWN_WA_MSG = new Message("wsfed.validation.unknownWa", "Unknown wa parameter value");
	public static final int VALIDATION_ERR_MISSING_WTREALM = 40;
	private static final Message VALIDATION_ERR_MISSING_WTREALM_MSG = new Message("wsfed.validation.missingWtrealm", "Missing wtrealm parameter");
	public static final int VALIDATION_ERR_WREQ_AND_WREQPTR = 50;
	private static final Message VALIDATION_ERR_WREQ_AND_WREQPTR_MSG = new Message("wsfed.validation.wreqAndWreqptr", "wreq and wreqptr cannot both be present");
	public static final int VALIDATION_ERR_MISSING_WRESULT = 60;
	private static final Message VALIDATION_ERR_MISSING_WRESULT_MSG = new Message("wsfed.validation.missingWresult", "Missing wresult or wresultptr parameter");
	public static final int VALIDATION_ERR_WRESULT_AND_WRESULTPTR = 70;
	private static final Message VALIDATION_ERR_WRESULT_AND_WRESULTPTR_MSG = new Message("wsfed.validation.wresultAndWresultptr", "wresult and wresultptr cannot both be present");
	public static final int VALIDATION_ERR_INVALID_WCT = 80;
	private static final Message VALIDATION_ERR_INVALID_WCT_MSG = new Message("wsfed.validation.invalidWct", "Invalid wct parameter");
	public static final int VALIDATION_ERR_STALE_WCT = 90;
	private static final Message VALIDATION_ERR_STALE_WCT_MSG = new Message("wsfed.validation.staleWct", "The wct parameter is outside the accepted time window");

	static {
		// Stays after the Message constants, which are initialized in textual order.
		codeMessageIdMap.put(VALIDATION_OK, VALIDATION_OK_MSG);
		codeMessageIdMap.put(VALIDATION_ERR_NO_DATA, VALIDATION_ERR_NO_DATA_MSG);
		codeMessageIdMap.put(VALIDATION_ERR_MISSING_WA, VALIDATION_ERR_MISSING_WA_MSG);
		codeMessageIdMap.put(VALIDATION_ERR_UNKNOWN_WA, VALIDATION_ERR_UNKNOWN_WA_MSG);
		codeMessageIdMap.put(VALIDATION_ERR_MISSING_WTREALM, VALIDATION_ERR_MISSING_WTREALM_MSG);
		codeMessageIdMap.put(VALIDATION_ERR_WREQ_AND_WREQPTR, VALIDATION_ERR_WREQ_AND_WREQPTR_MSG);
		codeMessageIdMap.put(VALIDATION_ERR_MISSING_WRESULT, VALIDATION_ERR_MISSING_WRESULT_MSG);
		codeMessageIdMap.put(VALIDATION_ERR_WRESULT_AND_WRESULTPTR, VALIDATION_ERR_WRESULT_AND_WRESULTPTR_MSG);
		codeMessageIdMap.put(VALIDATION_ERR_INVALID_WCT, VALIDATION_ERR_INVALID_WCT_MSG);
		codeMessageIdMap.put(VALIDATION_ERR_STALE_WCT, VALIDATION_ERR_STALE_WCT_MSG);
	}

	/**
	 * Goes through the overridden setCode, so a new result already carries its message: for
	 * example, new WSFedDataValidationResult(40) gets wsfed.validation.missingWtrealm.
	 */
	public WSFedDataValidationResult(int code) {
		setCode(code);
	}

	@Override
	public boolean isSuccess() {
		// Compares with VALIDATION_OK only, so an unlisted code such as 5 also counts as a
		// failure.
		return getCode() == VALIDATION_OK;
	}

	@Override
	public void setCode(int resultCode) {
		super.setCode(resultCode);
		// For a code outside the map, such as 15, the code is stored but setMessage is not called,
		// so the message stays whatever the superclass held before.
		if (codeMessageIdMap.containsKey(resultCode))
			super.setMessage(codeMessageIdMap.get(resultCode));
	}
}
