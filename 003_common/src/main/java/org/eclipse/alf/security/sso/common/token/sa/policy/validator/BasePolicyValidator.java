/*
 * Abstract base for policy validators: each subclass checks a token against a policy and returns a
 * result carrying a status code.
 */
package org.eclipse.alf.security.sso.common.token.sa.policy.validator;

import org.eclipse.alf.security.sso.common.ExtendedResult;
import org.eclipse.alf.security.sso.common.token.SAToken;
import org.eclipse.alf.security.sso.common.token.sa.policy.BasePolicy;

public abstract class BasePolicyValidator
{	
	public abstract ExtendedResult validate(SAToken satoken, BasePolicy policy);
}
