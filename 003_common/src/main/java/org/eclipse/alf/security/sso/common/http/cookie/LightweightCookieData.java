/*
 * Holds a cookie's raw content string together with an optional RPURI and SSO token.
 * createFromString wraps only the content and leaves RPURI and token null, while the public
 * constructor sets all three.
 */
package org.eclipse.alf.security.sso.common.http.cookie;

import org.eclipse.alf.security.sso.common.RPURI;
import org.eclipse.alf.security.sso.common.token.SSOToken;

public class LightweightCookieData implements ICookieData {
	private SSOToken token = null;
	private RPURI rpuri = null;
	private String cookieContent = null;
	
	protected LightweightCookieData() {}
	
	private LightweightCookieData(String cookieContent) {
		this.cookieContent = cookieContent;
	}
	
	public LightweightCookieData(RPURI rpuri, SSOToken token, String cookieContent) {
		this.rpuri = rpuri;
		this.token = token;
		this.cookieContent = cookieContent;
	}
	
	public static ICookieData createFromString(String cookieContent) {
		return new LightweightCookieData(cookieContent);
	}
	
	public String getCookieContent() {
		return cookieContent;
	}

	
	public void setCookieContent(String cookieContent) {
		this.cookieContent = cookieContent;
	}
	
	public SSOToken getToken() {
		return token;
	}
	
	public RPURI getRPURI() {
		return rpuri;
	}
	
	/**
	 * Returns the raw content, which is null when built through the protected constructor.
	 */
	public String toString() {
		return cookieContent;
	}
}
