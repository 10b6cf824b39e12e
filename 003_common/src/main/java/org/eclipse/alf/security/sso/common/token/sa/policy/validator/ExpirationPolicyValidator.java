/*
 * Decides whether a token's validity window, widened by a leeway from an expiration policy,
 * contains the current time, and reports the answer as a validation result. validate reads the
 * NotBefore and NotOnOrAfter dates from the token and the leeway from the policy, then passes them
 * to isExpired for the clock arithmetic. The class keeps no instance state, so copying and cloning
 * just create a new instance.
 */
package org.eclipse.alf.security.sso.common.token.sa.policy.validator;

import java.util.Date;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.ExtendedResult;
import org.eclipse.alf.security.sso.common.token.SAToken;
import org.eclipse.alf.security.sso.common.token.SATokenValidationResult;
import org.eclipse.alf.security.sso.common.token.sa.policy.BasePolicy;
import org.eclipse.alf.security.sso.common.token.sa.policy.ExpirationPolicy;
import org.eclipse.alf.security.sso.common.util.SSOHelper;

public class ExpirationPolicyValidator extends BasePolicyValidator implements Cloneable
{	
	private static final Logger log = Logger.getLogger(ExpirationPolicyValidator.class);

	/**
	 * Constructor
	 *
	 */
	public ExpirationPolicyValidator()
	{
	}


	
	/**
	 * Copy Constructor
	 * 
	 * @param otherExpirationPolicyValidator to copy
	 */
	public ExpirationPolicyValidator(ExpirationPolicyValidator otherExpirationPolicyValidator)
	{
	}
	
	/**
	 * @param notBefore beginning of lifespan
	 * @param notOnOrAfter end of lifespan
	 * @param expirationLeewayInSec tolerance applied to both ends, in seconds
	 * 
	 * @return boolean indicator
	 */
	public boolean isExpired(Date notBefore, Date notOnOrAfter, long expirationLeewayInSec)
	{
		// The window runs from notBefore minus the leeway, inclusive, to notOnOrAfter plus the
		// leeway, exclusive; for example, 10:00:00 to 10:05:00 with a 30 second leeway gives
		// 09:59:30 to 10:05:30, so a check at 10:05:29 passes and one at 10:05:30 fails.
		long now = System.currentTimeMillis();
		long notBeforeInMillis = notBefore.getTime();
		long notOnOrAfterInMillis = notOnOrAfter.getTime();		
		
		long expirationLeewayInMillis = 0;
		// A negative leeway counts as zero, so it never narrows the window.
		if (expirationLeewayInSec < 0) {
			expirationLeewayInSec = 0;
		}
		// Above this bound, multiplying by 1000 would overflow a long, so larger leeways are
		// capped at Long.MAX_VALUE / 1000 milliseconds.
		if (expirationLeewayInSec > Long.MAX_VALUE / 1000) {
			expirationLeewayInMillis = Long.MAX_VALUE / 1000;
		} else {
			expirationLeewayInMillis = expirationLeewayInSec * 1000;
		}
		
		long notBeforeFinalInMillis = 0;
		long notOnOrAfterFinalInMillis = 0;		
		try
		{
			notBeforeFinalInMillis = SSOHelper.substractSafe(notBeforeInMillis, expirationLeewayInMillis);
			notOnOrAfterFinalInMillis = SSOHelper.addSafe(notOnOrAfterInMillis, expirationLeewayInMillis);
		}
		catch (ArithmeticException e)
		{
			log.error("Overflow error", e);
			/* Returning the worse case */
			return true;
		}
		
		if (now < notBeforeFinalInMillis)
		{
			return true;
		}
		if (now >= notOnOrAfterFinalInMillis)
		{
			return true;
		}
		return false;
	}



	@Override
	public ExtendedResult validate(SAToken satoken, BasePolicy policy)
	{
		SATokenValidationResult result = new SATokenValidationResult();
		// A policy of any other type makes this cast throw ClassCastException; a null policy gets
		// through and leaves the leeway at zero.
		ExpirationPolicy expirationPolicy = (ExpirationPolicy) policy;
		
		Date samlNotBefore = satoken.getNotBefore();
		Date samlNotOnOrAfter = satoken.getNotOnOrAfter();

		long expirationLeeway = 0;
		if (expirationPolicy != null)
		{
			expirationLeeway = expirationPolicy.getExpirationLeeway();
		}

		boolean expired = isExpired(samlNotBefore, samlNotOnOrAfter, expirationLeeway);
		// test the lifetime of the saml assertion
		if (expired)
		{
			if (log.isDebugEnabled())
			{
				log.debug("SAML validation: expired assertion: NotBefore=\"" + SSOHelper.formatInZuluTime(samlNotBefore) + "\", NotOnOrAfter=\"" + SSOHelper.formatInZuluTime(samlNotOnOrAfter) + "\"");
			}
			result.setCode(SATokenValidationResult.VALIDATION_ERR_EXPIRED);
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
		return new ExpirationPolicyValidator(this);
	}
}
