/*
 * Read access to the RPURI and SSO token that a cookie's data carries.
 */
package org.eclipse.alf.security.sso.common.http.cookie;

import org.eclipse.alf.security.sso.common.RPURI;
import org.eclipse.alf.security.sso.common.token.SSOToken;

public interface ICookieData {
	public RPURI getRPURI();
	public SSOToken getToken();
}
