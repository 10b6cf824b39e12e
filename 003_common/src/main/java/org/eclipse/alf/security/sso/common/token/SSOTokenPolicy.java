package org.eclipse.alf.security.sso.common.token;

/**
 * A validation policy for SSO tokens. SAML1Policy is the implementation the token factory builds.
 */
public interface SSOTokenPolicy extends ITokenPolicy {
}
