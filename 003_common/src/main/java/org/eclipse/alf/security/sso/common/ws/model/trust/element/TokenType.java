package org.eclipse.alf.security.sso.common.ws.model.trust.element;

/**
 * wst:TokenType: the type URI of the token a response carries.
 */
public class TokenType {

    private final String tokenType;

    public TokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public String getTokenType() {
        return tokenType;
    }
}
