package org.eclipse.alf.security.sso.common.token.saml.policy.validator;

import org.eclipse.alf.security.sso.common.ExtendedResult;
import org.eclipse.alf.security.sso.common.token.saml.SAML1Handler;
import org.eclipse.alf.security.sso.common.token.saml.policy.BasePolicy;

/**
 * Subclasses check a SAML token against one sub-policy and report the outcome as an
 * SSOTokenValidationResult code.
 */
public abstract class BasePolicyValidator
{
	public abstract ExtendedResult validate(SAML1Handler samlHandler, BasePolicy policy);
}
