/*
 * Holds the outcome of a token validation as a numeric code plus a Message, and fixes the full set
 * of codes with one Message per code. A static map, filled once when the class loads, links each
 * code to its Message. setCode stores the code and, when the map knows it, also replaces the
 * current message, so a caller can set only a code and get the matching text. isSuccess looks at
 * the code alone, and getMessage never hands back null.
 */
package org.eclipse.alf.security.sso.common.token;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.alf.security.sso.common.Message;
import org.eclipse.alf.security.sso.common.SSOCommonExtendedResult;

public class SSOTokenValidationResult extends SSOCommonExtendedResult {
	/**
	 * Keyed by result code and filled only by the static block below; in the shown code it is only
	 * read after that. A code missing from the map, such as 25, is still stored by setCode but
	 * leaves the message unchanged.
	 */
	private static Map<Integer, Message> codeMessageIdMap = new HashMap<Integer, Message>();

	// Status Results
	public static final int VALIDATION_OK = 0;
	private static final Message VALIDATION_OK_MSG = new Message("ssotoken.validation.ok", "Validation successful");
    public static final int VALIDATION_ERR_EXPIRED = 10;
	private static final Message VALIDATION_ERR_EXPIRED_MSG = new Message("ssotoken.validation.expired", "Token is expired");
	public static final int VALIDATION_ERR_TOKEN_NOT_SUPPORTED = 20;
	private static final Message VALIDATION_ERR_TOKEN_NOT_SUPPORTED_MSG = new Message("ssotoken.validation.tokenNotSupported", "Unsupported token type");
	public static final int VALIDATION_ERR_BAD_TOKEN_PROFILE = 30;
	private static final Message VALIDATION_ERR_BAD_TOKEN_PROFILE_MSG = new Message("ssotoken.validation.badTokenProfile", "Bad token profile");
    public static final int VALIDATION_ERR_ISSUER_NOT_ALLOWED = 40;
	private static final Message VALIDATION_ERR_ISSUER_NOT_ALLOWED_MSG = new Message("ssotoken.validation.issuerNotAllowed", "Token issuer not allowed");
	public static final int VALIDATION_ERR_AUDIENCE_NOT_ALLOWED = 50;
	private static final Message VALIDATION_ERR_AUDIENCE_NOT_ALLOWED_MSG = new Message("ssotoken.validation.audienceNotAllowed", "Audience not allowed");
	public static final int VALIDATION_ERR_INVALID_TOKEN_AUDIENCE = 60;
	private static final Message VALIDATION_ERR_INVALID_TOKEN_AUDIENCE_MSG = new Message("ssotoken.validation.invalidTokenAudience", "Invalid token audience");
	public static final int VALIDATION_ERR_INVALID_POLICY_AUDIENCE = 70;
	private static final Message VALIDATION_ERR_INVALID_POLICY_AUDIENCE_MSG = new Message("ssotoken.validation.invalidPolicyAudience", "Invalid policy audience");
	public static final int VALIDATION_ERR_UNSIGNED = 80;
	private static final Message VALIDATION_ERR_UNSIGNED_MSG = new Message("ssotoken.validation.unsignedToken", "Unsigned token");
	public static final int VALIDATION_ERR_TOKEN_SECURITY_VALIDATION_FAILED = 90;
	private static final Message VALIDATION_ERR_TOKEN_SECURITY_VALIDATION_FAILED_MSG = new Message("ssotoken.validation.tokenSecurityValidationFailed", "Token security validation failed");
    public static final int VALIDATION_ERR_SUBJECT_SECURITY_PROCESSING_ERROR = 100;
	private static final Message VALIDATION_ERR_SUBJECT_SECURITY_PROCESSING_ERROR_MSG = new Message("ssotoken.validation.subjectSecurityProcessingError", "Subject security processing error");
	public static final int VALIDATION_ERR_SUBJECT_SECURITY_VALIDATION_FAILED = 110;
	private static final Message VALIDATION_ERR_SUBJECT_SECURITY_VALIDATION_FAILED_MSG = new Message("ssotoken.validation.subjectSecurityValidationFailed", "Subject security validation failed");
	/**
	 * This is the only message here with a {0} placeholder, so it is the one that needs a
	 * parameter when its text is formatted.
	 */
	public static final int VALIDATION_ERR_CLAIM_NOT_DEFINED = 120;
	private static final Message VALIDATION_ERR_CLAIM_NOT_DEFINED_MSG = new Message("ssotoken.validation.claimNotDefined", "Required claim not found on the token: {0}");
    public static final int VALIDATION_ERR_CLAIM_VALUE_NOT_MATCHING = 130;
	private static final Message VALIDATION_ERR_CLAIM_VALUE_NOT_MATCHING_MSG = new Message("ssotoken.validation.claimValueNotMatching", "Claim value not matching");
	public static final int VALIDATION_ERR_CLAIM_EXPIRED = 140;
	private static final Message VALIDATION_ERR_CLAIM_EXPIRED_MSG = new Message("ssotoken.validation.claimExpired", "Claim expired");
	public static final int VALIDATION_ERR_CONFIRMATION_METHOD_NOT_ALLOWED = 150;
	private static final Message VALIDATION_ERR_CONFIRMATION_METHOD_NOT_ALLOWED_MSG = new Message("ssotoken.validation.confirmationMethodNotAllowed", "Confirmation method not allowed");
	public static final int VALIDATION_ERR_MISSING_NAME_IDENTIFIER = 160;
	private static final Message VALIDATION_ERR_MISSING_NAME_IDENTIFIER_MSG = new Message("ssotoken.validation.missingNameIdentifier", "Missing name identifier");
	public static final int VALIDATION_ERR_NAME_IDENTIFIER_FORMAT_NOT_ALLOWED = 170;
	private static final Message VALIDATION_ERR_NAME_IDENTIFIER_FORMAT_NOT_ALLOWED_MSG = new Message("ssotoken.validation.nameIdentifierFormatNotAllowed", "Name identifier format not allowed");
	public static final int VALIDATION_ERR_SUBJECT_NOT_ALLOWED = 180;
	private static final Message VALIDATION_ERR_SUBJECT_NOT_ALLOWED_MSG = new Message("ssotoken.validation.subjectNotAllowed", "Subject not allowed");
	/**
	 * Codes 190 to 220 report a null or unrecognised policy or handler, not a fault found in the
	 * token itself.
	 */
	public static final int VALIDATION_ERR_NULL_POLICY = 190;
	private static final Message VALIDATION_ERR_NULL_POLICY_MSG = new Message("ssotoken.validation.nullPolicy", "Null policy");
	public static final int VALIDATION_ERR_UNKNOWN_POLICY_TYPE = 200;
	private static final Message VALIDATION_ERR_UNKNOWN_POLICY_TYPE_MSG = new Message("ssotoken.validation.unknownPolicyType", "Unknown policy type");
	public static final int VALIDATION_ERR_NULL_HANDLER = 210;
	private static final Message VALIDATION_ERR_NULL_HANDLER_MSG = new Message("ssotoken.validation.nullHandler", "Null handler");
	public static final int VALIDATION_ERR_UNKNOWN_HANDLER_TYPE = 220;
	private static final Message VALIDATION_ERR_UNKNOWN_HANDLER_TYPE_MSG = new Message("ssotoken.validation.unknownHandlerType", "Unknown handler type");

	static {
		// Registers all 23 code-to-Message pairs. A new code added above also needs a put here;
		// without it, setCode stores the new code but keeps whatever message was there before.
		codeMessageIdMap.put(VALIDATION_OK, VALIDATION_OK_MSG);
		codeMessageIdMap.put(VALIDATION_ERR_EXPIRED, VALIDATION_ERR_EXPIRED_MSG);
		codeMessageIdMap.put(VALIDATION_ERR_TOKEN_NOT_SUPPORTED, VALIDATION_ERR_TOKEN_NOT_SUPPORTED_MSG);
		codeMessageIdMap.put(VALIDATION_ERR_BAD_TOKEN_PROFILE, VALIDATION_ERR_BAD_TOKEN_PROFILE_MSG);
		codeMessageIdMap.put(VALIDATION_ERR_ISSUER_NOT_ALLOWED, VALIDATION_ERR_ISSUER_NOT_ALLOWED_MSG);
		codeMessageIdMap.put(VALIDATION_ERR_AUDIENCE_NOT_ALLOWED, VALIDATION_ERR_AUDIENCE_NOT_ALLOWED_MSG);
		codeMessageIdMap.put(VALIDATION_ERR_INVALID_TOKEN_AUDIENCE, VALIDATION_ERR_INVALID_TOKEN_AUDIENCE_MSG);
		codeMessageIdMap.put(VALIDATION_ERR_INVALID_POLICY_AUDIENCE, VALIDATION_ERR_INVALID_POLICY_AUDIENCE_MSG);
		codeMessageIdMap.put(VALIDATION_ERR_UNSIGNED, VALIDATION_ERR_UNSIGNED_MSG);
		codeMessageIdMap.put(VALIDATION_ERR_TOKEN_SECURITY_VALIDATION_FAILED, VALIDATION_ERR_TOKEN_SECURITY_VALIDATION_FAILED_MSG);
		codeMessageIdMap.put(VALIDATION_ERR_SUBJECT_SECURITY_PROCESSING_ERROR, VALIDATION_ERR_SUBJECT_SECURITY_PROCESSING_ERROR_MSG);
		codeMessageIdMap.put(VALIDATION_ERR_SUBJECT_SECURITY_VALIDATION_FAILED, VALIDATION_ERR_SUBJECT_SECURITY_VALIDATION_FAILED_MSG);
		codeMessageIdMap.put(VALIDATION_ERR_CLAIM_NOT_DEFINED, VALIDATION_ERR_CLAIM_NOT_DEFINED_MSG);
		codeMessageIdMap.put(VALIDATION_ERR_CLAIM_VALUE_NOT_MATCHING, VALIDATION_ERR_CLAIM_VALUE_NOT_MATCHING_MSG);
		codeMessageIdMap.put(VALIDATION_ERR_CLAIM_EXPIRED, VALIDATION_ERR_CLAIM_EXPIRED_MSG);
		codeMessageIdMap.put(VALIDATION_ERR_CONFIRMATION_METHOD_NOT_ALLOWED, VALIDATION_ERR_CONFIRMATION_METHOD_NOT_ALLOWED_MSG);
		codeMessageIdMap.put(VALIDATION_ERR_MISSING_NAME_IDENTIFIER, VALIDATION_ERR_MISSING_NAME_IDENTIFIER_MSG);
		codeMessageIdMap.put(VALIDATION_ERR_NAME_IDENTIFIER_FORMAT_NOT_ALLOWED, VALIDATION_ERR_NAME_IDENTIFIER_FORMAT_NOT_ALLOWED_MSG);
		codeMessageIdMap.put(VALIDATION_ERR_SUBJECT_NOT_ALLOWED, VALIDATION_ERR_SUBJECT_NOT_ALLOWED_MSG);
		codeMessageIdMap.put(VALIDATION_ERR_NULL_POLICY, VALIDATION_ERR_NULL_POLICY_MSG);
		codeMessageIdMap.put(VALIDATION_ERR_UNKNOWN_POLICY_TYPE, VALIDATION_ERR_UNKNOWN_POLICY_TYPE_MSG);
		codeMessageIdMap.put(VALIDATION_ERR_NULL_HANDLER, VALIDATION_ERR_NULL_HANDLER_MSG);
		codeMessageIdMap.put(VALIDATION_ERR_UNKNOWN_HANDLER_TYPE, VALIDATION_ERR_UNKNOWN_HANDLER_TYPE_MSG);
	}

	/**
	 * Sets nothing itself, so code and message stay at whatever SSOCommonExtendedResult gives them
	 * until setCode or a setter is called.
	 */
	public SSOTokenValidationResult() {
	}

	/**
	 * Passes the code, message id, text and parameters to the superclass unchanged; this
	 * constructor does not look up codeMessageIdMap itself.
	 */
	public SSOTokenValidationResult(int code, String msgid, String msg, Object[] msgparams) {
		super(code, msgid, msg, msgparams);
	}
	

	/**
	 * Only code 0 counts as success. Every other value is a failure, including a code that is not
	 * listed here, such as 5.
	 */
	@Override
	public boolean isSuccess() {
		return getCode() == VALIDATION_OK;
	}
	
	@Override
	public void setCode(int resultCode) {
		// The code is always stored first, whether or not it has a mapped message.
		super.setCode(resultCode);
		// The containsKey check stops an unmapped code from clearing the message. For example,
		// setCode(10) installs the expired-token message, while setCode(25) keeps the previous
		// message and changes only the code.
		if (codeMessageIdMap.containsKey(resultCode)) {
			Message message = codeMessageIdMap.get(resultCode);
			super.setMessage(message);
		}
	}
	
	@Override
	public String getMessage() {
		// When the superclass holds no message text, an empty string is returned instead of null,
		// so callers can print or compare the result without a null check.
		String message = super.getMessage();
		if (message == null) {
			return "";
		}
		return message;
	}

}
