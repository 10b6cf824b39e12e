/*
 * Runs a SAML 1.x token through each enforced sub-policy of a SAML1Policy and returns an
 * SSOTokenValidationResult, or the ExtendedResult of the trust or subject-confirmation validator
 * when that one fails. Null policy, wrong policy type and null handler are rejected before the
 * enforced flag is read, so even an unenforced policy fails on a null handler. Expiration and
 * claim lifetimes turn their second counts into milliseconds through toMillis. isExpired is a
 * separate check that reuses the same leeway arithmetic without needing the policy to be enforced.
 */
package org.eclipse.alf.security.sso.common.token.saml.policy.validator;

import java.security.PublicKey;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.ExtendedResult;
import org.eclipse.alf.security.sso.common.Message;
import org.eclipse.alf.security.sso.common.RPURI;
import org.eclipse.alf.security.sso.common.http.configuration.matcher.SimpleStringMatcher;
import org.eclipse.alf.security.sso.common.token.SSOClaim;
import org.eclipse.alf.security.sso.common.token.SSOTokenPolicy;
import org.eclipse.alf.security.sso.common.token.SSOTokenValidationResult;
import org.eclipse.alf.security.sso.common.token.saml.SAML1Attribute;
import org.eclipse.alf.security.sso.common.token.saml.SAML1Handler;
import org.eclipse.alf.security.sso.common.token.saml.policy.AudienceRestrictionPolicy;
import org.eclipse.alf.security.sso.common.token.saml.policy.AuthorityBindingPolicy;
import org.eclipse.alf.security.sso.common.token.saml.policy.ClaimsPolicy;
import org.eclipse.alf.security.sso.common.token.saml.policy.ExpirationPolicy;
import org.eclipse.alf.security.sso.common.token.saml.policy.NameIdentifierPolicy;
import org.eclipse.alf.security.sso.common.token.saml.policy.SAML1Policy;
import org.eclipse.alf.security.sso.common.token.saml.policy.SubjectConfirmationPolicy;
import org.eclipse.alf.security.sso.common.token.saml.policy.TrustPolicy;
import org.eclipse.alf.security.sso.common.util.SSOHelper;
import org.eclipse.alf.security.sso.common.util.StringHelper;
import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLException;

/**
 * Validates a SAML 1.x token against a SAML1Policy. The enforced sub-policies are checked in a
 * fixed order and the first failure is returned: expiration (10), authority binding, i.e. the
 * signature (80, 90), trust (40, 180), name identifier (160, 170), subject confirmation (30, 150),
 * audience restriction (50, 60, 70) and claims (120, 130, 140). A sub-policy that is null or not
 * enforced is skipped, and a policy that is not enforced passes every token.
 */
public class SAML1PolicyValidatorImpl
{
  /** Logger */
  private static final Logger log = Logger.getLogger(SAML1PolicyValidatorImpl.class);

  /**
   * Created once per instance and reused by every validate call on it.
   */
  private TrustPolicyValidator trustPolicyValidator = new TrustPolicyValidator();

  /**
   * Created once per instance and reused by every validate call on it.
   */
  private SubjectConfirmationPolicyValidator subjectConfirmationPolicyValidator = new SubjectConfirmationPolicyValidator();

  /**
   * Validate a SAML token handler against a policy
   *
   * @param samlHandler the token
   * @param tokenPolicy the policy, a SAML1Policy
   * @return a validation status (SSOTokenValidationResult codes)
   */
  public ExtendedResult validate(SAML1Handler samlHandler, SSOTokenPolicy tokenPolicy)
  {
    // A fresh result per call, so setting its code or message does not touch any other call's
    // result.
    SSOTokenValidationResult result = new SSOTokenValidationResult();

    if (tokenPolicy == null)
    {
      result.setCode(SSOTokenValidationResult.VALIDATION_ERR_NULL_POLICY);
      return result;
    }
    if (!(tokenPolicy instanceof SAML1Policy))
    {
      log.debug("Unknown token validation policy type: " + tokenPolicy.getClass().getName());
      result.setCode(SSOTokenValidationResult.VALIDATION_ERR_UNKNOWN_POLICY_TYPE);
      return result;
    }
    if (samlHandler == null)
    {
      result.setCode(SSOTokenValidationResult.VALIDATION_ERR_NULL_HANDLER);
      return result;
    }

    SAML1Policy policy = (SAML1Policy) tokenPolicy;
    // Only reached after the three argument checks, so an unenforced policy still reports a null
    // handler.
    if (!policy.getEnforced())
    {
      result.setCode(SSOTokenValidationResult.VALIDATION_OK);
      return result;
    }

    ExpirationPolicy expirationPolicy = policy.getExpirationPolicy();
    if (expirationPolicy != null && expirationPolicy.getEnforced())
    {
      // The leeway widens the window at both ends. With a leeway of 300 seconds (300000 ms), a
      // token with NotBefore T is accepted from T - 300000 and one with NotOnOrAfter N is rejected
      // from N + 300000. A missing bound leaves that side open.
      long leewayInMillis = toMillis(expirationPolicy.getExpirationLeeway());
      long now = System.currentTimeMillis();
      Date notBefore = samlHandler.getNotBefore();
      Date notOnOrAfter = samlHandler.getNotOnOrAfter();
      if ((notBefore != null && now < SSOHelper.substractSafe(notBefore.getTime(), leewayInMillis))
        || (notOnOrAfter != null && now >= SSOHelper.addSafe(notOnOrAfter.getTime(), leewayInMillis)))
      {
        if (log.isDebugEnabled())
          log.debug("SAML validation: assertion outside its validity window: NotBefore=\"" + notBefore
            + "\", NotOnOrAfter=\"" + notOnOrAfter + "\"");
        result.setCode(SSOTokenValidationResult.VALIDATION_ERR_EXPIRED);
        return result;
      }
    }

    AuthorityBindingPolicy authorityBindingPolicy = policy.getAuthorityBindingPolicy();
    if (authorityBindingPolicy != null && authorityBindingPolicy.getEnforced())
    {
      // Authority binding is enforced here as a signature check; its int code is copied into the
      // shared result.
      int code = validateSignature(samlHandler);
      if (code != SSOTokenValidationResult.VALIDATION_OK)
      {
        result.setCode(code);
        return result;
      }
    }

    TrustPolicy trustPolicy = policy.getTrustPolicy();
    if (trustPolicy != null && trustPolicy.getEnforced())
    {
      // The trust validator's own result is returned unchanged on failure, so its code and message
      // reach the caller as that validator set them.
      ExtendedResult trustResult = trustPolicyValidator.validate(samlHandler, trustPolicy);
      if (!trustResult.isSuccess())
        return trustResult;
    }

    NameIdentifierPolicy nameIdentifierPolicy = policy.getNameIdentifierPolicy();
    if (nameIdentifierPolicy != null && nameIdentifierPolicy.getEnforced())
    {
      String nameIdentifier = samlHandler.getNameIdentifier();
      // A blank identifier fails only when the policy requires one. Otherwise it skips the format
      // check, since there is no format to judge.
      if (StringHelper.isBlank(nameIdentifier))
      {
        if (nameIdentifierPolicy.getMustInclude())
        {
          log.debug("Name identifier policy: token has no name identifier");
          result.setCode(SSOTokenValidationResult.VALIDATION_ERR_MISSING_NAME_IDENTIFIER);
          return result;
        }
      }
      else
      {
        Map<String, Set<String>> disallowed = nameIdentifierPolicy.getDisallowedNameIdentifierFormats();
        // Disallowed formats are keyed by the token's name qualifier. A qualifier with no entry,
        // or a null map, allows every format.
        Set<String> disallowedFormats = (disallowed != null) ? disallowed.get(samlHandler.getNameIdentifierQualifier()) : null;
        if (disallowedFormats != null && disallowedFormats.contains(samlHandler.getNameIdentifierFormat()))
        {
          log.debug("Name identifier policy: format \"" + samlHandler.getNameIdentifierFormat() + "\" not allowed");
          result.setCode(SSOTokenValidationResult.VALIDATION_ERR_NAME_IDENTIFIER_FORMAT_NOT_ALLOWED);
          return result;
        }
      }
    }

    SubjectConfirmationPolicy subjectConfirmationPolicy = policy.getSubjectConfirmationPolicy();
    if (subjectConfirmationPolicy != null && subjectConfirmationPolicy.getEnforced())
    {
      ExtendedResult subjectConfirmationResult = subjectConfirmationPolicyValidator.validate(samlHandler, subjectConfirmationPolicy);
      if (!subjectConfirmationResult.isSuccess())
        return subjectConfirmationResult;
    }

    AudienceRestrictionPolicy audienceRestrictionPolicy = policy.getAudienceRestrictionPolicy();
    if (audienceRestrictionPolicy != null && audienceRestrictionPolicy.getEnforced())
    {
      // The service-context RPURI of the whole policy, not of the audience sub-policy, is passed
      // as the primary allowed audience.
      int code = validateAudience(samlHandler, policy.getServiceContextRPURI(), audienceRestrictionPolicy.getAllowedAudienceMatchers());
      if (code != SSOTokenValidationResult.VALIDATION_OK)
      {
        result.setCode(code);
        return result;
      }
    }

    ClaimsPolicy claimsPolicy = policy.getClaimsPolicy();
    if (claimsPolicy != null && claimsPolicy.getEnforced())
    {
      // Claims are checked in list order and the first failing one decides the code.
      for (SSOClaim requiredClaim : claimsPolicy.getRequiredClaims())
      {
        // A null namespace is made non-null so the attribute lookup gets a usable namespace
        // argument.
        String namespace = StringHelper.toNotNullString(requiredClaim.getNamespace());
        SAML1Attribute attribute = samlHandler.getAttribute(requiredClaim.getName(), namespace);
        if (attribute == null)
        {
          log.debug("Claims policy: required claim not found: {" + namespace + "}" + requiredClaim.getName());
          result.setCode(SSOTokenValidationResult.VALIDATION_ERR_CLAIM_NOT_DEFINED);
          // The code's message is shared by every result, so the claim name goes into a copy.
          Message message = result.getMessageObject().clone();
          message.setArgs(new Object[] { requiredClaim.getName() });
          result.setMessage(message);
          return result;
        }
        Set<String> allowedValues = requiredClaim.getValues();
        // A claim with no allowed values passes on presence alone. Otherwise at least one
        // attribute value must be in the set. An attribute with a null value list fails through
        // containsAny.
        if (allowedValues != null && !allowedValues.isEmpty() && !containsAny(allowedValues, attribute.getValues()))
        {
          log.debug("Claims policy: claim " + requiredClaim.getName() + " has none of the values " + allowedValues);
          result.setCode(SSOTokenValidationResult.VALIDATION_ERR_CLAIM_VALUE_NOT_MATCHING);
          return result;
        }
        Date issueInstant = samlHandler.getIssueInstant();
        if (attribute.getLifetime() > 0 && issueInstant != null
          && System.currentTimeMillis() >= SSOHelper.addSafe(issueInstant.getTime(), toMillis(attribute.getLifetime())))
        {
          log.debug("Claims policy: claim " + requiredClaim.getName() + " expired");
          result.setCode(SSOTokenValidationResult.VALIDATION_ERR_CLAIM_EXPIRED);
          return result;
        }
      }
    }

    result.setCode(SSOTokenValidationResult.VALIDATION_OK);
    return result;
  }

  /**
   * Whether the token's NotOnOrAfter, plus the policy's expiration leeway, has passed. A token
   * without NotOnOrAfter never expires.
   *
   * @param samlHandler the token
   * @param policy the policy giving the leeway; null means the default leeway
   * @return true if the token is expired
   */
  public boolean isExpired(SAML1Handler samlHandler, SAML1Policy policy)
  {
    // Only NotOnOrAfter is considered; NotBefore plays no part in this check.
    Date notOnOrAfter = samlHandler.getNotOnOrAfter();
    if (notOnOrAfter == null)
      return false;

    // The leeway of the expiration policy applies even when that policy is not enforced; only a
    // missing policy falls back to the default.
    long leeway = ExpirationPolicy.EXPIRATION_LEEWAY_DEFAULT;
    if (policy != null && policy.getExpirationPolicy() != null)
      leeway = policy.getExpirationPolicy().getExpirationLeeway();

    return System.currentTimeMillis() >= SSOHelper.addSafe(notOnOrAfter.getTime(), toMillis(leeway));
  }

  /**
   * The assertion must be signed (else 80) and its signature must verify with the key its KeyInfo
   * names, the same key the trust policy then looks up (else 90).
   */
  private int validateSignature(SAML1Handler samlHandler)
  {
    // A null native object or one that is not an OpenSAML assertion yields the unknown-handler
    // code before any signature work.
    Object nativeObject = samlHandler.getNativeObject();
    if (!(nativeObject instanceof SAMLAssertion))
      return SSOTokenValidationResult.VALIDATION_ERR_UNKNOWN_HANDLER_TYPE;

    SAMLAssertion assertion = (SAMLAssertion) nativeObject;
    if (!assertion.isSigned())
    {
      log.error("Authority binding policy: token is not signed");
      return SSOTokenValidationResult.VALIDATION_ERR_UNSIGNED;
    }

    // The key comes from the token handler itself.
    PublicKey signatureKey = samlHandler.getSignaturePublicKey();
    if (signatureKey == null)
    {
      log.error("Authority binding policy: no key in the token signature");
      return SSOTokenValidationResult.VALIDATION_ERR_TOKEN_SECURITY_VALIDATION_FAILED;
    }

    try
    {
      // A failed verification surfaces as a SAMLException, and it maps to the same code as a
      // missing key.
      assertion.verify(signatureKey);
    }
    catch (SAMLException e)
    {
      log.error("Authority binding policy: token signature does not verify: " + e.getMessage());
      return SSOTokenValidationResult.VALIDATION_ERR_TOKEN_SECURITY_VALIDATION_FAILED;
    }
    return SSOTokenValidationResult.VALIDATION_OK;
  }

  /**
   * One of the token's audiences must be the service-context RPURI or match an allowed audience
   * matcher. A policy with neither gives 70, a token without audiences 60, no match 50.
   */
  private int validateAudience(SAML1Handler samlHandler, RPURI serviceContextRPURI, Set<SimpleStringMatcher> allowedAudienceMatchers)
  {
    boolean noMatchers = (allowedAudienceMatchers == null || allowedAudienceMatchers.isEmpty());
    if (serviceContextRPURI == null && noMatchers)
    {
      log.error("Audience restriction policy: the policy names no audience");
      return SSOTokenValidationResult.VALIDATION_ERR_INVALID_POLICY_AUDIENCE;
    }

    List<String> tokenAudiences = samlHandler.getAudienceRestrictions();
    if (tokenAudiences == null || tokenAudiences.isEmpty())
    {
      log.error("Audience restriction policy: the token names no audience");
      return SSOTokenValidationResult.VALIDATION_ERR_INVALID_TOKEN_AUDIENCE;
    }

    // Token audiences are tried in order. Each one is first compared to the RPURI's string form
    // (exact, case-sensitive) and then to every matcher, using the matcher's own ignore-case flag.
    // The first hit returns OK. With audiences [a, b] and a matcher accepting only b, success
    // comes on the second pass.
    for (String tokenAudience : tokenAudiences)
    {
      if (serviceContextRPURI != null && serviceContextRPURI.toString().equals(tokenAudience))
        return SSOTokenValidationResult.VALIDATION_OK;

      if (!noMatchers)
      {
        for (SimpleStringMatcher matcher : allowedAudienceMatchers)
        {
          if (matcher.matches(tokenAudience, matcher.getIgnoreCase()))
            return SSOTokenValidationResult.VALIDATION_OK;
        }
      }
    }

    log.error("Audience restriction policy: token audiences " + tokenAudiences + " not allowed");
    return SSOTokenValidationResult.VALIDATION_ERR_AUDIENCE_NOT_ALLOWED;
  }

  /**
   * Returns true as soon as one value of the list is allowed, and false for a null or empty list.
   */
  private static boolean containsAny(Set<String> allowedValues, List<String> values)
  {
    if (values != null)
    {
      for (String value : values)
      {
        if (allowedValues.contains(value))
          return true;
      }
    }
    return false;
  }

  /**
   * Converts seconds to milliseconds: 300 gives 300000, and a negative value gives 0. A value
   * above Long.MAX_VALUE / 1000 would overflow when multiplied by 1000, so it returns
   * Long.MAX_VALUE / 1000 instead.
   */
  private static long toMillis(long seconds)
  {
    if (seconds < 0)
      return 0;
    if (seconds > Long.MAX_VALUE / 1000)
      return Long.MAX_VALUE / 1000;
    return seconds * 1000;
  }
}
