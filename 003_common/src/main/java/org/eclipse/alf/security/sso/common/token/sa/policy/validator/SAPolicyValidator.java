/*
 * Checks a token against an SA policy in a fixed order: the policy must be a non-null SAPolicy, it
 * must carry an expiration sub-policy, and only when both the SA policy and its expiration policy
 * are enforced is the token's lifetime checked by an owned ExpirationPolicyValidator. Each step
 * returns the first failing result unchanged. The public helpers can also be called on their own,
 * and validateExpiration ignores the enforcement flags.
 */
package org.eclipse.alf.security.sso.common.token.sa.policy.validator;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.ExtendedResult;
import org.eclipse.alf.security.sso.common.token.SAToken;
import org.eclipse.alf.security.sso.common.token.SATokenValidationResult;
import org.eclipse.alf.security.sso.common.token.sa.policy.BasePolicy;
import org.eclipse.alf.security.sso.common.token.sa.policy.ExpirationPolicy;
import org.eclipse.alf.security.sso.common.token.sa.policy.SAPolicy;

public class SAPolicyValidator extends BasePolicyValidator implements Cloneable
{
	private static final Logger log = Logger.getLogger(SAPolicyValidator.class);

	/**
	 * Each instance owns its expiration validator; the copy constructor replaces it with a clone
	 * of the other's.
	 */
	private ExpirationPolicyValidator expirationPolicyValidator = new ExpirationPolicyValidator();

	/**
	 * Constructor
	 */
	public SAPolicyValidator()
	{
	}

	/**
	 * Copy Constructor
	 * 
	 * @param otherSAPolicyValidator to copy
	 */
	public SAPolicyValidator(SAPolicyValidator otherSAPolicyValidator)
	{
		if (otherSAPolicyValidator != null)
		{
			if (otherSAPolicyValidator.expirationPolicyValidator != null)
			{
				expirationPolicyValidator = (ExpirationPolicyValidator) otherSAPolicyValidator.expirationPolicyValidator.clone();
			}
		}
	}
	
	@Override
	public ExtendedResult validate(SAToken satoken, BasePolicy saPolicy)
	{
		ExtendedResult result = null;
		
		if (log.isDebugEnabled())
		{
			log.debug("Entering SA token policy validation");			
		}
		
		// Validate the policy
		result = validatePolicy(saPolicy);
		// By this point validatePolicy has rejected null and non-SAPolicy arguments, which is what
		// makes the cast below safe.
		if (!result.isSuccess())
		{
			return result;
		}

		SAPolicy policy = (SAPolicy) saPolicy;
				
		// Validate the sub policies
		result = validateSubPolicies(policy);
		// A missing expiration policy is rejected here, so the getEnforced call on it below cannot
		// hit null.
		if (!result.isSuccess())
		{
			return result;
		}

		// An unenforced policy accepts the token without looking at it, although the structural
		// checks above have still run.
		if (!policy.getEnforced())
		{
			result = new SATokenValidationResult();
			result.setCode(SATokenValidationResult.VALIDATION_OK);
			return result;
		}
		
		// Expiration is checked only when this sub-policy is enforced as well; otherwise the token
		// passes whatever its dates are.
		if (policy.getExpirationPolicy().getEnforced())
		{
			// Need to validate the expiration
			result = expirationPolicyValidator.validate(satoken, policy.getExpirationPolicy());
			if (!result.isSuccess())
			{
				return result;
			}
		}

		result = new SATokenValidationResult();
		result.setCode(SATokenValidationResult.VALIDATION_OK);
		return result;
	}

	/**
	 * @param satoken token to check
	 * @param policy SA policy holding the expiration policy
	 * 
	 * @return validation result
	 */
	public ExtendedResult validateExpiration(SAToken satoken, SAPolicy policy)
	{
		// With no SA policy, a default-constructed ExpirationPolicy supplies the leeway.
		ExpirationPolicy expirationPolicy = (policy != null) ? policy.getExpirationPolicy() : new ExpirationPolicy();
		return expirationPolicyValidator.validate(satoken, expirationPolicy);
	}
	
	/**
	 * @param satoken
	 * 
	 * @return validation result
	 */
	public ExtendedResult validateHandler(SAToken satoken)
	{
		SATokenValidationResult result = new SATokenValidationResult();
		// test existence of saml handler
		if (satoken == null)
		{
			// Only a null token fails; nothing else about the token is inspected.
			result.setCode(SATokenValidationResult.VALIDATION_ERR_NULL_HANDLER);
			return result;
		}
		result.setCode(SATokenValidationResult.VALIDATION_OK);
		return result;
	}

	/**
	 * Validates the SA policy
	 * 
	 * @param policy SAPolicy
	 * 
	 * @return validation result
	 */
	public ExtendedResult validatePolicy(BasePolicy policy)
	{
		SATokenValidationResult result = new SATokenValidationResult();

		if (policy == null)
		{
			if (log.isDebugEnabled())
			{
				log.debug("Token validation policy is null");
			}
			result.setCode(SATokenValidationResult.VALIDATION_ERR_NULL_POLICY);
			return result;
		}

		if ((policy instanceof SAPolicy) == false)
		{
			if (log.isDebugEnabled())
			{
				log.debug("Unknown Token validation policy type: " + policy.getClass().toString());
			}
			result.setCode(SATokenValidationResult.VALIDATION_ERR_UNKNOWN_POLICY_TYPE);
			return result;
		}

		result.setCode(SATokenValidationResult.VALIDATION_OK);
		return result;
	}

	/**
	 * @param policy
	 * 
	 * @return validation result
	 */
	public ExtendedResult validateSubPolicies(SAPolicy policy)
	{
		SATokenValidationResult result = new SATokenValidationResult();

		// The policy must be non-null; validate ensures this by calling validatePolicy first.
		ExpirationPolicy expirationPolicy = policy.getExpirationPolicy();
		if (expirationPolicy == null)
		{
			if (log.isDebugEnabled())
			{
				log.debug("ExpirationPolicy policy is null");
			}
			result.setCode(SATokenValidationResult.VALIDATION_ERR_NULL_POLICY);
			return result;
		}

		result.setCode(SATokenValidationResult.VALIDATION_OK);
		return result;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone()
	{
		// The clone gets its own copy of the ExpirationPolicyValidator instead of sharing this
		// one.
		return new SAPolicyValidator(this);
	}
}
