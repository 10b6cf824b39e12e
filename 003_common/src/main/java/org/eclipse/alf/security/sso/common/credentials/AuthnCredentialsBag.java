package org.eclipse.alf.security.sso.common.credentials;

/**
 * Class to store requestor's credentials.
 */
public class AuthnCredentialsBag
{
}
