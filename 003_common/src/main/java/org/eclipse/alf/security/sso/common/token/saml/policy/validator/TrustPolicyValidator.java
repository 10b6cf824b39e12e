/*
 * Decides whether a SAML 1 token's issuer and subject are trusted under a trust policy. When the
 * policy names certificate aliases, it also decides whether the token's keys belong to
 * certificates in configured keystores. validate runs the checks in a fixed order (issuer name,
 * issuer key, subject name, subject key) and returns at the first failure with an issuer- or
 * subject-not-allowed code, or VALIDATION_OK once all pass. Both key checks go through
 * validateSignaturePublicKey, which finds each selector's keystore in the registry held by the
 * policy's context, scans the aliases the selector accepts, skips certificates outside their
 * validity period and compares public keys.
 */
package org.eclipse.alf.security.sso.common.token.saml.policy.validator;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.ExtendedResult;
import org.eclipse.alf.security.sso.common.http.configuration.matcher.SimpleStringMatcher;
import org.eclipse.alf.security.sso.common.keystore.KeystoreProvider;
import org.eclipse.alf.security.sso.common.keystore.KeystoreProviderRegistry;
import org.eclipse.alf.security.sso.common.token.SSOTokenValidationResult;
import org.eclipse.alf.security.sso.common.token.saml.SAML1Handler;
import org.eclipse.alf.security.sso.common.token.saml.policy.BasePolicy;
import org.eclipse.alf.security.sso.common.token.saml.policy.TrustPolicy;
import org.eclipse.alf.security.sso.common.util.StringHelper;

/**
 * Implements a policy validator
 */
public class TrustPolicyValidator extends BasePolicyValidator
{
  /** Logger */
  private static final Logger log = Logger.getLogger(TrustPolicyValidator.class);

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
    TrustPolicy trustPolicy = (TrustPolicy) policy;

    // One registry, taken from the policy's context policy, serves both the issuer and the subject
    // key checks below.
    KeystoreProviderRegistry keystoreProviderRegistry = trustPolicy.getContextPolicy().getKeystoreProviderRegistry();

    if (trustPolicy != null)
    {
      // Validate the token issuer
      String tokenIssuer = samlHandler.getIssuer();

      // A blank issuer fails at once as issuer-not-allowed, before any matcher is consulted.
      if (StringHelper.isBlank(tokenIssuer))
      {
        log.error("Trust policy validator: token missing issuer attribute");

        result.setCode(SSOTokenValidationResult.VALIDATION_ERR_ISSUER_NOT_ALLOWED);
        return result;
      }

      log.debug("Trust policy validator: Validating token issuer \"" + tokenIssuer + "\"");

      // Check for assertion Issuer
      Set<SimpleStringMatcher> trustedIssuerURIMatchers = trustPolicy.getTrustedIssuerURIMatchers();

      // One matcher accepting the issuer is enough. With an empty matcher set the flag stays
      // false, so every issuer is rejected.
      boolean trustedIssuerURIMatches = false;

      for (SimpleStringMatcher trustedIssuerURIMatcher : trustedIssuerURIMatchers)
      {
        if (trustedIssuerURIMatcher.matches(tokenIssuer))
        {
          trustedIssuerURIMatches = true;
          break;
        }
      }

      if (!trustedIssuerURIMatches)
      {
        log.error("Trust policy validator: Issuer \"" + tokenIssuer + "\" is not on the trusted list");

        result.setCode(SSOTokenValidationResult.VALIDATION_ERR_ISSUER_NOT_ALLOWED);
        return result;
      }

      // Issuer key checks run only when certificate alias selectors are configured. With none, any
      // issuer that passed the name check is accepted without comparing keys.
      if (trustPolicy.getTrustedIssuerCertificateAliases().size() > 0)
      {
        // Validate the certificate on the request
        PublicKey pk = samlHandler.getSignaturePublicKey();

        // A bare public key from the signature is used when present. Only when it is absent are
        // the signature's certificates tried.
        if (pk == null)
        {
          List<X509Certificate> signatureCertificatesList = samlHandler.getSignatureCertificates();

          Iterator<X509Certificate> certIt = signatureCertificatesList.iterator();

          List<TrustPolicy.TrustedCertsSelector> aliasMatchers = trustPolicy.getTrustedIssuerCertificateAliases();

          boolean trusted = false;

          if (certIt == null)
          {
            log.error("Trust policy validator: no signature crypto material can be found");

            result.setCode(SSOTokenValidationResult.VALIDATION_ERR_ISSUER_NOT_ALLOWED);
            return result;
          }

          while (certIt.hasNext())
          {
            X509Certificate cert = certIt.next();

            // One matching certificate is enough. For example, with three certificates where the
            // second matches, the third is never examined.
            if (validateSignaturePublicKey(keystoreProviderRegistry, aliasMatchers, cert.getPublicKey()) == true)
            {
              trusted = true;
              break;
            }
          }

          if (!trusted)
          {
            log.debug("Trust policy validator: the public key found in token signature certificate not on the trusted list");

            result.setCode(SSOTokenValidationResult.VALIDATION_ERR_ISSUER_NOT_ALLOWED);
            return result;
          }
        }
        else
        {
          List<TrustPolicy.TrustedCertsSelector> aliasMatchers = trustPolicy.getTrustedIssuerCertificateAliases();

          // A key-only signature must match a trusted keystore certificate directly.
          if (!validateSignaturePublicKey(keystoreProviderRegistry, aliasMatchers, pk))
          {
            if (log.isDebugEnabled())
              log.debug("Trust policy validator: the public key found in token signature not on the trusted list");

            result.setCode(SSOTokenValidationResult.VALIDATION_ERR_ISSUER_NOT_ALLOWED);
            return result;
          }
        }
      }
      else
      {
        log.debug("Trust policy validator: empty trusted issuer certificates list: no signature policy validation performed");
      }

      // Token successfully validated for allowed issuer
      // Check the subject
      String tokenSubject = samlHandler.getNameIdentifier();

      // A blank subject fails as subject-not-allowed, and this check is reached only after the
      // issuer passed.
      if (StringHelper.isBlank(tokenSubject))
      {
        log.error("Trust policy validator: token missing subject");

        result.setCode(SSOTokenValidationResult.VALIDATION_ERR_SUBJECT_NOT_ALLOWED);
        return result;
      }

      log.debug("Trust policy validator: Validating token subject \"" + tokenSubject + "\"");

      // Check for assertion subject
      Set<SimpleStringMatcher> trustedSubjectNameMatchers = trustPolicy.getTrustedSubjectNameMatchers();

      // Subject names follow the same rule as issuers: any matcher accepting the name is enough,
      // and an empty matcher set rejects every subject.
      boolean trustedSubjectNameMatches = false;

      for (SimpleStringMatcher trustedSubjectNameMatcher : trustedSubjectNameMatchers)
      {
        if (trustedSubjectNameMatcher.matches(tokenSubject))
        {
          trustedSubjectNameMatches = true;
          break;
        }
      }

      if (!trustedSubjectNameMatches)
      {
        log.error("Trust policy validator: Subject \"" + tokenSubject + "\" is not on the trusted list");

        result.setCode(SSOTokenValidationResult.VALIDATION_ERR_SUBJECT_NOT_ALLOWED);
        return result;
      }

      // Subject key checks run only when subject certificate selectors are configured, and they
      // use a separate selector list from the issuer's.
      if (trustPolicy.getTrustedSubjectCertificateAliases().size() > 0)
      {
        // Validate the certificate on the request
        PublicKey pk = samlHandler.getSubjectPublicKey();

        // The subject's own public key is preferred. The subject certificate's key is the
        // fallback, and having neither fails the token.
        if (pk != null)
        {
          List<TrustPolicy.TrustedCertsSelector> aliasMatchers = trustPolicy.getTrustedSubjectCertificateAliases();

          if (!validateSignaturePublicKey(keystoreProviderRegistry, aliasMatchers, pk))
          {
            result.setCode(SSOTokenValidationResult.VALIDATION_ERR_SUBJECT_NOT_ALLOWED);
            return result;
          }
        }
        else
        {
          Certificate cert = samlHandler.getSubjectX509Certificate();

          List<TrustPolicy.TrustedCertsSelector> aliasMatchers = trustPolicy.getTrustedSubjectCertificateAliases();

          if (cert == null)
          {
            log.error("Trust policy validator: no subject crypto material can be found");

            result.setCode(SSOTokenValidationResult.VALIDATION_ERR_SUBJECT_NOT_ALLOWED);
            return result;
          }

          // The certificate's key goes through the same keystore comparison as a bare key would.
          if (!validateSignaturePublicKey(keystoreProviderRegistry, aliasMatchers, cert.getPublicKey()))
          {
            log.error("Trust policy validator: subject crypto material doesn't match any on the allowed list");

            result.setCode(SSOTokenValidationResult.VALIDATION_ERR_SUBJECT_NOT_ALLOWED);
            return result;
          }
        }
      }
      else
      {
        if (log.isDebugEnabled())
          log.debug("Trust policy validator: empty trusted subject certificates list: no signature policy validation performed");
      }
    }
    // At this point everything was validated
    result.setCode(SSOTokenValidationResult.VALIDATION_OK);
    return result;
  }

  /**
   * Returns true as soon as any certificate reachable through the selectors is currently valid and
   * has a key equal to the token's key. A null argument, an unknown keystore id, a provider
   * without a keystore, a KeyStoreException, or running through every selector without an equal
   * key all give false.
   */
  protected boolean validateSignaturePublicKey(KeystoreProviderRegistry keystoreProviderRegistry,
    List<TrustPolicy.TrustedCertsSelector> trustedCertificateAliasMatchers, PublicKey tokenSignaturePublicKey)
  {
    if (trustedCertificateAliasMatchers == null)
    {
      log.error("Trust policy validator: null list of trusted certificate alias matchers");
      return false;
    }

    if (tokenSignaturePublicKey == null)
    {
      log.error("Trust policy validator: null token public key");
      return false;
    }

    if (keystoreProviderRegistry == null)
    {
      log.error("Trust policy validator: null keystore");
      return false;
    }

    Iterator<TrustPolicy.TrustedCertsSelector> it = trustedCertificateAliasMatchers.iterator();

    // Iterate over trusted certificate alias matchers

    while (it.hasNext())
    {
      TrustPolicy.TrustedCertsSelector aliasMatcher = it.next();

      try
      {
        // Each selector names its own keystore by id, so selectors may point into different
        // keystores. A failure with one selector is logged and the loop moves on to the next.
        KeystoreProvider keystoreProvider = keystoreProviderRegistry.getKeystoreProvider(aliasMatcher.getKeystoreId());

        KeyStore ks = null;

        if (keystoreProvider != null)
        {
          if ((ks = keystoreProvider.getKeystore()) != null)
          {
            SimpleStringMatcher matcher = aliasMatcher.getAliasMatcher();

            X509Certificate cert = null;

            boolean foundMatch = false;

            // Every alias in the keystore is tested against this selector's matcher. Several
            // aliases may match, and each is tried in the keystore's enumeration order.
            for (Enumeration<String> aliasesEnum = ks.aliases(); aliasesEnum.hasMoreElements();)
            {
              String matchingAlias = aliasesEnum.nextElement();

              // Test if matcher matches current alias
              if (matcher.matches(matchingAlias, true))
              {
                // The flag records that an alias matched even if its certificate is skipped later,
                // so the warning below fires only when no alias matched at all.
                foundMatch = true;

                cert = (X509Certificate) ks.getCertificate(matchingAlias);

                try
                {
                  // checkValidity compares against the current time. An expired or not-yet-valid
                  // certificate is skipped with continue, which moves on to the next alias rather
                  // than abandoning the selector.
                  cert.checkValidity();
                }
                catch (CertificateExpiredException e)
                {
                  log.warn("Found matching certificate but it is expired, skipping it: " + matchingAlias);
                  continue;
                }
                catch (CertificateNotYetValidException e)
                {
                  log.warn("Found matching certificate but it is not yet valid, skipping it: " + matchingAlias);
                  continue;
                }

                // PublicKey.equals decides the match, so the token must carry the same key as the
                // stored certificate. The first equal key returns true at once.
                if (cert.getPublicKey().equals(tokenSignaturePublicKey))
                {
                  if (log.isDebugEnabled())
                    log.debug("Trust policy validator: public key with alias \"" + matchingAlias + "\" matched successfully");

                  return true;
                }
              }
            }

            if (!foundMatch)
            {
              // no matching public key could be found
              log.warn("Trust policy validator: no matches for trusted alias matcher \"" + matcher + "\" in keystore id \""
                + aliasMatcher.getKeystoreId() + "\"");
            }
          }
          else
          {
            log.error("Trust policy validator: keystore provider does not have a matching keystore: "
              + aliasMatcher.getKeystoreId());
          }
        }
        else
        {
          log.error("Trust policy validator: failed to find keystore with name: " + aliasMatcher.getKeystoreId());
        }
      }
      catch (KeyStoreException e)
      {
        // A KeyStoreException from listing aliases or reading a certificate abandons only the
        // current selector.
        log.error("Trust policy validator: exception while looking up alias matcher \"" + aliasMatcher + "\" from keystore",
          e);
      }
    }

    // got to the end of both loops: could not find a match
    return false;
  }
}
