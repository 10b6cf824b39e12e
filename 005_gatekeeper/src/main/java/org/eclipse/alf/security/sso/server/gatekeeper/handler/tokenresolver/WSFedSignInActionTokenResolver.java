/*
 * Resolves an SSO token from the WS-Federation passive sign-in parameters of an inbound request.
 * The constructor reads whether unsolicited sign-on is allowed. resolveToken then checks wctx,
 * looks up the stored interaction context by the key inside it, decides whether the request is a
 * logout, and checks the context fingerprint when unsolicited sign-on is off. It then unwraps
 * wresult from SOAP envelope to RSTR to security token and hands that to SSOTokenFactory. Along
 * the way it writes UNSOLICITED_LOGIN, WSFED_INTERACTION_CONTEXT and, for logouts,
 * LOGOUT_PAGE_OVERWRITE into the request context for later stages, and turns errors into
 * TokenResolverException with a localized message.
 */
package org.eclipse.alf.security.sso.server.gatekeeper.handler.tokenresolver;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.Constants.TokenSource;
import org.eclipse.alf.security.sso.common.IRequestContext;
import org.eclipse.alf.security.sso.common.Message;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfig;
import org.eclipse.alf.security.sso.common.token.SSOToken;
import org.eclipse.alf.security.sso.common.token.SSOTokenFactory;
import org.eclipse.alf.security.sso.common.util.SOAPHelper;
import org.eclipse.alf.security.sso.common.util.SSOHelper;
import org.eclipse.alf.security.sso.common.util.StringHelper;
import org.eclipse.alf.security.sso.common.util.XMLHelper;
import org.eclipse.alf.security.sso.common.ws.client.RSTDeserializer;
import org.eclipse.alf.security.sso.common.ws.client.WSTrustClientException;
import org.eclipse.alf.security.sso.common.ws.client.secctx.SecurityContext;
import org.eclipse.alf.security.sso.common.ws.federation.passive.WSFedData;
import org.eclipse.alf.security.sso.common.ws.federation.passive.WSFedHelper;
import org.eclipse.alf.security.sso.common.ws.federation.passive.remotedata.storage.RemoteDataStorage;
import org.eclipse.alf.security.sso.common.ws.model.WSModelException;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.SecurityToken;
import org.eclipse.alf.security.sso.common.ws.model.trust.WSTrustObjectBuilder;
import org.eclipse.alf.security.sso.common.ws.model.trust.element.RequestSecurityTokenResponse;
import org.eclipse.alf.security.sso.common.ws.model.trust.element.RequestedSecurityToken;
import org.eclipse.alf.security.sso.server.gatekeeper.GatekeeperGlobalContext;
import org.eclipse.alf.security.sso.server.gatekeeper.RequestContext;
import org.eclipse.alf.security.sso.server.gatekeeper.WSFedInteractionContext;
import org.eclipse.alf.security.sso.server.gatekeeper.config.GatekeeperConfig;
import org.eclipse.alf.security.sso.server.gatekeeper.soap.secctx.SecCtxFedSvrRSTResponse;

/**
 *  WS-Federation sign-in action SSO token resolver
 */
public class WSFedSignInActionTokenResolver extends AbstractTokenResolver {
    // ---------------------------------------------------------------------------------------------------------------
    // Fields
    // ---------------------------------------------------------------------------------------------------------------

    private static final Logger log = Logger.getLogger(WSFedSignInActionTokenResolver.class);

    /**
     * Reported by getResolverTokenSource and stored as the request token source of every result
     * this resolver builds.
     */
    public static final TokenSource TOKEN_SOURCE = TokenSource.WSFED_PARAMS;

    /**
     * When true, a blank wctx, a wctx with no extractable key and a missing stored context are
     * tolerated, and the fingerprint check is skipped. It is set in the RequestContext
     * constructor; the private constructor leaves it false.
     */
    private boolean allowUnsolicitedFederationSignOn;

    // ---------------------------------------------------------------------------------------------------------------
    // Constructor
    // ---------------------------------------------------------------------------------------------------------------

    // Suppress default constructor
    @SuppressWarnings("unused")
    private WSFedSignInActionTokenResolver() {
        ;
    }

    /**
     * Package-private. The flag comes from the per-request core config, while resolveToken reaches
     * interaction-context storage through the gatekeeper's global core config.
     */
    WSFedSignInActionTokenResolver(RequestContext requestContext) {
        super(requestContext);

        CoreConfig coreConfig = requestContext.getCoreConfig();

        // An absent AllowUnsolicitedFederationSignonRequests parameter yields false, so
        // unsolicited sign-on is refused unless it is configured.
        this.allowUnsolicitedFederationSignOn =
                coreConfig.getBooleanParameter("AllowUnsolicitedFederationSignonRequests", false);
    }

    // ---------------------------------------------------------------------------------------------------------------
    // General methods
    // ---------------------------------------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see org.eclipse.alf.security.sso.server.gatekeeper.handler.tokenresolver.AbstractTokenResolver#resolveToken()
     */
    @Override
    public TokenResolverResult resolveToken(RequestContext requestContext) throws TokenResolverException, SSOException {
        // Returns NOT_FOUND when the request carries no WS-Federation data, is a logout, or, in
        // strict mode, has no stored context. Throws TokenResolverException for malformed or
        // mismatched input. Otherwise returns a result holding the newly built token.
        RemoteDataStorage<WSFedInteractionContext> wsFedInteractionContextStorage = null;

        final WSFedData wsfData = requestContext.getInboundWsfData();
        final GatekeeperConfig gatekeeperConfig = requestContext.getGatekeeperConfig();
        final CoreConfig globalCoreConfig =  gatekeeperConfig.getGlobalCoreConfig();
        wsFedInteractionContextStorage = GatekeeperGlobalContext.getWSFederationInteractionContextStorage(globalCoreConfig);

        String payloadString = null;
        OMElement payloadElement = null;
        SSOToken payloadToken = null;


        // Check that we have the required WS-Federation PRP parameters. If not, we won't have a WS-Federation token
        if (wsfData == null) {
            if (log.isDebugEnabled())
                log.debug("WS-Federation PRP parameters are not found on the request. Token resolver exiting");

            // Returning here sets no request property, so UNSOLICITED_LOGIN and
            // WSFED_INTERACTION_CONTEXT keep whatever earlier stages stored.
            return TokenResolverResult.NOT_FOUND;
        }


        if (log.isDebugEnabled())
            log.debug("Extracting SSO token from inbound WS-Federation HTTP parameters");


        // Extract the context key from wctx parameter
        final String wctx = wsfData.getWctx();
        // A blank wctx means the request carries no context reference; it throws unless
        // unsolicited sign-on is allowed. In both remaining cases UNSOLICITED_LOGIN is recorded,
        // and it may be replaced from the stored context further down on logout.
        if (StringHelper.isBlank(wctx)) {
            // This is an unsolicited AuthN request which is normally not allowed
            if (!this.allowUnsolicitedFederationSignOn) {
                log.error("Invalid WS-Federation PRP message: Missing or empty wctx parameter");
                Message message = new Message(requestContext.getMessageBuilder(),
                                                          "gatekeeper.error.missing.or.empty.wctx.parameter", "Invalid WS-Federation PRP message: Missing or empty wctx parameter");
                throw new TokenResolverException(this, message);
            }
            else
                // Unsolicited logins are allowed. Save this info for later
                requestContext.setProperty("UNSOLICITED_LOGIN", Boolean.TRUE);
        }
        else
            // Solicited login
            requestContext.setProperty("UNSOLICITED_LOGIN", Boolean.FALSE);


        // Stays null for a blank wctx. The check below can throw only for a non-blank wctx whose
        // key could not be extracted, since a blank wctx in strict mode has already thrown. With
        // unsolicited sign-on allowed, a blank key simply skips the lookup.
        String wsfCtxKey = null;
        if (StringHelper.isNotBlank(wctx))
            wsfCtxKey = WSFedHelper.extractKeyFromWCTX(wctx);

        // Something went wrong
        if (StringHelper.isBlank(wsfCtxKey) && !this.allowUnsolicitedFederationSignOn) {
            log.error("Error extracting context key from wctx=" + wsfData.getWctx());
            Message message = new Message(requestContext.getMessageBuilder(),
                                                          "gatekeeper.error.error.context.key.from.wctx", "Invalid WS-Federation PRP message: Error extracting context key from wctx");
            throw new TokenResolverException(this, message);
        }


        WSFedInteractionContext wsfInteractionContext = null;

        // The context is read through getAndRemove on the storage. A blank key leaves the context
        // null.
        if (StringHelper.isNotBlank(wsfCtxKey))
            wsfInteractionContext = wsFedInteractionContextStorage.getAndRemove(wsfCtxKey);

        // Set even when null, replacing any value an earlier stage stored under this name.
        requestContext.setProperty("WSFED_INTERACTION_CONTEXT", wsfInteractionContext);


        // PRP interaction context. Should be present excepting the following cases:
        // > It's an unsolicited sign-on and the PRP federation server is configured to allow such calls (AllowUnsolicitedFederationSignOn)
        // > This is una logout request which doesn't get an RSTR us result
        boolean isLogoutRequest = (wsfInteractionContext != null && wsfInteractionContext.getWA() != null && wsfInteractionContext.getWA().equals("wsignout1.0"));
        // Logout is decided in three steps: the stored context's wa is wsignout1.0, else the
        // request wa is wsignout1.0, else the request wa is blank. For example, request
        // wa=wsignin1.0 with a context whose wa is null is a sign-in, while the same context with
        // no wa on the request counts as a logout.
        if (!isLogoutRequest && StringHelper.isNotBlank(wsfData.getWa()))
            isLogoutRequest = wsfData.getWa().equals("wsignout1.0");
        // If the wa parameter is not set, this is also a logout
        if (!isLogoutRequest && StringHelper.isBlank(wsfData.getWa()))
            isLogoutRequest = true;

        // In case of logout requests, we should provide the redirect_uri parameter
        // intercepted from the AuthN request, if available
        if (isLogoutRequest) {
            if (log.isTraceEnabled())
                log.trace("Logout request. No WSFederation token will be found on it");

            // The stored context's logout page and unsolicited flag override the UNSOLICITED_LOGIN
            // value set above. Without a context both properties are left as they are.
            if (wsfInteractionContext != null) {
                requestContext.setProperty("LOGOUT_PAGE_OVERWRITE", wsfInteractionContext.getLogoutPageOverwrite());
                requestContext.setProperty("UNSOLICITED_LOGIN", wsfInteractionContext.getUnsolicitedWSFedLogin());
            }

            return TokenResolverResult.NOT_FOUND;
        }

        // In strict mode the stored context must exist and its fingerprint must match the incoming
        // wctx. With unsolicited sign-on allowed these checks are skipped, even when a context was
        // found.
        if (!this.allowUnsolicitedFederationSignOn) {
            // A missing context is not reported as an error; resolution ends with NOT_FOUND.
            if (wsfInteractionContext == null) {
                if (log.isDebugEnabled())
                    log.debug("Unsolicited or expired request. wctx=" + wsfData.getWctx());

                // Don't emit error messages for expired requests
                boolean emitErrorMessage = false;
                if (emitErrorMessage) {
                    Message message = new Message(requestContext.getMessageBuilder(),
                                                              "gatekeeper.error.unsolicited.or.expired.request",
                                                              "Unsolicited or expired request");
                    throw new TokenResolverException(this, message);
                }
                else
                    return TokenResolverResult.NOT_FOUND;
            }

            // The fingerprint held by the stored context. A blank one cannot be compared against
            // wctx and is rejected.
            String wsfInteractionCtxUUID = wsfInteractionContext.getWctxUUID();

            // Recreate the wctx UUID and match the fingerprints
            if (StringHelper.isBlank(wsfInteractionCtxUUID)) {
                if (log.isDebugEnabled())
                    log.debug("Invalid WS-Federation interaction context: missing context fingerprint");

                Message errorMessage = new Message(requestContext.getMessageBuilder(),
                                                   "gatekeeper.error.missing.context.fingerprint",
                                                   "Invalid WS-Federation interaction context: missing context fingerprint");
                throw new TokenResolverException(this, errorMessage);
            }

            // isValidContextHash decides whether the incoming wctx corresponds to the stored
            // fingerprint. A mismatch rejects the request before any payload is parsed.
            if (!WSFedHelper.isValidContextHash(wctx, wsfInteractionCtxUUID)) {
                if (log.isDebugEnabled())
                    log.debug("Context data from the request do not match the saved data: " + wctx + " and " + wsfInteractionCtxUUID);

                Message errorMessage = new Message(requestContext.getMessageBuilder(),
                                                   "gatekeeper.error.fingerprints.dont.match",
                                                   "Invalid WS-Federation interaction context: context and request fingerprints don't match");
                throw new TokenResolverException(this, errorMessage);
            }
        }

        // No we have a valid context, let's extract the token and parse it
        payloadString = wsfData.getWresult();

        if (log.isDebugEnabled())
            log.debug("Signin action token extraction: raw payload: " + payloadString);

        // wresult is parsed into an XML element first. A parse failure is logged with the raw
        // payload and rethrown with the cause attached.
        try {
            payloadElement = XMLHelper.toOM(payloadString);
        }
        catch (SSOException e) {
            Message errorMessage = new Message(requestContext.getMessageBuilder(),
                                               "gatekeeper.error.error.converting.federation.data",
                                               "Signin action token extraction: Error converting federation data to XML");
            log.error(errorMessage.getNative() + " : " + payloadString, e);
            throw new TokenResolverException(this, errorMessage, e);
        }


        // Check if the web data (wresult parameter) is a complete SOAP message
        // and if so, extract the payload
        if (SOAPHelper.isSOAPEnvelope(payloadElement)) {
            if (log.isDebugEnabled())
                log.debug("Signin action token extraction: payload is a full SOAP message");

            // For a full envelope the original string, not the parsed element, is handed over, and
            // the returned element replaces payloadElement. payloadString still holds the
            // envelope, so later error logs show the raw wresult.
            try {
                payloadElement = extractPayloadFromSOAPElement(requestContext, payloadString);
            }
            catch (SSOException e) {
                Message errorMessage = new Message(requestContext.getMessageBuilder(),
                                                   "gatekeeper.error.error.extracting.token.from.soap",
                                                   "Signin action token extraction: Error extracting token from SOAP");
                log.error(errorMessage.getNative() + ": " + payloadString, e);
                throw new TokenResolverException(this, errorMessage, e);
            }
        }

        // An RSTR is unwrapped down to its security token. Any other element, such as a bare
        // token, goes unchanged to SSOTokenFactory below.
        if (SSOHelper.isRSTRElement(payloadElement)) {
            RequestSecurityTokenResponse rstr = null;

            try {
                rstr = WSTrustObjectBuilder.buildRequestSecurityTokenResponse(payloadElement);
            }
            catch (WSModelException e) {
                Message errorMessage = new Message(requestContext.getMessageBuilder(),
                                                   "gatekeeper.error.error.parsing.rstr",
                                                   "Signin action token extraction: Error parsing RSTR");
                log.error(errorMessage.getNative() + ": " + payloadString, e);
                throw new TokenResolverException(this, errorMessage, e);
            }

            // A null RSTR is reported with the same message as a parse exception, but without a
            // cause.
            if (rstr == null) {
                Message errorMessage = new Message(requestContext.getMessageBuilder(),
                                                   "gatekeeper.error.error.parsing.rstr",
                                                   "Signin action token extraction: Error parsing RSTR");
                log.error(errorMessage.getNative() + ": " + payloadString);
                throw new TokenResolverException(this, errorMessage);
            }

            RequestedSecurityToken requestedSecurityToken = rstr.getRequestedSecurityToken();
            if (requestedSecurityToken == null) {
                Message errorMessage = new Message(requestContext.getMessageBuilder(),
                                                              "gatekeeper.error.missing.rstr.element",
                                                              "Signin action token extraction: Missing RSTR security token");
                log.error(errorMessage.getNative() + ": " + payloadString);
                throw new TokenResolverException(this, errorMessage);
            }


            SecurityToken securityToken = requestedSecurityToken.getSecurityToken();
            if (securityToken == null) {
                Message errorMessage = new Message(requestContext.getMessageBuilder(),
                                                              "gatekeeper.error.missing.token",
                                                              "Signin action token extraction: Missing security token in RSTR");
                log.error(errorMessage.getNative() + ": " + payloadString);
                throw new TokenResolverException(this, errorMessage);
            }

            // Determine the token type
            String nativeTokenType = null;

            // The RSTR's TokenType element takes precedence. The security token's own type is used
            // only when the RSTR has none.
            if (rstr.getTokenType() != null)
                nativeTokenType = rstr.getTokenType().getTokenType();
            else
                nativeTokenType = securityToken.getType();

            if (StringHelper.isBlank(nativeTokenType)) {
                Message errorMessage = new Message(requestContext.getMessageBuilder(),
                                                              "gatekeeper.error.error.determining.token.type",
                                                              "Signin action token extraction: Error determining token type");
                log.error(errorMessage.getNative() + ": " + payloadString);
                throw new TokenResolverException(this, errorMessage);
            }

            if (log.isDebugEnabled())
                log.debug("Signin action token extraction: Extracted WS-Security token type: " + nativeTokenType);


            // If we've got a proper RSTR and we can't understand the token type, there's nothing else we can do here
            if (!SSOTokenFactory.isCompatibleNativeTokenType(nativeTokenType)) {
                // Only types that SSOTokenFactory reports as compatible go on to token creation.
                // Other types are rejected here, with the type filled into the {0} placeholder.
                Message errorMessage = new Message(requestContext.getMessageBuilder(),
                                                              "gatekeeper.error.unknown.token.type",
                                                              "Signin action token extraction: Unknown WS-Security token type: {0}",
                                                              new String[]{nativeTokenType});
                log.error(errorMessage.getNative() + ": " + payloadString);
                throw new TokenResolverException(this, errorMessage);
            }


            // From here payloadElement is the bare security token. payloadString is refreshed from
            // it only for the log and error lines that follow.
            payloadElement = securityToken.toOM();
            if (payloadElement == null) {
                Message errorMessage = new Message(requestContext.getMessageBuilder(),
                                                              "gatekeeper.error.missing.token.in.rstr",
                                                              "Signin action token extraction: Missing token in RSTR");
                log.error(errorMessage.getNative() + ": " + payloadString);
                throw new TokenResolverException(this, errorMessage);
            }

            payloadString = payloadElement.toString();
        }


        // Extract the token from the payload
        if (log.isDebugEnabled())
            log.debug("Signin action token extraction: payload from ws-federation services response: " + payloadString);

        try {
            // A thrown SSOException and a null return are both reported with the same
            // failed-to-create message.
            payloadToken = SSOTokenFactory.createSSOToken(payloadElement);
        }
        catch (SSOException e) {
            Message errorMessage = new Message(requestContext.getMessageBuilder(),
                                               "gatekeeper.error.failed.create.alfsso.token",
                                               "Signin action token extraction: Failed to create SSO Security token");
            log.error(errorMessage.getNative() + ": " + payloadString, e);
            throw new TokenResolverException(this, errorMessage);
        }

        if (payloadToken == null) {
            Message errorMessage = new Message(requestContext.getMessageBuilder(),
                                                          "gatekeeper.error.failed.create.alfsso.token",
                                                          "Signin action token extraction: Failed to create SSO Security token");
            log.error(errorMessage.getNative() + ": " + payloadString);
            throw new TokenResolverException(this, errorMessage);
        }

        // Only the token and request token source are set. The session source stays UNKNOWN,
        // tokenValidated stays false, and the logout and unsolicited fields stay null; this
        // resolver reports those through request properties instead.
        TokenResolverResult result = new TokenResolverResult(payloadToken, this.getResolverTokenSource());

        return result;
    }



    // ---------------------------------------------------------------------------------------------------------------
    // Local methods
    // ---------------------------------------------------------------------------------------------------------------

    /**
     * Extract a complete SOAP message from the wresult element
     *
     * @param requestContext
     * @param payloadString : wresult content
     * @return SOAP message contained in wresult
     * @throws SSOException : General internal error
     */
    private static OMElement extractPayloadFromSOAPElement(final IRequestContext requestContext,
                                                           String payloadString) throws SSOException {
        // Returns whatever the RST deserializer yields from the envelope. Both failure paths
        // rethrow as SSOException, which resolveToken wraps in a TokenResolverException.
        OMElement payloadElement = null; // OUT

        final CoreConfig coreConfig = requestContext.getCoreConfig();

        // First build the SOAP part of the incoming wresult
        SOAPEnvelope envelope = null;
        try {
            envelope = SOAPHelper.buildSOAPElement(payloadString);
        }
        catch (SSOException e) {
            // The cast requires the caller to pass a RequestContext, which resolveToken does.
            Message errorMessage = new Message(((RequestContext) requestContext).getMessageBuilder(),
                                               "gatekeeper.error.error.building.soap.from.wsresult",
                                               "Signin action token extraction: Error trying to build a SOAP element from wresult: {0}",
                                               new String[]{payloadString});
            log.error(errorMessage.getNative(), e);
            throw new SSOException(errorMessage, e);
        }


        // Extract the RSTR from the incoming wresult SOAP message
        try {
            // The deserializer is configured from the request's WS-Trust client settings, and its
            // security context is set before receiveSOAPMessage is called. The envelope is
            // serialized back to text for it.
            RSTDeserializer soapDeserializer = new RSTDeserializer(coreConfig.getWSTrustClientConfiguration());

            SecurityContext securityContext = new SecCtxFedSvrRSTResponse();
            soapDeserializer.setSecurityContext(securityContext);

            payloadElement = soapDeserializer.receiveSOAPMessage(envelope.toString());
        }
        catch (WSTrustClientException e) {
            Message errorMessage = new Message(((RequestContext) requestContext).getMessageBuilder(),
                                               "gatekeeper.error.fault.extracting.rst.from.soap",
                                               "Signin action token extraction: fault while extracting RST from SOAP message: {0}",
                                               new String[]{payloadString});
            log.error(errorMessage.getNative(), e);
            throw new SSOException(errorMessage, e);
        }

        return payloadElement;
    }


    // ---------------------------------------------------------------------------------------------------------------
    // Interface implementation methods
    // ---------------------------------------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see org.eclipse.alf.security.sso.server.gatekeeper.handler.tokenresolver.AbstractTokenResolver#getResolverTokenSource()
     */
    @Override
    public TokenSource getResolverTokenSource() {
        // The same constant for every instance, matching the source stamped on results in
        // resolveToken.
        return TOKEN_SOURCE;
    }
}
