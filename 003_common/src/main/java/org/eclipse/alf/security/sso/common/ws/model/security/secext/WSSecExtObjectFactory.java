/*
 * Creates a new WS-Security model token on every call, either empty (to fill in or to read with
 * fromOM) or seeded through the token's constructor. WSAbstractFactory keeps one shared instance
 * of this factory.
 */
package org.eclipse.alf.security.sso.common.ws.model.security.secext;

import org.eclipse.alf.security.sso.common.ws.model.security.secext.element.BinarySecurityToken;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.OTPSecurityToken;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.SAML1Token;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.UsernameToken;

/**
 * Creates the WS-Security model tokens.
 */
public class WSSecExtObjectFactory {

    public UsernameToken createUsernameToken() {
        return new UsernameToken();
    }

    /**
     * The username and password go straight to the UsernameToken constructor, with no checks here.
     */
    public UsernameToken createUsernameToken(String username, String password) {
        return new UsernameToken(username, password);
    }

    public BinarySecurityToken createBinarySecurityToken() {
        return new BinarySecurityToken();
    }

    /**
     * @param samlAssertion the OpenSAML SAMLAssertion
     */
    public SAML1Token createSAML1Token(Object samlAssertion) {
        // The assertion is passed on as an untyped Object, so this method does no type check on
        // it.
        return new SAML1Token(samlAssertion);
    }

    public OTPSecurityToken createOTPSecurityToken() {
        return new OTPSecurityToken();
    }

    public OTPSecurityToken createOTPSecurityToken(String value) {
        return new OTPSecurityToken(value);
    }
}
