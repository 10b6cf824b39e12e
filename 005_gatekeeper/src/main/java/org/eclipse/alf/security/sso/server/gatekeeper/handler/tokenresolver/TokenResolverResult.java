/*
 * Carries the outcome of a token resolver: the SSO token if one was found, where it came from in
 * the request and the session, whether it was validated, and logout and unsolicited-login details,
 * with Lombok's @Data supplying accessors, equals, hashCode and toString.
 */
package org.eclipse.alf.security.sso.server.gatekeeper.handler.tokenresolver;

import lombok.Data;
import org.eclipse.alf.security.sso.common.Constants.TokenSource;
import org.eclipse.alf.security.sso.common.token.SSOToken;

@Data
public class TokenResolverResult {

    private SSOToken token = null;
    private TokenSource requestTokenSource = TokenSource.UNKNOWN;
    private TokenSource sessionTokenSource = TokenSource.UNKNOWN;
    private boolean tokenValidated = false;
    private String logoutPageOverwrite = null;
    private Boolean unsolicitedWSFedLogin = null;

    public static final TokenResolverResult NOT_FOUND = new TokenResolverResult();


    public TokenResolverResult(final SSOToken ssoToken, final TokenSource tokenSource) {
        this.token = ssoToken;
        this.requestTokenSource = tokenSource;
    }

    public TokenResolverResult() {
    }

    /**
     * A result counts as found only when a token is set; NOT_FOUND and the no-argument constructor
     * leave it null.
     */
    public boolean isTokenFound() {
        return this.token != null;
    }

    // Public so that the generated equals() can be matched from outside the package
    public boolean canEqual(Object other) {
        return other instanceof TokenResolverResult;
    }
}
