package org.eclipse.alf.security.sso.server.gatekeeper;

/**
 * Names and values of the servlet request attributes the gatekeeper reads and sets. The Phase,
 * RequestType and ActionCode enums in GatekeeperResponse take their toString() text from these
 * values, so editing a value here also changes that text.
 */
public class GatekeeperRequestAttributes
{
	/// <summary>If attribute exists and has value "false", SSO header processing is disabled.</summary>
	public static final String ATTRNAME_AUTHN_SSO_ENABLED = "alfsso.gatekeeper.enabled";
	/// <summary>If attribute exists and has value "false", SSO header processing is disabled.</summary>
	public static final String ATTRVALUE_AUTHN_SSO_ENABLED__TRUE = "true";
	/// <summary>If attribute exists and has value "false", SSO header processing is disabled.</summary>
	public static final String ATTRVALUE_AUTHN_SSO_ENABLED__FALSE = "false";

	/// <summary>Attribute is set when there is an SSO header, while Gatekeeper is in Enabled mode.</summary>
	public static final String ATTRNAME_AUTHN_TOKEN = "alfsso.gatekeeper.authn-token";

	/// <summary>Attribute set to true when the token detected on this request is base64 encoded</summary>
	public static final String ATTRNAME_AUTHN_TOKEN_B64ENCODED = "alfsso.gatekeeper.authn-token.b64encoded";

	/// <summary>Attribute is set to username, when REMOTE_USER header is present, while Gatekeeper is in Enabled true mode.</summary>
	public static final String ATTRNAME_AUTHN_REMOTE_USER = "alfsso.gatekeeper.remote-user";

	/// <summary>STS endpoint reference</summary>
	public static final String ATTRNAME_AUTHN_STS_EPR = "alfsso.gatekeeper.sts-epr";
	/**
	 * This is a separate attribute whose name starts with the STS endpoint name. A prefix match on
	 * the name above also matches this one.
	 */
	public static final String ATTRNAME_AUTHN_STS_EPR_EXTERNAL = "alfsso.gatekeeper.sts-epr.external";

	/// <summary>Relying party URI of the request.</summary>
	public static final String ATTRNAME_AUTHN_RPURI = "alfsso.gatekeeper.authn.rpuri";

	/// <summary>unprocessed, error, allowed, served</summary>
	public static final String ATTRNAME_AUTHN_ACTION_CODE = "alfsso.gatekeeper.authn.action-code";
	/**
	 * Values for the action-code attribute, mirrored one to one by GatekeeperResponse.ActionCode.
	 * A new GatekeeperResponse starts as "unprocessed".
	 */
	public static final String ATTRVALUE_AUTHN_ACTION_CODE__UNPROCESSED = "unprocessed";
	public static final String ATTRVALUE_AUTHN_ACTION_CODE__ERROR = "error";
	public static final String ATTRVALUE_AUTHN_ACTION_CODE__ALLOWED = "allowed";
	public static final String ATTRVALUE_AUTHN_ACTION_CODE__SERVED = "served";

	/// <summary>browser, soap, unknown</summary>
	public static final String ATTRNAME_AUTHN_REQUEST_TYPE = "alfsso.gatekeeper.authn.request-type";
	/**
	 * "unknown" is also the value used for the phase and the token sources. A value alone does not
	 * tell which attribute it came from, so always read it together with its attribute name.
	 */
	public static final String ATTRVALUE_AUTHN_REQUEST_TYPE__UNKNOWN = "unknown";
	public static final String ATTRVALUE_AUTHN_REQUEST_TYPE__BROWSER = "browser";
	public static final String ATTRVALUE_AUTHN_REQUEST_TYPE__SOAP = "soap";

	/// <summary>boolean (present/not-present-means false, or true/false)</summary>
	public static final String ATTRNAME_AUTHN_ISDMZ = "alfsso.gatekeeper.authn.is-dmz";

	/// <summary>What "action" should we take on this request, before the filter chain can continue, etc.</summary>
	public static final String ATTRNAME_AUTHN_RESPONSE_ACTION = "alfsso.gatekeeper.response-action";
	/**
	 * This is the only response-action value defined here.
	 */
	public static final String ATTRVALUE_AUTHN_RESPONSE_ACTION__SIGNOUT = "signout";
	/// <summary>Authentication phase of the request, one of the ATTRVALUE_AUTHN_REQUEST_AUTHN_PHASE__ values</summary>
	public static final String ATTRNAME_AUTHN_REQUEST_AUTHN_PHASE = "alfsso.gatekeeper.request-authn-phase";
	/**
	 * Values for the phase attribute, mirrored one to one by GatekeeperResponse.Phase. reset()
	 * puts a response back to "unknown".
	 */
	public static final String ATTRVALUE_AUTHN_REQUEST_AUTHN_PHASE__UNKNOWN = "unknown";
	public static final String ATTRVALUE_AUTHN_REQUEST_AUTHN_PHASE__TOKEN = "token-authn";
	public static final String ATTRVALUE_AUTHN_REQUEST_AUTHN_PHASE__WSFED = "wsfed-authn";
	public static final String ATTRVALUE_AUTHN_REQUEST_AUTHN_PHASE__LOGIN_REDIRECT = "login-redirect";
	public static final String ATTRVALUE_AUTHN_REQUEST_AUTHN_PHASE__LOGOUT_REDIRECT = "logout-redirect";
	public static final String ATTRVALUE_AUTHN_REQUEST_AUTHN_PHASE__ERROR_PROMPT_REDIRECT = "error-prompt-redirect";
	public static final String ATTRVALUE_AUTHN_REQUEST_AUTHN_PHASE__LOGOUT_RETURN = "logout-return";
	public static final String ATTRVALUE_AUTHN_REQUEST_AUTHN_PHASE__LOGOUT_LOCAL = "logout-local";
	public static final String ATTRVALUE_AUTHN_REQUEST_AUTHN_PHASE__LOGOUT_CLEANUP = "logout-cleanup";
	public static final String ATTRVALUE_AUTHN_REQUEST_AUTHN_PHASE__REMOTE_DATA_REQUEST = "remote-data-request";


	/// <summary>Token source of the request, one of the ATTRVALUE_AUTHN_REQUEST_TOKEN_SOURCE__ values</summary>
	public static final String ATTRNAME_AUTHN_REQUEST_TOKEN_SOURCE = "alfsso.gatekeeper.request-token-source";
	/// <summary>Token source of the session, one of the ATTRVALUE_AUTHN_REQUEST_TOKEN_SOURCE__ values</summary>
	public static final String ATTRNAME_AUTHN_SESSION_TOKEN_SOURCE = "alfsso.gatekeeper.session-token-source";


	/// <summary>Token source values.</summary>
	public static final String ATTRVALUE_AUTHN_REQUEST_TOKEN_SOURCE__UNKNOWN = "unknown";
	/**
	 * These values are shared by the request and session token-source attributes above. Both
	 * attributes draw on this one set.
	 */
	public static final String ATTRVALUE_AUTHN_REQUEST_TOKEN_SOURCE__HTTPHEADER = "http-header";
	public static final String ATTRVALUE_AUTHN_REQUEST_TOKEN_SOURCE__HTTPPARAMTER = "http-parameter";
	public static final String ATTRVALUE_AUTHN_REQUEST_TOKEN_SOURCE__SERVERCOOKIE = "server-cookie";
	public static final String ATTRVALUE_AUTHN_REQUEST_TOKEN_SOURCE__SERVERCOOKIE_CACHE = "server-cookie-cache";
	public static final String ATTRVALUE_AUTHN_REQUEST_TOKEN_SOURCE__CLIENTCOOKIE = "client-cookie";
	public static final String ATTRVALUE_AUTHN_REQUEST_TOKEN_SOURCE__WSFED_PARAMS = "wsfed-params";
	public static final String ATTRVALUE_AUTHN_REQUEST_TOKEN_SOURCE__GATEKEEPER_REQUESTED = "gatekeeper-requested";
	public static final String ATTRVALUE_AUTHN_REQUEST_TOKEN_SOURCE__SOAP_SECURITY_HEADER = "soap-security-header";

	/**
	 * The value tells how the inbound principal's credentials were given. Only one value is
	 * defined here.
	 */
	public static final String ATTRNAME_AUTHN_INBOUND_REQUEST_PRINCIPAL_CREDENTIALS_TYPE = "alfsso.gatekeeper.inbound-principal-credentials-type";
    /**
     * The value contains a slash, so compare it whole rather than splitting it.
     */
    public static final String ATTRVALUE_AUTHN_INBOUND_REQUEST_PRINCIPAL_CREDENTIALS_TYPE__PASSWORD = "username/password";

   	/**
   	 * Holds the inbound principal's password. It is meaningful when the credentials type above is
   	 * the username/password value.
   	 */
   	public static final String ATTRNAME_AUTHN_INBOUND_REQUEST_PRINCIPAL_PASSWORD = "alfsso.gatekeeper.inbound-principal-password";
	public static final String ATTRNAME_AUTHN_TOKEN_AUTORENEWED = "alfsso.gatekeeper.request-token-autorenewed";

	/// <summary>Token validation status after request SSO validation</summary>
	public static final String ATTRNAME_AUTHN_TOKEN_VALIDATION_CODE = "alfsso.gatekeeper.request-token.validation.code";
	/// <summary>Token validation result message</summary>
	public static final String ATTRNAME_AUTHN_TOKEN_VALIDATION_MSG = "alfsso.gatekeeper.request-token.validation.message";

	/// <summary>Token validation result message if from native implementation</summary>
	public static final String ATTRNAME_AUTHN_TOKEN_VALIDATION_MSG_NATIVE = "alfsso.gatekeeper.request-token.validation.message.native";

	/// <summary>Stores the non-SSO WS-Fed client query string</summary>
	public static final String ATTNNAME_WSFED_NONSSO_HTTP_PARAMS = "alfsso.gatekeeper.wsfed_nonsso_http_params";

	/// <summary>Boolean</summary>
	public static final String ATTNAME_UNSOLICITED_WSFED_LOGIN = "alfsso.gatekeeper.unsolicited_wsfed_login";

	/// <summary>Overrides the default logout landing page</summary>
	public static final String ATTNAME_LOGOUT_PAGE_OVERWRITE = "alfsso.gatekeeper.logout-page-overwrite";

	/// <summary>Active diagnostics id and reference id of the request</summary>
	public static final String ATTNAME_ACTIVE_DIAGNOSTICS_XID = "alfsso.gatekeeper.active-diagnostics.xid";
	/**
	 * Pairs with the diagnostics id above and carries the reference id of the same request.
	 */
	public static final String ATTNAME_ACTIVE_DIAGNOSTICS_REFXID = "alfsso.gatekeeper.active-diagnostics.refxid";
	public static final String ATTNAME_ISCAPTIVE = "alfsso.gatekeeper.iscaptive";
}
