package org.eclipse.alf.security.sso.server.gatekeeper;

import org.eclipse.alf.security.sso.common.token.SSOToken;

/**
 * The state the gatekeeper keeps across a redirect to the federation server. It is stored in the
 * WS-Federation interaction context storage under the key that starts the wctx, and it is taken
 * out once, when the federation server sends the browser back.
 */
public class WSFedInteractionContext {

	/** Fingerprint of the wctx sent to the federation server. */
	private String wctxUUID = null;
	/** Gatekeeper context id of the request that made the redirect. */
	private String gsid = null;
	/** "wsignin1.0" or "wsignout1.0". */
	private String wa = null;
	private String logoutPageOverwrite = null;
	private Boolean unsolicitedWSFedLogin = null;
	/** The token being signed out; set for sign-out redirects only. */
	private SSOToken ssoToken = null;

	public WSFedInteractionContext() {
	}

	public String getWctxUUID() {
		return wctxUUID;
	}

	public void setWctxUUID(String wctxUUID) {
		this.wctxUUID = wctxUUID;
	}

	public void setGSID(String gsid) {
		this.gsid = gsid;
	}

	public String getWA() {
		return wa;
	}

	public void setWA(String wa) {
		this.wa = wa;
	}

	public String getLogoutPageOverwrite() {
		return logoutPageOverwrite;
	}

	public void setLogoutPageOverwrite(String logoutPageOverwrite) {
		this.logoutPageOverwrite = logoutPageOverwrite;
	}

	public Boolean getUnsolicitedWSFedLogin() {
		return unsolicitedWSFedLogin;
	}

	public void setUnsolicitedWSFedLogin(Boolean unsolicitedWSFedLogin) {
		this.unsolicitedWSFedLogin = unsolicitedWSFedLogin;
	}

	public SSOToken getSSOToken() {
		return ssoToken;
	}

	public void setSSOToken(SSOToken ssoToken) {
		this.ssoToken = ssoToken;
	}
}
