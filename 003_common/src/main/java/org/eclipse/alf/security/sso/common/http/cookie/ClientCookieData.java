package org.eclipse.alf.security.sso.common.http.cookie;

import org.eclipse.alf.security.sso.common.RPURI;
import org.eclipse.alf.security.sso.common.token.SSOToken;

/**
 * A token read from a client-side cookie. The pass-forward flag is false when the cookie value
 * carried the CookieManager.PASSFORWARD_MAGIC prefix. Such a cookie names no relying party.
 */
public class ClientCookieData implements ICookieData {

    private final SSOToken token;
    private final boolean passForwardFlag;

    public ClientCookieData(SSOToken token, boolean passForwardFlag) {
        this.token = token;
        this.passForwardFlag = passForwardFlag;
    }

    public SSOToken getToken() {
        return token;
    }

    public boolean getPassForwardFlag() {
        return passForwardFlag;
    }

    public RPURI getRPURI() {
        return null;
    }
}
