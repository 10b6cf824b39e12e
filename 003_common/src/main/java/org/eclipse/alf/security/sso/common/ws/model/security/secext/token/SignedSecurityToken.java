package org.eclipse.alf.security.sso.common.ws.model.security.secext.token;

/**
 * A security token that carries its issuer's signature; only these become SSO tokens.
 */
public abstract class SignedSecurityToken extends SecurityToken {
}
