/*
 * Requests SSO tokens from a WS-Trust security token service (STS) for the gatekeeper. Each of the
 * four public entry points resolves configuration in the same order: the gatekeeper config, then a
 * syntax check of the relying party URI, then the service config, then the core config, and in
 * three of them a principal endorsement config built from the gatekeeper and service PKI configs.
 * Each then calls one of the private internalRequestSecurityToken overloads. The username overload
 * wraps the name and password into credentials and hands off to the credentials overload. That
 * overload builds the RST issue request and its SOAP security header, sends it through
 * RSTCallProxy and turns the response into an SSOToken. The only shared state is the static
 * logger, so calls are independent of one another.
 */
package org.eclipse.alf.security.sso.server.gatekeeper;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.RPURI;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.credentials.AuthnCredentialsFactory;
import org.eclipse.alf.security.sso.common.credentials.EndorsedPrincipalCredentials;
import org.eclipse.alf.security.sso.common.credentials.IAuthnCredentials;
import org.eclipse.alf.security.sso.common.credentials.NTLMCredentials;
import org.eclipse.alf.security.sso.common.credentials.UsernamePasswordCredentials;
import org.eclipse.alf.security.sso.common.credentials.X509Credentials;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfig;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfigConstants;
import org.eclipse.alf.security.sso.common.http.configuration.PKIConfig;
import org.eclipse.alf.security.sso.common.http.configuration.PKIConfigData;
import org.eclipse.alf.security.sso.common.http.configuration.PrincipalEndorsmentConfig;
import org.eclipse.alf.security.sso.common.keystore.KeystoreProvider;
import org.eclipse.alf.security.sso.common.token.SSOClaim;
import org.eclipse.alf.security.sso.common.token.SSOTicketTypes;
import org.eclipse.alf.security.sso.common.token.SSOToken;
import org.eclipse.alf.security.sso.common.token.SSOTokenFactory;
import org.eclipse.alf.security.sso.common.token.SSOTokenTicketType;
import org.eclipse.alf.security.sso.common.util.StringHelper;
import org.eclipse.alf.security.sso.common.ws.client.RSTCallProxy;
import org.eclipse.alf.security.sso.common.ws.client.message.trust.issue.RSTIssueRequest;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.SecurityToken;
import org.eclipse.alf.security.sso.common.ws.model.trust.element.RequestSecurityTokenResponse;
import org.eclipse.alf.security.sso.server.gatekeeper.config.GatekeeperConfig;
import org.eclipse.alf.security.sso.server.gatekeeper.config.GatekeeperServiceConfig;
import org.eclipse.alf.security.sso.server.gatekeeper.soap.secctx.SecCtxSTSTokenExchange;

/**
 * Class WSTrustClientHelper
 *
 * Helper class to request security tokens from STS.
 */
public class WSTrustClientHelper {

    /**
     * log
     */
    static private final Logger log = Logger.getLogger(WSTrustClientHelper.class);

    /**
     * Issues a token for a username with a null password, plus an endorsement config so the
     * request can carry the gatekeeper's endorsing credentials and signature. If the factory
     * returns plain UsernamePasswordCredentials, the null password makes the internal request send
     * the user as a delegated token rather than as a header credential. Returns the token's string
     * form, or null when no token comes back.
     */
    public static String getSSOTokenWithUsernameOnly(
            RequestContext requestContext,
            String username,
            String loginAsUsername,
            SSOTokenTicketType ticketType,
            String rpuri) throws SSOException {

        //Get gatekeeper config
        GatekeeperConfig gatekeeperConfig = null;
        // Any non-null context supplies the gatekeeper config, even when that config is null; the
        // password variant falls back to the global config in that case.
        if (requestContext != null) {
            gatekeeperConfig = requestContext.getGatekeeperConfig();
        } else {
            gatekeeperConfig = GatekeeperGlobalContext.getGatekeeperConfig();
        }

        try {
            if (StringHelper.isNotBlank(rpuri)) {
                // When a request context carries a service config, the caller's rpuri is only syntax-checked
                // here and then replaced by the service config's own URI below. A blank rpuri
                // skips the check entirely.
                new RPURI(rpuri);
            }
        } catch (SSOException e) {
            // The parse failure is chained as the cause so the reason the URI was rejected stays
            // in the log and the rethrown exception.
            String errorMessage = "Invalid relying party URI: \"" + rpuri + "\"";
            log.error(errorMessage, e);
            throw new SSOException(errorMessage, e);
        }

        GatekeeperServiceConfig serviceConfig = null;
        // A context's service config takes precedence over a lookup; without one, the rpuri
        // argument is the key into the gatekeeper's service table.
        if (requestContext != null && requestContext.getServiceConfig() != null) {
            serviceConfig = requestContext.getServiceConfig();
            // The caller's rpuri is overwritten, so the token's AppliesTo comes from the
            // context's service config when it has one, not from the argument.
            rpuri = serviceConfig.getRpuri().toString();
        } else if (rpuri != null) {
            // A null rpuri skips the lookup, leaving serviceConfig null so the next check reports
            // the failure.
            serviceConfig = gatekeeperConfig.getServiceConfigByRPURI(rpuri);
        }

        if (serviceConfig == null) {
            String errorMessage = "Failed to find matching configuration for relying party: \"" + rpuri + "\"";
            log.error(errorMessage);
            throw new SSOException(errorMessage);
        }

        CoreConfig coreConfig = null;
        // With a context, its core config is used as-is; the service's default core config is used
        // only when there is no context.
        if (requestContext != null) {
            coreConfig = requestContext.getCoreConfig();
        } else {
            coreConfig = serviceConfig.getDefaultCoreConfig();
        }
        if (coreConfig == null) {
            String errorMessage = "Invalid configuration object for relying party: \"" + rpuri + "\"";
            log.error(errorMessage);
            throw new SSOException(errorMessage);
        }

        // The core config merges the gatekeeper-wide and service-specific PKI settings into the
        // endorsement config; it may hold endorsing username credentials and a signature config,
        // and both are applied to the SOAP header later.
        PKIConfig gatekeeperPKIConfig = gatekeeperConfig.getPkiConfig();
        PKIConfig servicePKIConfig = serviceConfig.getPkiConfig();
        PrincipalEndorsmentConfig principalEndorsmentConfig =  coreConfig.getPrincipalEndorsmentConfig(gatekeeperPKIConfig, servicePKIConfig);

        // Passing null for the STS endpoint and the lifetime makes the internal request use the
        // core config's STS URL and its SecurityTokenTTL.
        SSOToken token = internalRequestSecurityToken(
                username,
                null,
                loginAsUsername,
                ticketType,
                rpuri,
                null,
                null,
                coreConfig,
                principalEndorsmentConfig);

        // Converts to the string form callers pass along, and passes a null token through
        // unchanged.
        if (token != null) {
            return token.toString();
        }
        return null;
    }

    /**
     * Same resolution steps as the username-only variant, but a context member that is null falls
     * back to the global or default config. No endorsement config is passed, so no endorsing token
     * is added and the request is not signed.
     */
    public static String getSSOTokenWithUsernameAndPassword(
            RequestContext requestContext,
            String username,
            String password,
            String loginAsUsername,
            SSOTokenTicketType ticketType,
            String rpuri) throws SSOException {

        //Get gatekeeper config
        GatekeeperConfig gatekeeperConfig = null;
        if (requestContext != null && requestContext.getGatekeeperConfig() != null) {
            gatekeeperConfig = requestContext.getGatekeeperConfig();
        } else {
            gatekeeperConfig = GatekeeperGlobalContext.getGatekeeperConfig();
        }

        try {
            if (StringHelper.isNotBlank(rpuri)) {
                new RPURI(rpuri);
            }
        } catch (SSOException e) {
            String errorMessage = "Invalid relying party URI: \"" + rpuri + "\"";
            log.error(errorMessage, e);
            throw new SSOException(errorMessage, e);
        }

        GatekeeperServiceConfig serviceConfig = null;
        if (requestContext != null && requestContext.getServiceConfig() != null) {
            serviceConfig = requestContext.getServiceConfig();
            rpuri = serviceConfig.getRpuri().toString();
        } else if (rpuri != null) {
            serviceConfig = gatekeeperConfig.getServiceConfigByRPURI(rpuri);
        }

        if (serviceConfig == null) {
            String errorMessage = "Failed to find matching configuration for relying party: \"" + rpuri + "\"";
            log.error(errorMessage);
            throw new SSOException(errorMessage);
        }

        CoreConfig coreConfig = null;
        if (requestContext != null && requestContext.getCoreConfig() != null) {
            coreConfig = requestContext.getCoreConfig();
        } else {
            coreConfig = serviceConfig.getDefaultCoreConfig();
        }
        if (coreConfig == null) {
            String errorMessage = "Invalid configuration object for relying party: \"" + rpuri + "\"";
            log.error(errorMessage);
            throw new SSOException(errorMessage);
        }

        // The non-null password normally places the user's credentials directly in the security
        // header for the STS to authenticate.
        SSOToken token = internalRequestSecurityToken(
                username, password, loginAsUsername,
                ticketType, rpuri, null, null, coreConfig, null);
        return token.toString();
    }


    /**
     * Takes credentials that are already built (NTLM, endorsed principal, X.509 and so on) and
     * always asks for a TGT with no login-as claim, using the service's endorsement settings.
     */
    public static SSOToken getSSOTokenWithExpiredToken(
            RequestContext requestContext,
            IAuthnCredentials subjectCredentials,
            String rpuri) throws SSOException {

        //Get gatekeeper config
        GatekeeperConfig gatekeeperConfig = null;
        if (requestContext != null) {
            gatekeeperConfig = requestContext.getGatekeeperConfig();
        } else {
            gatekeeperConfig = GatekeeperGlobalContext.getGatekeeperConfig();
        }

        try {
            if (StringHelper.isNotBlank(rpuri)) {
                new RPURI(rpuri);
            }
        } catch (SSOException e) {
            String errorMessage = "Invalid relying party URI: \"" + rpuri + "\"";
            log.error(errorMessage, e);
            throw new SSOException(errorMessage, e);
        }


        GatekeeperServiceConfig serviceConfig = null;
        // Any non-null context supplies the service config and replaces the rpuri, with no
        // fallback to a lookup by URI.
        if (requestContext != null) {
            serviceConfig = requestContext.getServiceConfig();
            rpuri = serviceConfig.getRpuri().toString();
        } else if (rpuri != null) {
            serviceConfig = gatekeeperConfig.getServiceConfigByRPURI(rpuri);
        }

        if (serviceConfig == null) {
            String errorMessage = "Failed to find matching configuration for relying party: \"" + rpuri + "\"";
            log.error(errorMessage);
            throw new SSOException(errorMessage);
        }

        CoreConfig coreConfig = null;
        if (requestContext != null) {
            coreConfig = requestContext.getCoreConfig();
        } else {
            coreConfig = serviceConfig.getDefaultCoreConfig();
        }
        if (coreConfig == null) {
            String errorMessage = "Invalid configuration object for relying party: \"" + rpuri + "\"";
            log.error(errorMessage);
            throw new SSOException(errorMessage);
        }

        PKIConfig gatekeeperPKIConfig = gatekeeperConfig.getPkiConfig();
        PKIConfig servicePKIConfig = serviceConfig.getPkiConfig();
        PrincipalEndorsmentConfig principalEndorsmentConfig =  coreConfig.getPrincipalEndorsmentConfig(gatekeeperPKIConfig, servicePKIConfig);

        // The ticket type is fixed to TGT whatever kind of token the caller had before.
        return internalRequestSecurityToken(subjectCredentials, null, SSOTicketTypes.TGT, rpuri, null, null, coreConfig, principalEndorsmentConfig);
    }


    /**
     * Re-issues a token for the subject of an expired token, keeping its ticket type and the
     * length of its validity window, under the endorsement settings of the resolved service.
     */
    public static SSOToken requestSSOTokenWithExpiredToken(
            RequestContext requestContext,
            SSOToken expiredToken,
            String rpuri) throws SSOException {

        //Get gatekeeper config
        GatekeeperConfig gatekeeperConfig = null;
        if (requestContext != null) {
            gatekeeperConfig = requestContext.getGatekeeperConfig();
        } else {
            gatekeeperConfig = GatekeeperGlobalContext.getGatekeeperConfig();
        }

        try {
            if (StringHelper.isNotBlank(rpuri)) {
                new RPURI(rpuri);
            }
        } catch (SSOException e) {
            String errorMessage = "Invalid relying party URI: \"" + rpuri + "\"";
            log.error(errorMessage, e);
            throw new SSOException(errorMessage, e);
        }

        // Get service configuration
        GatekeeperServiceConfig serviceConfig = null;
        if (requestContext != null) {
            serviceConfig = requestContext.getServiceConfig();
            rpuri = serviceConfig.getRpuri().toString();
        } else if (rpuri != null) {
            serviceConfig = gatekeeperConfig.getServiceConfigByRPURI(rpuri);
        }

        if (serviceConfig == null) {
            String errorMessage = "Failed to find matching configuration for relying party: \"" + rpuri + "\"";
            log.error(errorMessage);
            throw new SSOException(errorMessage);
        }

        //Get core configuration
        CoreConfig coreConfig = null;
        if (requestContext != null) {
            coreConfig = requestContext.getCoreConfig();
        } else {
            coreConfig = serviceConfig.getDefaultCoreConfig();
        }
        if (coreConfig == null) {
            String errorMessage = "Invalid configuration object for relying party: \"" + rpuri + "\"";
            log.error(errorMessage);
            throw new SSOException(errorMessage);
        }

        PKIConfig gatekeeperPKIConfig = gatekeeperConfig.getPkiConfig();
        PKIConfig servicePKIConfig = serviceConfig.getPkiConfig();
        PrincipalEndorsmentConfig principalEndorsmentConfig =  coreConfig.getPrincipalEndorsmentConfig(gatekeeperPKIConfig, servicePKIConfig);

        //Token validity span, converted from ms to seconds
        Long lifetime = new Long((expiredToken.getNotOnOrAfter().getTime() - expiredToken.getNotBefore().getTime()) / 1000L);
        // Example: notOnOrAfter minus notBefore of 3,600,000 ms gives 3600 seconds, so the STS is
        // asked for another 3600 s. A window under one second truncates to 0, and the internal
        // request then falls back to the configured TTL.
        return internalRequestSecurityToken(expiredToken.getSubjectName(), null, null, expiredToken.getTicketType(), rpuri, null, lifetime, coreConfig, principalEndorsmentConfig);
    }


    /**
     * Adapter for callers that hold a plain username and password; it builds the credentials and
     * delegates all request handling to the credentials overload.
     */
    private static SSOToken internalRequestSecurityToken(
            String username,
            String password,
            String loginAsUsername,
            SSOTokenTicketType ticketType,
            String rpuri,
            String stsEPR,
            Long requestedLifetimeInSec,
            CoreConfig coreConfig,
            PrincipalEndorsmentConfig principalEndorsmentConfig) throws SSOException {
    	
    	// A null password is passed through as-is, and the credentials overload later uses it to
    	// choose between a header credential and a delegated token.
    	IAuthnCredentials subjectCredentials = AuthnCredentialsFactory.getInstance().createUsernamePasswordCredentials(username, password);
    	SSOToken newToken = internalRequestSecurityToken(subjectCredentials, loginAsUsername, ticketType, rpuri, stsEPR, requestedLifetimeInSec, coreConfig, principalEndorsmentConfig);
    	
    	return newToken;
    }

    
    /**
     * Builds and sends one WS-Trust issue request. The endpoint and lifetime are resolved first,
     * then the endorsement header and signing are set up, then the subject credentials are placed
     * in the request, and the proxy call comes last.
     */
    private static SSOToken internalRequestSecurityToken(
            IAuthnCredentials subjectCredentials,
            String loginAsUsername,
            SSOTokenTicketType ticketType,
            String rpuri,
            String stsEPR,
            Long requestedLifetimeInSec,
            CoreConfig coreConfig,
            PrincipalEndorsmentConfig principalEndorsmentConfig) throws SSOException {

        //Prepare WS-Trust SOAP client
        SecCtxSTSTokenExchange securityContext = new SecCtxSTSTokenExchange();
        // A fresh request and security context are created on every call, so no header elements or
        // settings carry over between requests.
        RSTIssueRequest request = new RSTIssueRequest();
        RSTCallProxy soapClient = null;


        //Get security token configuration
        String stsConfigURL = coreConfig.getParameter("SecurityTokenService", "http://localhost/TokenService/services/Trust");
        // Config keys fall back to built-in defaults, so a missing entry still yields a usable
        // lifetime and timeout.
        long configLifetime = coreConfig.getLongParameter("SecurityTokenTTL", CoreConfigConstants.SECURITY_TOKEN_TTL_DEFAULT);
        int socketTimeout = coreConfig.getIntParameter("SecurityTokenServiceSocketTimeout", CoreConfigConstants.STS_SOCKET_TIMEOUT_DEFAULT);
        String epr = null;

        // An explicit endpoint wins over the configured one. The URL constructor only checks
        // syntax and opens no connection.
        if (StringHelper.isNotBlank(stsEPR)) {
            try {
                new URL(stsEPR);
                epr = stsEPR;
            } catch (MalformedURLException e) {
                String errorMessage = "Invalid STS EPR:" + stsEPR;
                log.error(errorMessage, e);
                throw new SSOException(errorMessage, e);
            }
        }

        // Reached only when no explicit endpoint was given. The config value defaults to a
        // localhost URL, so it is blank only if configured blank.
        if (StringHelper.isBlank(epr) && StringHelper.isNotBlank(stsConfigURL)) {
            try {
                new URL(stsConfigURL);
                epr = stsConfigURL;
            } catch (MalformedURLException e) {
                String errorMessage = "Invalid STS EPR:" + stsConfigURL;
                log.error(errorMessage, e);
                throw new SSOException(errorMessage, e);
            }
        }
        // Both sources blank leaves no endpoint to call, so the request stops before anything is
        // built.
        if (StringHelper.isBlank(epr)) {
            String errorMessage = "STS URL not specified";
            log.error(errorMessage);
            throw new SSOException(errorMessage);
        }

        //Get lifetime
        Long lifetimeInSec = null;
        // Example: a requested 3600 is used as-is, while a request of null, 0 or -5 falls back to
        // configLifetime.
        if (requestedLifetimeInSec != null && requestedLifetimeInSec > 0L) {
            lifetimeInSec = requestedLifetimeInSec;
        }
        if (lifetimeInSec == null) {
            lifetimeInSec = configLifetime;
        }

        //Setup principal endorsment
        if (principalEndorsmentConfig != null) {
            //Username endorsment
            UsernamePasswordCredentials endorsingUsernameCredentials = principalEndorsmentConfig.getUsernamePasswordCredentials();	//XXX shouldn't use UsernamePasswordCredentials but either a specific EndorsementCredentials class or a direct SecurityToken
            // The endorsing username and the signature config are independent, so either, both or
            // neither may be applied.
            PKIConfigData signatureConfig = principalEndorsmentConfig.getSignatureConfig();

            // The endorsing token goes into the SOAP security header alongside the subject, where
            // it identifies who vouches for the principal.
            if (endorsingUsernameCredentials != null) {
                SecurityToken endorsingUsernameToken = endorsingUsernameCredentials.toSecurityToken();
                securityContext.addElementToSecurityHeader(endorsingUsernameToken.toOM());
            }

            //Sig config
            if (signatureConfig != null) {
                //Get keystore provider
                String keystoreId = signatureConfig.getKeystoreId();
                KeystoreProvider ksProvider = null;

                // An explicitly named keystore is tried first; a blank id or an unknown id falls
                // through to the default provider.
                if (StringHelper.isNotBlank(keystoreId)) {
                    ksProvider = coreConfig.getKeystoreProvider(keystoreId);
                }

                if (ksProvider == null) {
                    ksProvider = coreConfig.getDefaultKeystoreProvider();
                }
                if (ksProvider == null) {
                    // The message shows "(default)" only for a null id; a blank id is printed as
                    // it is.
                    String errorMessage = "Failed to locate keystore with id " + (keystoreId == null ? "(default)" : keystoreId);
                    log.error(errorMessage);
                    throw new SSOException(errorMessage);
                }

                // Turns on signing of the request with the chosen keystore, certificate alias, key
                // password and certificate inclusion method from the signature config.
                securityContext.setDoSignature();
                securityContext.setKeystoreProvider(ksProvider);
                securityContext.setSigCertAlias(signatureConfig.getCertAlias());
                securityContext.setSigKeyPass(signatureConfig.getKeyPass());
                securityContext.setSigCertInclusionMethod(signatureConfig.getCertInclusionMethod());
            }
        }

        //End principal endorsment

        //Configure request
        if (subjectCredentials instanceof UsernamePasswordCredentials) {
            // NTLM and endorsed-principal credentials sit inside the UsernamePasswordCredentials
            // branch and are tested before the password check, so they are always delegated even
            // if they carry a password. Credentials of any other type match no branch, and no
            // subject is added to the request.
            if (subjectCredentials instanceof NTLMCredentials) {
                //NTLM
                request.setDelegateToSecurityToken(subjectCredentials.toSecurityToken());
            } else if (subjectCredentials instanceof EndorsedPrincipalCredentials) {
                //Endorsed principal (via WS-Trust external integration but no signature), as opposed to plain Username present on MSH (still Endorsed)
                request.setDelegateToSecurityToken(subjectCredentials.toSecurityToken());
            } else {
                // A present password means the STS authenticates the user directly from the
                // header. A null password means the gatekeeper vouches for the user, so the name
                // is sent as a delegated token instead.
                String password = ((UsernamePasswordCredentials)subjectCredentials).getPassword();
                if (password != null) {
                    //Regular WS-Trust token
                    securityContext.addElementToSecurityHeader(subjectCredentials.toOMElement());
                } else {
                    //Endorsed principal (coming from usernameToken on MSH)
                    request.setDelegateToSecurityToken(subjectCredentials.toSecurityToken());
                }
            }
        } else if (subjectCredentials instanceof X509Credentials) {
            //Endorsed X.509 certificate
            request.setDelegateToSecurityToken(subjectCredentials.toSecurityToken());
        }

        // Attached after all header elements and signature settings are in place, so everything
        // configured above goes out with the request.
        request.setSecurityContext(securityContext);

        // AppliesTo carries the rpuri the caller resolved, which may be the service config's URI
        // rather than the caller's argument.
        request.setAppliesTo(rpuri);
        request.setTicketType(ticketType);
        request.setEpr(epr);
        request.setTtl(lifetimeInSec);

        // The login-as claim is added only when a name is given; it travels under the fixed ALF
        // request-claims namespace.
        if (loginAsUsername != null) {
            SSOClaim loginAsClaim = SSOTokenFactory.createSSOClaim("LoginAs", "http://www.eclipse.org/alf/sso/1.0/request/claims", loginAsUsername);
            request.addClaim(loginAsClaim);
        }

        try {
            // A new proxy is built from the core config's WS-Trust client settings on every call;
            // a failure is rethrown with a clearer message and the original as its cause.
            soapClient = new RSTCallProxy(coreConfig.getWSTrustClientConfiguration());
        } catch (SSOException e) {
            String errorMessage = "Error creating RST call proxy";
            log.error(errorMessage, e);
            throw new SSOException(errorMessage, e);
        }
        
        // Only negative values are replaced with the default; a configured 0 is kept as it is.
        if (socketTimeout < 0) socketTimeout=CoreConfigConstants.STS_SOCKET_TIMEOUT_DEFAULT; // fall back to default on negative value
        // Example: a configured 30 seconds becomes 30000 ms on the proxy.
        soapClient.setTimeOutInMilliSeconds(socketTimeout*1000);	//configured timeout in secs, converted to ms
        // Blocks until the STS responds or the timeout expires.
        RequestSecurityTokenResponse rstr = soapClient.invoke(request);
        // The issued token is taken from the response's RequestedSecurityToken element and turned
        // into an SSOToken.
        return SSOTokenFactory.createSSOToken(rstr.getRequestedSecurityToken().getSecurityToken());
    }

}
