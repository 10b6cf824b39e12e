/*
 * Sends a gatekeeper login, logout or error-prompt request to a federation server as a
 * WS-Federation passive redirect. redirectToFederationServices drives the flow. It reloads
 * configuration through initialize and strips reserved parameters from the request URL. It then
 * gets an RST issue or cancel payload from generateRequestPayload, and generateWSFedData stores an
 * interaction context and wraps the payload. Finally it either returns a bare status code, writes
 * an HTML form redirect, or sends a 302 redirect. When the URL grows too long, the wreq payload is
 * moved into remote data storage and replaced by a pointer. The configuration fields are
 * per-instance state that initialize rewrites, and forceRemoteData and redirectMethod may also
 * change during a request.
 */
package org.eclipse.alf.security.sso.server.gatekeeper.handler.wsfed.redirect;

import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.IRequestContext;
import org.eclipse.alf.security.sso.common.RPURI;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.credentials.IAuthnCredentials;
import org.eclipse.alf.security.sso.common.credentials.UsernamePasswordCredentials;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfig;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfigConstants;
import org.eclipse.alf.security.sso.common.http.configuration.PKIConfigData;
import org.eclipse.alf.security.sso.common.http.configuration.PrincipalEndorsmentConfig;
import org.eclipse.alf.security.sso.common.keystore.KeystoreProvider;
import org.eclipse.alf.security.sso.common.token.SSOTicketTypes;
import org.eclipse.alf.security.sso.common.token.SSOToken;
import org.eclipse.alf.security.sso.common.util.EscapeCharHelper;
import org.eclipse.alf.security.sso.common.util.SSOHelper;
import org.eclipse.alf.security.sso.common.util.StringHelper;
import org.eclipse.alf.security.sso.common.util.UIDGenerator;
import org.eclipse.alf.security.sso.common.ws.client.RSTSerializer;
import org.eclipse.alf.security.sso.common.ws.client.api.WSTrustClientConfiguration;
import org.eclipse.alf.security.sso.common.ws.client.message.trust.RSTRequest;
import org.eclipse.alf.security.sso.common.ws.client.message.trust.cancel.RSTCancelRequest;
import org.eclipse.alf.security.sso.common.ws.client.message.trust.issue.RSTIssueRequest;
import org.eclipse.alf.security.sso.common.ws.federation.passive.WSFedConstants;
import org.eclipse.alf.security.sso.common.ws.federation.passive.WSFedData;
import org.eclipse.alf.security.sso.common.ws.federation.passive.WSFedHelper;
import org.eclipse.alf.security.sso.common.ws.federation.passive.WSFedParamHelper;
import org.eclipse.alf.security.sso.common.ws.federation.passive.remotedata.storage.RemoteDataStorage;
import org.eclipse.alf.security.sso.common.ws.model.WSAbstractFactory;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.SecurityToken;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.SignedSecurityToken;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.UsernameToken;
import org.eclipse.alf.security.sso.server.gatekeeper.GatekeeperGlobalContext;
import org.eclipse.alf.security.sso.server.gatekeeper.GatekeeperResponse;
import org.eclipse.alf.security.sso.server.gatekeeper.RequestContext;
import org.eclipse.alf.security.sso.server.gatekeeper.RequestPrincipalResolver;
import org.eclipse.alf.security.sso.server.gatekeeper.WSFedInteractionContext;
import org.eclipse.alf.security.sso.server.gatekeeper.config.GatekeeperConfig;
import org.eclipse.alf.security.sso.server.gatekeeper.config.GatekeeperConfigConstants;
import org.eclipse.alf.security.sso.server.gatekeeper.config.GatekeeperServiceConfig;
import org.eclipse.alf.security.sso.server.gatekeeper.filterloader.GatekeeperPrincipal;
import org.eclipse.alf.security.sso.server.gatekeeper.html.HTMLFactory;
import org.eclipse.alf.security.sso.server.gatekeeper.soap.secctx.SecCtxFedSvrRSTRequest;

/**
 * A handler for delegating various processes to the federation services
 */
public class FederationServicesRedirectHandler {
    
    private static final Logger log = Logger.getLogger(FederationServicesRedirectHandler.class);

    /**
     * Selects which of the three profiles this handler runs: sign-in, sign-out, or an error prompt
     * with no payload.
     */
    protected enum ActionCode {
        LOGIN, LOGOUT, ERROR_PROMPT;
    }

    /**
     * Set only by the protected constructor; every branch on the action in this class reads this
     * field.
     */
    private ActionCode actionCode;

    // configuration
    private String wsfPayloadType;
    /**
     * Lifetime for a wreq payload parked in remote data storage when the redirect switches to a
     * wreqptr.
     */
    private long remoteDataTTLInSeconds;
    /**
     * Lifetime for the stored WSFedInteractionContext whose key is embedded in wctx.
     */
    private long wsfInteractionContextTTLInSeconds;
    /**
     * TTL copied into the RST issue request for the ticket being asked for.
     */
    private long requestTokenTTL;
    /**
     * Starts from configuration, but a request can turn it off when there is no payload or on when
     * the URL is too long. It is only reset when initialize runs again.
     */
    private boolean forceRemoteData = false;
    /**
     * URL length threshold used both to decide on remote data and to reject an oversized 302
     * redirect.
     */
    private int maxUrlLen;
    private String fedServerURL = null;
    /**
     * After initialize this starts with HTTP_302_REDIRECT, HTML_FORM_REDIRECT or
     * RETURN_STATUS_CODE, optionally followed by a ':'-separated suffix.
     */
    private String redirectMethod = null;
    private String httpRedirectProtocolOverwrite = null;
    private String httpRedirectHostOverwrite = null;
    private String httpRedirectPortOverwrite = null;
    private String httpRedirectFileOverwrite = null;
    /**
     * When true, a login may take its principal from the incoming request (cookie, basic
     * authentication or session) and place it in the RST.
     */
    private boolean confUseRequestPrincipalIfPresent = false;
    private String gatekeeperCommandParam = null;
    private String noDeframeCommand = null;
    private String formRedirectHttpMethod = null;
    /**
     * The three Boolean settings are tri-state: null means not configured, and
     * generateAdditonalURLFragment then decides per request or leaves the parameter out.
     */
    private Boolean deframeConfig = null;
    private Boolean useRefererConfig = null;
    private Boolean forceLoginForm = null;
    private String forceLoginFormCommand = null;
    private String inboundTokenHTTPParameterName = null;
    /**
     * '&'-separated name or name=value pairs appended to the redirect URL unless a request
     * attribute supplies its own list.
     */
    private String nonSSOHTTPParams = null;

    /**
     * Keeps callers from building a handler without an action code.
     */
    private FederationServicesRedirectHandler() { }

    /**
     * Subclasses fix the action here; it never changes afterwards.
     */
    protected FederationServicesRedirectHandler(ActionCode actionCode) {
        this.actionCode = actionCode;
    }

    protected boolean isLoginAction() {
        return this.actionCode == ActionCode.LOGIN;
    }

    protected boolean isLogoutAction() {
        return this.actionCode == ActionCode.LOGOUT;
    }

    protected boolean isErrorPromptAction() {
        return this.actionCode == ActionCode.ERROR_PROMPT;
    }

    /**
     * Reads every setting from the core configuration, then normalises them: out-of-range numbers
     * fall back to defaults and unknown enum-like strings fall back to safe values. It runs at the
     * start of each redirectToFederationServices call, so values changed during a previous request
     * are restored.
     */
    public void initialize(IRequestContext requestContext) {
        CoreConfig coreConfig = requestContext.getCoreConfig();
        
        wsfPayloadType =
            coreConfig.getParameter("FederationRequestPayloadType",
                                    "RPURI");
        remoteDataTTLInSeconds =
            coreConfig.getLongParameter("RemoteDataTTLInSeconds",
                                        CoreConfigConstants.REMOTE_DATA_TTL_INSECONDS_DEFAULT);
        wsfInteractionContextTTLInSeconds =
            coreConfig.getLongParameter("WSFInteractionContextTTLInSeconds",
                                        CoreConfigConstants.WSF_INTERACTION_CONTEXT_TTL_INSECONDS_DEFAULT);
        requestTokenTTL =
            coreConfig.getLongParameter("SecurityTokenTTL",
                                        CoreConfigConstants.SECURITY_TOKEN_TTL_DEFAULT);
        forceRemoteData =
            coreConfig.getBooleanParameter("ForceRemoteDataInWSFederation",
                                           false);
        maxUrlLen =
            coreConfig.getIntParameter("RemoteDataMaxURLLength",
                                       CoreConfigConstants.MAX_URL_LENGTH_DEFAULT);
        // Resolved with the request context, unlike most parameters here, so the server URL can
        // vary per request.
        fedServerURL =
            coreConfig.getParameter(requestContext,
                                    "FederationServerURL",
                                    "");
        redirectMethod =
            coreConfig.getParameter("FederationServerRedirectMethod",
                                    "HTTP_302_REDIRECT");
        // The four override parts default to empty; an empty part leaves that piece of the return
        // URL unchanged.
        httpRedirectProtocolOverwrite =
            coreConfig.getParameter("HttpRedirectProtocolOverwrite",
                                    "");
        httpRedirectHostOverwrite =
            coreConfig.getParameter("HttpRedirectHostOverwrite",
                                    "");
        httpRedirectPortOverwrite =
            coreConfig.getParameter("HttpRedirectPortOverwrite",
                                    "");
        httpRedirectFileOverwrite =
            coreConfig.getParameter("HttpRedirectFileOverwrite",
                                    "");
        confUseRequestPrincipalIfPresent =
            coreConfig.getBooleanParameter("UsePrincipalUserIfPresent",
                                           false);
        gatekeeperCommandParam =
            coreConfig.getParameter("GatekeeperCommandHTTPParameterName",
                                    "");
        noDeframeCommand =
            coreConfig.getParameter("GatekeeperCommandNoDeframe",
                                    "");
        // Read without a default, so a missing setting stays null and keeps the tri-state meaning.
        deframeConfig =
            coreConfig.getBooleanParameter("FederationServerDeframe");
        useRefererConfig =
            coreConfig.getBooleanParameter("FederationServerUseRefererHeader");
        forceLoginForm =
            coreConfig.getBooleanParameter("FederationServerForceLoginForm");
        forceLoginFormCommand =
            coreConfig.getParameter("GatekeeperCommandForceLoginForm",
                                    "");
        inboundTokenHTTPParameterName =
            coreConfig.getParameter("InboundTokenHTTPParameterName",
                                    "");
        // Resolved against the request context with an extra flag, falling back to the
        // gatekeeper's default extra-parameter list.
        nonSSOHTTPParams =
            coreConfig.getParameter(requestContext,
                                    true,
                                    "FederationServerExtraParams",
                                    GatekeeperConfigConstants.FEDERATION_SERVER_EXTRA_PARAMS_DEFAULT);

        // Upper-cased first so the exact equals checks in generateRequestPayload also match
        // lower-case configuration such as "soap-rst".
        wsfPayloadType = wsfPayloadType.toUpperCase();
        if (StringHelper.isBlank(wsfPayloadType) ||
            !wsfPayloadType.equalsIgnoreCase("RPURI") &&
            !wsfPayloadType.equalsIgnoreCase("RST") &&
            !wsfPayloadType.equalsIgnoreCase("SOAP-RST")) {
            log.error("Invalid value for parameter \"FederationRequestPayloadType\": only \"RPURI\", \"RST\" and \"SOAP-RST\" are allowed values. Defaulting to \"RPURI\"");
            wsfPayloadType = "RPURI";
        }
        // Only negative TTLs are replaced; zero is kept as configured.
        if (remoteDataTTLInSeconds < 0) {
            remoteDataTTLInSeconds = CoreConfigConstants.REMOTE_DATA_TTL_INSECONDS_DEFAULT;
        }
        if (wsfInteractionContextTTLInSeconds < 0) {
            wsfInteractionContextTTLInSeconds = CoreConfigConstants.WSF_INTERACTION_CONTEXT_TTL_INSECONDS_DEFAULT;
        }
        if (requestTokenTTL < 0) {
            requestTokenTTL = CoreConfigConstants.SECURITY_TOKEN_TTL_DEFAULT;
        }

        // Any protocol other than http or https, in any case, becomes empty, which disables the
        // protocol override.
        httpRedirectProtocolOverwrite = httpRedirectProtocolOverwrite.toLowerCase();
        if (! ("http".equalsIgnoreCase(httpRedirectProtocolOverwrite) ||
               "https".equalsIgnoreCase(httpRedirectProtocolOverwrite))) {
            httpRedirectProtocolOverwrite = "";
        }

        if (maxUrlLen < 0) {
            maxUrlLen = CoreConfigConstants.MAX_URL_LENGTH_DEFAULT;
        }

        // Validated by prefix after upper-casing, so "html_form_redirect:get" is kept as
        // "HTML_FORM_REDIRECT:GET", while an unrecognised value becomes the 302 method.
        redirectMethod = redirectMethod.toUpperCase();
        if (StringHelper.isBlank(redirectMethod) ||
            !redirectMethod.startsWith("HTTP_302_REDIRECT") &&
            !redirectMethod.startsWith("HTML_FORM_REDIRECT") &&
            !redirectMethod.startsWith("RETURN_STATUS_CODE")) {
            log.error("Invalid value for parameter \"FederationServerRedirectMethod\": only \"HTTP_302_REDIRECT\", \"HTML_FORM_REDIRECT\" and \"RETURN_STATUS_CODE\" are allowed values. Defaulting to \"HTTP_302_REDIRECT\"");
            redirectMethod = "HTTP_302_REDIRECT";
        }
        // Reset on every call so a method no longer configured as a form redirect leaves this
        // null.
        formRedirectHttpMethod = null;
        if (redirectMethod.startsWith("HTML_FORM_REDIRECT")) {
            // Examples: "HTML_FORM_REDIRECT:GET" leaves ":GET", the colon is dropped and "GET" is
            // kept. A bare "HTML_FORM_REDIRECT" or any other suffix such as ":PUT" yields "POST".
            formRedirectHttpMethod =
                redirectMethod.substring("HTML_FORM_REDIRECT".length());
            if (formRedirectHttpMethod.length() > 0 &&
                formRedirectHttpMethod.charAt(0) == ':') {
                formRedirectHttpMethod = formRedirectHttpMethod.substring(1);
            }
            formRedirectHttpMethod =
                formRedirectHttpMethod.equalsIgnoreCase("GET") ?
                    "GET"  :
                    "POST";
        }
    }

    /**
     * Builds the WS-Federation data for this request and returns a response marked SERVED. Along
     * the way it either sets a status code, writes a form redirect or sends a 302 redirect. It
     * throws SSOException on an unknown action, an oversized or invalid 302 URL, or a redirect I/O
     * failure.
     */
    public GatekeeperResponse redirectToFederationServices(RequestContext requestContext)
        throws SSOException {
        HttpServletRequest httpRequest = requestContext.getHttpRequest();
        HttpServletResponse httpResponse = requestContext.getHttpResponse();
        CoreConfig coreConfig = requestContext.getCoreConfig();
        GatekeeperResponse gatekeeperResponse = requestContext.getGatekeeperResponse();
        GatekeeperConfig gatekeeperConfig = requestContext.getGatekeeperConfig();
        CoreConfig globalCoreConfig = gatekeeperConfig.getGlobalCoreConfig();
        // Storage for wreq payloads; it is only written to when remote data ends up forced.
        RemoteDataStorage<String> remoteDataStorage = GatekeeperGlobalContext.getRemoteDataStorage(globalCoreConfig);

        // Must run first: every configuration field below comes from it, and it undoes changes a
        // previous call made to forceRemoteData and redirectMethod.
        initialize(requestContext);

        // WSFed Login and Logout has a set of other requirements, such as wctx tracking, RST, data
        // tokens etc.
        String requestURL = httpRequest.getRequestURL().toString();
        // getRequestURL carries no query string, so requestURLNoQuery stays query-free for
        // building the remote data URL. fullRequestURL gets the filtered query added.
        String fullRequestURL = requestURL;
        String requestURLNoQuery = requestURL;
        String requestQuery = httpRequest.getQueryString();
        // Without a query string the return URL is the bare request URL, with no '?'.
        if (requestQuery != null) {
            // remove all reserved parameters from the request query
            Set<String> reservedParams = new HashSet<String>(WSFedConstants.WSFedParametersAll);
            // additional special parameters:
            reservedParams.add(inboundTokenHTTPParameterName);
            // WS-Fed parameters, the inbound token parameter and the gatekeeper command parameter
            // are removed so they are not echoed back in the return address.
            reservedParams.add(gatekeeperCommandParam);
            requestQuery = WSFedParamHelper.stripReservedParams(requestQuery, reservedParams);

            fullRequestURL += "?";
            fullRequestURL += requestQuery;
        }

        if (log.isDebugEnabled()) {
            String actionCodeString;
            if (actionCode == ActionCode.LOGIN) {
                actionCodeString = "login";
            } else if (actionCode == ActionCode.LOGOUT) {
                actionCodeString = "logout";
            } else {
                actionCodeString = "error prompt";
            }
            log.debug("Redirecting to federation server with " + actionCodeString + " profile");
        }

        // verify if a POST Login authentication has occurred (attempt)
        Boolean requestPrincipalAuthenticationAttemptedObj =
            (Boolean) requestContext.getProperty("REQUEST_PRINCIPAL_AUTHN_ATTEMPTED");
        // The property is absent unless an earlier step recorded an attempt; absence counts as
        // false.
        boolean requestPrincipalAuthenticationAttempted =
            (requestPrincipalAuthenticationAttemptedObj != null) ? requestPrincipalAuthenticationAttemptedObj
                .booleanValue() : false;

        // check whether we have a default user for this request specified (either via a cookie, a basic HTTP
        // authentication or a session
        RequestPrincipalResolver principalResolver = new RequestPrincipalResolver();
        // The request principal is extracted only for a login, only when configured, and only if
        // no principal authentication was attempted. In every other case the resolver is left
        // unpopulated.
        if (isLoginAction() &&
            confUseRequestPrincipalIfPresent &&
            !requestPrincipalAuthenticationAttempted) {
            // the principal is present and one has to be used; we will use it for setting it inside the
            // RST
            principalResolver.extractPrincipal(httpRequest, coreConfig);
            if (log.isDebugEnabled() && principalResolver.hasValidPrincipal()) {
                log.debug("Using request principal with subject name: " + principalResolver.getSubjectName());
            }
        }

        // preset the gatekeeper response phase
        if (isLoginAction()) {
            // The phase is set before any response work so the caller sees which redirect was in
            // progress even if a later step throws.
            gatekeeperResponse.setPhase(GatekeeperResponse.Phase.LOGIN_REDIRECT);
        } else if (isLogoutAction()) {
            gatekeeperResponse.setPhase(GatekeeperResponse.Phase.LOGOUT_REDIRECT);
        } else if (isErrorPromptAction()) {
            gatekeeperResponse.setPhase(GatekeeperResponse.Phase.ERROR_PROMPT_REDIRECT);
        } else {
            // Reachable only if actionCode is null, since every enum value is handled above.
            throw new SSOException("Unknown action");
        }

        // Any single non-blank override part triggers the rewrite, e.g. only a host override
        // changes the host of the return URL while keeping its path and query.
        if (StringHelper.isNotBlank(httpRedirectProtocolOverwrite) ||
            StringHelper.isNotBlank(httpRedirectHostOverwrite) ||
            StringHelper.isNotBlank(httpRedirectPortOverwrite) ||
            StringHelper.isNotBlank(httpRedirectFileOverwrite)) {
            fullRequestURL = SSOHelper.overloadURL(fullRequestURL,
                                                   httpRedirectProtocolOverwrite,
                                                   httpRedirectHostOverwrite,
                                                   httpRedirectPortOverwrite,
                                                   httpRedirectFileOverwrite);
        }

        // get the string payload for the WS Federation request
        String payloadString = generateRequestPayload(requestContext,
                                                      principalResolver);
        // if no payload string is generated the federation server will use end user's credentials
        // as delivered via the browser; the force remote data is turned off (even if it is
        // configured) since it is of no use
        if (payloadString == null && forceRemoteData) {
            // Error prompts, and RPURI payload types without a valid principal, yield no payload,
            // so remote data would have nothing to store.
            forceRemoteData = false;
            if (log.isDebugEnabled()) {
                log.debug("Remote data force switch is turned off due to the lack of payload");
            }
        }

        // the full request URL, payload and the assertion consumer request URL to the WS Federation
        WSFedData wsfData = generateWSFedData(requestContext,
                                              fullRequestURL,
                                              payloadString);

        // see if we return a status code instead of redirecting
        if (redirectMethod.startsWith("RETURN_STATUS_CODE")) {
            // For example, "RETURN_STATUS_CODE:401" leaves "401" once the colon is dropped. A
            // missing or non-numeric suffix leaves sc at 302.
            String statusCodeString = redirectMethod.substring("RETURN_STATUS_CODE".length());
            if (statusCodeString.length() > 0 && statusCodeString.charAt(0) == ':') {
                statusCodeString = statusCodeString.substring(1);
            }
            int sc = 302;
            try {
                // Integer parsing throws NumberFormatException for an empty or non-numeric string;
                // it is caught below and sc keeps 302.
                sc = new Integer(statusCodeString);
            } catch (NumberFormatException e) {
                if (log.isDebugEnabled()) {
                    log.debug("Invalid return status code defined: " + statusCodeString);
                }
            }
            // Any code other than 302 is returned without redirecting. The interaction context has
            // already been stored by generateWSFedData at this point.
            if (sc != 302) {
                httpResponse.setStatus(sc);
                if (log.isDebugEnabled()) {
                    log.debug("Returned status code " + sc);
                }
                gatekeeperResponse.setActionCode(GatekeeperResponse.ActionCode.SERVED);
                return gatekeeperResponse;
            } else {
                // Changes the instance field, so it only holds until the next initialize.
                redirectMethod = "HTTP_302_REDIRECT";
                if (log.isDebugEnabled()) {
                    log.debug("Status code 302 is defined as return code, defaulting to return method " + redirectMethod);
                }
            }
        }

        // generate... the actual redirect url and related parameters
        String fedSubmitURL = WSFedHelper.generateRedirectURL(fedServerURL, wsfData);
        String additionalURLFragment = generateAdditonalURLFragment(requestContext);
        // Since the last clause requires forceRemoteData to be false, this reduces to: a login or
        // logout, combined length at least maxUrlLen, and not a POST form redirect. Example:
        // maxUrlLen 2048 with a 2000-character URL and a 60-character fragment gives 2060, so
        // remote data is switched on.
        if ((isLoginAction() || isLogoutAction()) &&
            fedSubmitURL.length() + additionalURLFragment.length() >= maxUrlLen &&
            (!"POST".equals(formRedirectHttpMethod) || forceRemoteData) &&
            !forceRemoteData) {
            // the URL is too long; either the payload is large or the relay state is verly big
            // note that the HTTP_POST redirect method does not require the remote data flag to be on,
            // therefore it is ignored
            forceRemoteData = true;
            if (log.isDebugEnabled()) {
                log.debug("Force remote data flag turned on due to URL lenght limit overrun: '" +
                          fedSubmitURL + additionalURLFragment +
                          "' url length=" +
                          (fedSubmitURL.length() + additionalURLFragment.length()) +
                          " maxUrlLen=" +
                          maxUrlLen);
            }
        }

        // Also true when configured and not turned off earlier because there was no payload.
        if (forceRemoteData) {
            // use remote data
            if (log.isDebugEnabled()) {
                log.debug("Forced remote data");
            }
            // Only a non-blank wreq is parked; otherwise the URL is left as generated.
            if (StringHelper.isNotBlank(wsfData.getWreq())) {
                String payload = wsfData.getWreq();
                // The returned key, together with a remote data URL based on this gatekeeper's
                // request URL and port, replaces wreq with a wreqptr, and the redirect URL is then
                // rebuilt.
                String keyString = remoteDataStorage.put(payload, remoteDataTTLInSeconds);
                String remoteDataURL = coreConfig.getRemoteDataURL(requestURLNoQuery,
                                                                   httpRequest.getServerPort());
                wsfData = WSFedHelper.convertWreqToWreqptr(remoteDataURL, keyString, wsfData);
                fedSubmitURL = WSFedHelper.generateRedirectURL(fedServerURL, wsfData);
            }
        }

        // Each fragment piece starts with '&', so it is concatenated as is. The result then goes
        // through encodeRedirectURL, which may add session information as the servlet API allows.
        fedSubmitURL += additionalURLFragment;

        if (log.isDebugEnabled()) {
            log.debug("Using federation services via URL: " + fedSubmitURL);
        }
        // we redirect to the federation server
        fedSubmitURL = httpResponse.encodeRedirectURL(fedSubmitURL);

        // The form is built from fedServerURL and wsfData with the method parsed in initialize,
        // not from fedSubmitURL.
        if (redirectMethod.startsWith("HTML_FORM_REDIRECT")) {
            if (log.isDebugEnabled()) {
                log.debug("Redirect to WS-Federation server via HTML-form-redirect");
            }
            HTMLFactory.postRedirectWSFedData(requestContext,
                                              fedServerURL,
                                              wsfData,
                                              formRedirectHttpMethod);
        }
        // This check uses strictly greater than and includes the fragment and any session
        // encoding, whereas the remote data switch above uses at least. The log records the full
        // URL; the exception omits it.
        if (redirectMethod.startsWith("HTTP_302_REDIRECT")) {
            if (fedSubmitURL.length() > maxUrlLen) {
                String errorMessage =
                    "Error redirecting to federation services: maximum allowable URL length (" +
                         maxUrlLen +
                         ") exceeded. URL is " +
                         fedSubmitURL;
                log.error(errorMessage);
                throw new SSOException("Error redirecting to federation services: " +
                                       "maximum allowable URL length exceeded");
            }
            try {
                // A null result from the URL conversion is treated as an unparsable target.
                URL url = SSOHelper.toURLObject(fedSubmitURL);
                if (url == null) {
                    String errorMessage = "Invalid federation server URL: " + fedSubmitURL;
                    log.error(errorMessage);
                    throw new SSOException(errorMessage);
                }
                // Any IOException from sendRedirect is wrapped in SSOException with the target
                // URL.
                httpResponse.sendRedirect(fedSubmitURL);
                if (log.isDebugEnabled()) {
                    log.debug("Redirected to WS-Federation server via 302-redirect. Target URL:" + fedServerURL);
                }
            } catch (IOException e) {
                String errorMessage = "Error redirecting to " + fedSubmitURL;
                log.error(errorMessage, e);
                throw new SSOException(errorMessage, e);
            }
        }

        // prepare the response phase
        SSOToken ssoToken = (SSOToken) requestContext.getProperty("AUTHN_SSOTOKEN");
        // prepare the Gatekeeper principal using the cookie value and SSO token subject name, if present
        GatekeeperPrincipal gatekeeperPrincipal = null;
        // The principal is built from the token's string form and subject name. With no
        // AUTHN_SSOTOKEN property it stays null, and the response principal is cleared.
        if (ssoToken != null) {
            gatekeeperPrincipal = new GatekeeperPrincipal(ssoToken.toString(), ssoToken.getSubjectName());
        }
        // Reached after a form or 302 redirect; the status-code path has already returned.
        gatekeeperResponse.setActionCode(GatekeeperResponse.ActionCode.SERVED);
        gatekeeperResponse.setPrincipal(gatekeeperPrincipal);
        return gatekeeperResponse;
    }

    /**
     * Returns the payload string, to be used in the WS Federation request
     * 
     * @param requestContext the request context
     * @param principalResolver the request principal resolver
     * @return the payload string
     * @throws SSOException
     */
    private String generateRequestPayload(RequestContext requestContext,
                                          RequestPrincipalResolver principalResolver)
        throws SSOException {
        // Returns null for error prompts and for RPURI payloads without a valid principal.
        // Otherwise it returns a serialized RST: an issue request for login or a cancel request
        // for logout.
        GatekeeperServiceConfig serviceConfig = requestContext.getServiceConfig();
        CoreConfig coreConfig = requestContext.getCoreConfig();
        RPURI serviceRPURI = serviceConfig.getRpuri();
        GatekeeperConfig gatekeeperConfig = requestContext.getGatekeeperConfig();

        // Error prompts never carry a payload.
        boolean generatePayload = (isLoginAction() || isLogoutAction()) ? true :false;
        if (!generatePayload) {
            return null;
        }

        String payloadString = null;
        // Exact matches are enough because initialize has already upper-cased and validated the
        // type.
        boolean payloadRST = wsfPayloadType.equals("RST");
        boolean payloadSOAP_RST = wsfPayloadType.equals("SOAP-RST");

        // if neither RST nor SOAP-RST is specified as the payload type and a request user has not
        // been determined, no payload is generated; the federation server will use end user's
        // credentials as delivered via the browser
        if (!payloadRST && !payloadSOAP_RST && !principalResolver.hasValidPrincipal()) {
            // Turning the flag off here is redundant with the check in
            // redirectToFederationServices, but it keeps a null payload from ever being parked.
            forceRemoteData = false;
        } else {
            if (log.isDebugEnabled()) {
                log.debug(new StringBuilder()
                    .append("Creating a SOAP/RST request: payloadRST=")
                    .append(payloadRST)
                    .append("; payloadSOAP_RST=")
                    .append(payloadSOAP_RST)
                    .append("; ")
                    .append("requestPrincipalSubjectName=\"")
                    .append(principalResolver.getSubjectName())
                    .append("\"")
                    .toString());
            }
            // Starts true only for SOAP-RST; endorsing username credentials can still force SOAP
            // for a plain RST.
            boolean forceSOAP = wsfPayloadType.equals("SOAP-RST");
            if (isLoginAction()) {
                // get the applies to RPURI and RST request data
                RSTIssueRequest issueRequest = new RSTIssueRequest();
                // The issue request asks for a TGT that applies to the service RPURI, lasts
                // requestTokenTTL, and is addressed to the federation server URL.
                issueRequest.setTicketType(SSOTicketTypes.TGT);
                issueRequest.setAppliesTo(serviceRPURI.toString());
                issueRequest.setTtl(requestTokenTTL);
                issueRequest.setEpr(fedServerURL);
                if (principalResolver.hasValidPrincipal()) {
                    // set the principal authentication type only if a user has been determined
                    issueRequest.setAuthenticationType(principalResolver.getAuthenticationTypeTokenURI());
                }

                // The security context always names the actor "fedsvr". Signing and header
                // elements are added below only when configured.
                SecCtxFedSvrRSTRequest securityContext = new SecCtxFedSvrRSTRequest();
                securityContext.setActor("fedsvr");
                if (principalResolver.hasValidPrincipal()) {
                    // get and set the principal security token only if a valid principal has been
                    // determined
                    IAuthnCredentials requestPrincipalCredentials = principalResolver.getRequestPrincipalCredentials();
                    SecurityToken delegateToSecurityToken = requestPrincipalCredentials.toSecurityToken();
                    // A username token gets an Id and a Created element before being delegated;
                    // other token types are passed unchanged.
                    if (delegateToSecurityToken instanceof UsernameToken) {
                        ((UsernameToken) delegateToSecurityToken).addId();
                        ((UsernameToken) delegateToSecurityToken).addCreated();
                    }
                    issueRequest.setDelegateToSecurityToken(delegateToSecurityToken);
                }

                // get the PKI configuration for the security context
                PrincipalEndorsmentConfig endorsmentConfig =
                    coreConfig.getPrincipalEndorsmentConfig(gatekeeperConfig.getPkiConfig(), serviceConfig.getPkiConfig());
                // Combines the gatekeeper and service PKI settings; with no usable endorsement
                // method the login cannot be built and fails.
                if (endorsmentConfig == null) {
                    throw new SSOException("Incomplete credentials and endorsment method has not been properly set");
                }

                // get the username password credentials, if any
                UsernamePasswordCredentials endorsingUsernameCredentials =
                    endorsmentConfig.getUsernamePasswordCredentials();
                // Endorsing credentials switch to SOAP so they travel in the security header. A
                // blank username is rejected before anything is added.
                if (endorsingUsernameCredentials != null) {
                    forceSOAP = true; // if there are credentials in the request, the SOAP message must be
                                      // used to transmit them securely
                    if (StringHelper.isBlank(endorsingUsernameCredentials.getUsername())) {
                        String errorMessage =
                            "Undefined endorsing user when endorsing method is set to UsernameToken";
                        log.error(errorMessage);
                        throw new SSOException(errorMessage);
                    }
                    // add the element to the security header
                    securityContext.addElementToSecurityHeader(endorsingUsernameCredentials.toOMElement());
                }

                // get the cert alias and key password for signature
                PKIConfigData signatureConfig = endorsmentConfig.getSignatureConfig();
                // Without a signature config the request is sent unsigned.
                if (signatureConfig != null) {
                    securityContext.setDoSignature();
                    securityContext.setSigCertAlias(signatureConfig.getCertAlias());
                    securityContext.setSigKeyPass(signatureConfig.getKeyPass());
                    String keystoreId = signatureConfig.getKeystoreId();
                    KeystoreProvider ksProvider = null;
                    // A blank keystore id, or an id the configuration does not resolve, falls back
                    // to the default keystore provider.
                    if (StringHelper.isNotBlank(keystoreId)) {
                        // if the client keystore id is not set, then we use the base keystore provider
                        ksProvider = coreConfig.getKeystoreProvider(keystoreId);
                    }
                    if (ksProvider == null) {
                        ksProvider = coreConfig.getDefaultKeystoreProvider();
                    }
                    // send the keystore provider we will use
                    securityContext.setKeystoreProvider(ksProvider);
                }

                // set the security context
                issueRequest.setSecurityContext(securityContext);

                // Serialization runs after the security context is attached, because
                // serializeRSTRequest reads it.
                payloadString = serializeRSTRequest(issueRequest,
                                                    forceSOAP,
                                                    coreConfig.getWSTrustClientConfiguration());
            } else {
                // Logout needs the AUTHN_SSOTOKEN property; a null token would fail when its
                // native object is read.
                RSTCancelRequest cancelRequest = new RSTCancelRequest();
                SSOToken cancelTarget = (SSOToken) requestContext.getProperty("AUTHN_SSOTOKEN");
                // The session token's native object is wrapped as a SAML 1 token, the target the
                // cancel request asks the federation server to cancel.
                SignedSecurityToken target = 
                    WSAbstractFactory.getWSSEObjectFactory().createSAML1Token(cancelTarget.getNativeObject());
                cancelRequest.setSecurityToken(target);
                cancelRequest.setEpr(fedServerURL);
                payloadString =
                    serializeRSTRequest(cancelRequest, forceSOAP, coreConfig.getWSTrustClientConfiguration());
            }
        }
        return payloadString;
    }

    /**
     * Generates the WSFed data to be used for redirection to the federation server
     * 
     * @param requestContext the request context
     * @param fullRequestURL the full request URL
     * @param payloadString the payload to be embedded into the WS-Fed request
     * @return the WSFed data
     * @throws SSOException if the data cannot be generated
     */
    public WSFedData generateWSFedData(RequestContext requestContext,
                                       String fullRequestURL,
                                       String payloadString)
        throws SSOException {
        // For login and logout it stores a fresh interaction context with a TTL, puts it on the
        // request, and builds sign-in or sign-out data carrying wctx and the payload. Error
        // prompts carry only the return URL and RPURI.
        GatekeeperServiceConfig serviceConfig = requestContext.getServiceConfig();
        GatekeeperConfig gatekeeperConfig = requestContext.getGatekeeperConfig();
        CoreConfig globalCoreConfig = gatekeeperConfig.getGlobalCoreConfig();
        RemoteDataStorage<WSFedInteractionContext> wsFedInteractionContextStorage =
            GatekeeperGlobalContext.getWSFederationInteractionContextStorage(globalCoreConfig);

        WSFedData wsfData;
        RPURI serviceRPURI = serviceConfig.getRpuri();
        if (isLoginAction() || isLogoutAction()) {

            // generate the wctx data
            String wctxUUID = UIDGenerator.getUUID();

            // The context carries a new UUID, the gatekeeper context ID, an optional logout page
            // overwrite and the unsolicited-login flag, each read from request properties.
            WSFedInteractionContext wsfInteractionContext = new WSFedInteractionContext();
            wsfInteractionContext.setWctxUUID(wctxUUID);
            wsfInteractionContext.setGSID(requestContext.getContextID());
            wsfInteractionContext.setLogoutPageOverwrite((String) requestContext.getProperty(
                "LOGOUT_PAGE_OVERWRITE"));
            wsfInteractionContext.setUnsolicitedWSFedLogin(
                (Boolean) requestContext.getProperty("UNSOLICITED_LOGIN"));

            // get xiContext ID back
            String wctxKey = wsFedInteractionContextStorage.put(wsfInteractionContext,
                                                                wsfInteractionContextTTLInSeconds);
            // wctx combines the storage key with the UUID, so a later response can be tied back to
            // this stored context.
            String wctx = WSFedHelper.generateWctx(wctxKey, wctxUUID);

            // Also kept on the request so later steps in this request can reach the context
            // without a storage lookup.
            requestContext.setProperty("WSFED_INTERACTION_CONTEXT", wsfInteractionContext);

            if (isLoginAction()) {
                wsfData = WSFedHelper.generateWSFSignInRequestData(fullRequestURL,
                                                                   wctx,
                                                                   payloadString,
                                                                   serviceRPURI.toString());
                // The context records the protocol action as wsignin1.0, or wsignout1.0 plus the
                // session token for logout.
                wsfInteractionContext.setWA("wsignin1.0");
            } else {
                SSOToken ssoToken = (SSOToken) requestContext.getProperty("AUTHN_SSOTOKEN");
                wsfInteractionContext.setWA("wsignout1.0");
                wsfInteractionContext.setSSOToken(ssoToken);
                wsfData = WSFedHelper.generateWSFSignOutRequestData(fullRequestURL,
                                                                    wctx,
                                                                    payloadString,
                                                                    serviceRPURI.toString());
            }
        } else if (isErrorPromptAction()) {
            // produce WSFedData for error prompting
            wsfData = WSFedHelper.generateWSFErrorPromptRequestData(fullRequestURL, serviceRPURI.toString());
        } else {
            // Reachable only if actionCode is null.
            throw new SSOException("Unknown action");
        }

        return wsfData;
    }

    /**
     * Produces the plain string form of the request unless the security context has a username
     * from getOfcUsername or SOAP is forced. In that case an RSTSerializer wraps it in a SOAP
     * message addressed to the request's EPR.
     */
    private String serializeRSTRequest(RSTRequest request,
                                       boolean forceSOAPGeneration,
                                       WSTrustClientConfiguration wsTrustClientConfiguration)
        throws SSOException {
        String requestString = null;
        if ((request.getSecurityContext().getOfcUsername() == null) && !forceSOAPGeneration) {
            requestString = request.toString();
            if (log.isDebugEnabled()) {
                log.debug("Created RST request:" + requestString);
            }
        } else {
            // a username/password is required, use SOAP RST Serializer
            RSTSerializer serializer = new RSTSerializer(wsTrustClientConfiguration);
            serializer.setEpr(request.getEpr());
            requestString = serializer.createSOAPMessage(request);
            if (log.isDebugEnabled()) {
                log.debug("Created RST request:" + requestString);
            }
        }
        return requestString;
    }

    /**
     * Builds extra query pieces, each beginning with '&', for the federation server: df, ur, fl,
     * context IDs, language, message and any extra non-SSO parameters. Returns "" when none apply.
     */
    private String generateAdditonalURLFragment(RequestContext requestContext) {
        String additionalURLFragment = "";

        HttpServletRequest httpRequest = requestContext.getHttpRequest();

        // When df is not configured, the request's command parameter decides. For example, with
        // GatekeeperCommandNoDeframe "nodf" and a request carrying that command value "NODF"
        // (case-insensitive), "&df=0" is added. Without the command, df is omitted.
        if (deframeConfig == null) {
            // is the "noframe" operation invoked? if so, replace parameter passing the
            // "GatekeeperCommandNoDeframe" value
            if(StringHelper.isNotBlank(gatekeeperCommandParam) &&
                StringHelper.isNotBlank(noDeframeCommand)) {
                String[] commandValues = httpRequest.getParameterValues(gatekeeperCommandParam);
                if (commandValues != null && commandValues.length > 0) {
                    for (String s : commandValues) {
                        if (s.equalsIgnoreCase(noDeframeCommand)) {
                            additionalURLFragment += "&df=0";
                            break;
                        }
                    }
                }
            }
        } else {
            // A configured value always emits df, as 1 or 0, regardless of request commands.
            if (deframeConfig) {
                additionalURLFragment += "&df=1"; // parameter "df" = "deframe"
            } else {
                additionalURLFragment += "&df=0";
            }
        }

        // ur is emitted only when configured; there is no per-request command for it.
        if (useRefererConfig != null) {
            if (useRefererConfig) {
                additionalURLFragment += "&ur=1"; // parameter "ur" = "use [HTTP-] referrer"
            } else {
                additionalURLFragment += "&ur=0";
            }
        }

        // As with df, fl can be requested by a command value when not configured. A configured
        // false adds nothing rather than "&fl=0".
        if (forceLoginForm == null) {
            // should we force the fed server to ask for login form?
            if (StringHelper.isNotBlank(gatekeeperCommandParam) &&
                StringHelper.isNotBlank(forceLoginFormCommand)) {
                String[] commandValues = httpRequest.getParameterValues(gatekeeperCommandParam);
                if (commandValues != null && commandValues.length > 0) {
                    for (String s : commandValues) {
                        if (s.equalsIgnoreCase(forceLoginFormCommand)) {
                            additionalURLFragment += "&fl=1";
                            break;
                        }
                    }
                }
            }
        } else {
            additionalURLFragment += (forceLoginForm ? "&fl=1" : "");
        }

        // The three context IDs are URL-escaped and each is added only when non-blank.
        String fsid = requestContext.getFSContextID();
        if (StringHelper.isNotBlank(fsid)) {
            additionalURLFragment += "&fsid=" + EscapeCharHelper.forURL(fsid);
        }

        String gsid = requestContext.getContextID();
        if (StringHelper.isNotBlank(gsid)) {
            additionalURLFragment += "&gsid=" + EscapeCharHelper.forURL(gsid);
        }

        String xid = requestContext.getXID();
        if (StringHelper.isNotBlank(xid)) {
            additionalURLFragment += "&xid=" + EscapeCharHelper.forURL(xid);
        }

        // Language comes from a request property, not from configuration.
        String lang = (String) requestContext.getProperty("FED_SERVER_LANG");
        if (StringHelper.isNotBlank(lang)) {
            additionalURLFragment += "&lang=" + EscapeCharHelper.forURL(lang);
        }

        // A literal message wins; msgid and its parameters are used only when MSG is blank.
        String msg = (String) requestContext.getProperty("MSG");
        if (StringHelper.isNotBlank(msg)) {
            additionalURLFragment += "&msg=" + EscapeCharHelper.forURL(msg);
        } else {
            String msgid = (String) requestContext.getProperty("MSG_ID");
            if (StringHelper.isNotBlank(msgid)) {
                additionalURLFragment += "&msgid=" + EscapeCharHelper.forURL(msgid);
                // Parameters are numbered from zero in order, e.g. ["a", 5] gives
                // "&msgp0=a&msgp1=5". Each element must be non-null because toString is called on
                // it.
                Object[] msgparams = (Object[]) requestContext.getProperty("MSG_PARAMS");
                if (msgparams != null && msgparams.length > 0) {
                    int i = 0;
                    for (Object o : msgparams) {
                        additionalURLFragment += "&msgp" + i++ + "=" + EscapeCharHelper.forURL(o.toString());
                    }
                }
            }
        }

        // append alfsso.gatekeeper.wsfed_nonsso_http_params / nonSSOHTTPParams
        String nonSSOHTTPParamsFromAttr = (String)
                requestContext.getHttpRequest().getAttribute("alfsso.gatekeeper.wsfed_nonsso_http_params");
        // A non-blank request attribute replaces the configured list entirely; the two are not
        // merged.
        String workNonSSOHTTPParams;
        if (StringHelper.isNotBlank(nonSSOHTTPParamsFromAttr)) {
            workNonSSOHTTPParams = nonSSOHTTPParamsFromAttr;
        } else {
            workNonSSOHTTPParams = nonSSOHTTPParams;
        }
        if (StringHelper.isNotBlank(workNonSSOHTTPParams)) {
            // Pairs are split on '&', and names and values are appended exactly as given, without
            // the URL escaping used for the IDs above.
            StringTokenizer nonSSOHTTPParamsTokenizer =
                new StringTokenizer(workNonSSOHTTPParams, "&");
            while (nonSSOHTTPParamsTokenizer.hasMoreTokens()) {
                String paramName, paramValue;
                String paramPair = nonSSOHTTPParamsTokenizer.nextToken();
                // Only a '=' after the first character counts as a separator. "a=1" gives "&a=1",
                // while "b" and "=x" are both treated as names with no value, giving "&b=" and
                // "&=x=".
                if (paramPair.indexOf('=') > 0) {
                    // the most regular case param_name=param_value
                    int idxEq = paramPair.indexOf('=');
                    // Splitting at the first '=' keeps any later '=' inside the value, e.g.
                    // "q=a=b" gives name "q" and value "a=b".
                    paramName = paramPair.substring(0, idxEq);
                    paramValue = paramPair.substring(idxEq+1);

                    // ensure that the parameter is not a SSO parameter (it is an SSO parameter, not added)
                    if (WSFedParamHelper.isReservedParam(paramName)) {
                        // Reserved SSO parameter names are skipped so a configured or
                        // attribute-supplied list cannot override the protocol's own parameters.
                        if (log.isDebugEnabled()) {
                            log.debug("Non-SSO parameter \"" +
                                      paramName +
                                      "\" is reserved and will not be added to the redirect URL");
                        }
                        continue;
                    }

                    // add the paramValue to the url
                    additionalURLFragment += "&" + paramName + "=" + paramValue;
                    
                } else {
                    // a parameter without value is added as param_name=
                    paramName = paramPair;

                    // ensure that the parameter is not a SSO parameter (it is an SSO parameter, not added)
                    if (WSFedParamHelper.isReservedParam(paramName)) {
                        // The same reserved-name filter applies to names given without a value.
                        if (log.isDebugEnabled()) {
                            log.debug("Non-SSO parameter \"" +
                                      paramName +
                                      "\" is reserved and will not be added to the redirect URL");
                        }
                        continue;
                    }

                    // add the paramName to the url
                    additionalURLFragment += "&" + paramName + "=";
                }
            }
        }

        // Because every piece starts with '&', the fragment can only be appended after a URL that
        // already has a query.
        return additionalURLFragment;
    }
}
