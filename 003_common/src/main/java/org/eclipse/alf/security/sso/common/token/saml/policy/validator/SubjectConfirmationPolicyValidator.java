/*
 * Checks a SAML 1 token's subject confirmation methods against the set a policy allows. The
 * generic policy is cast to its subject-confirmation form and its allowed set is read. When that
 * set is non-empty, every method the handler reports must be in it, and the first method outside
 * it ends validation with a not-allowed code. An empty allowed set means no restriction, and
 * otherwise the result ends as VALIDATION_OK.
 */
package org.eclipse.alf.security.sso.common.token.saml.policy.validator;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.ExtendedResult;
import org.eclipse.alf.security.sso.common.token.SSOTokenValidationResult;
import org.eclipse.alf.security.sso.common.token.saml.SAML1Handler;
import org.eclipse.alf.security.sso.common.token.saml.policy.BasePolicy;
import org.eclipse.alf.security.sso.common.token.saml.policy.SubjectConfirmationPolicy;

/**
 * Implements a policy validator
 */
public class SubjectConfirmationPolicyValidator extends BasePolicyValidator
{
  /** Logger */
  private static final Logger log = Logger.getLogger(SubjectConfirmationPolicyValidator.class);

  /**
   * Validate a SAML token handler and policy
   *
   * @param samlHandler
   * @param policy
   * @return a validation status
   */
  @Override
  public ExtendedResult validate(SAML1Handler samlHandler, BasePolicy policy)
  {
    // Initialize result
    SSOTokenValidationResult result = new SSOTokenValidationResult();

    // The cast throws ClassCastException if a policy of another type is passed in.
    SubjectConfirmationPolicy subjectConfirmationPolicy = (SubjectConfirmationPolicy) policy;

    // An empty allowed set skips every check, so a token with any methods, or none at all, passes.
    if (subjectConfirmationPolicy.getAllowedConformationMethods().size() > 0)
    {
      List<String> subjectConfirmationMethods = samlHandler.getSubjectConfirmationMethods();

      // A null list from the handler fails with code 30. An empty list passes, since the loop
      // below has nothing to reject.
      if (subjectConfirmationMethods == null)
      {
        if (log.isDebugEnabled())
          log.debug("Subject confirmation policy: missing token subject confirmations");

        result.setCode(30);
        return result;
      }

      Iterator<String> subjectConfirmationMethodsIt = subjectConfirmationMethods.iterator();

      if (subjectConfirmationMethodsIt != null)
      {

        while (subjectConfirmationMethodsIt.hasNext())
        {
          // get the next one
          String subjectConfirmationMethod = subjectConfirmationMethodsIt.next();

          Set<String> allowedConfirmationMethods = subjectConfirmationPolicy.getAllowedConformationMethods();

          // Each method must be in the allowed set. For example, with allowed {A, B} and token
          // methods [A, C], A passes and the method returns not-allowed at C.
          if (!allowedConfirmationMethods.contains(subjectConfirmationMethod))
          {
            if (log.isDebugEnabled())
              log.debug("Subject confirmation policy: missing token subject confirmations");

            result.setCode(SSOTokenValidationResult.VALIDATION_ERR_CONFIRMATION_METHOD_NOT_ALLOWED);
            return result;
          }
        }
      }
    }
    else
    {
      if (log.isDebugEnabled())
        log.debug("Subject confirmation policy: no allowed subject confirmation methods. Assuming all allowed");
    }

    // At this point everything was validated
    result.setCode(SSOTokenValidationResult.VALIDATION_OK);
    return result;
  }
}
