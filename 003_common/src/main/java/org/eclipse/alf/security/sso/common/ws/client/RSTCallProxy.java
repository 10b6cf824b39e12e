/*
 * Turns an RSTRequest into a SOAP envelope with RSTSerializer and sends it through the configured
 * client factory with the proxy's timeout. It unwraps the reply with RSTDeserializer and builds a
 * RequestSecurityTokenResponse from the payload. Serialization, model-building and empty-response
 * failures become WSTrustClientExceptions with the unspecified STS error code. A fault reported by
 * the deserializer is rethrown with its result and fault codes kept and the message prefixed. Set
 * the timeout before invoke; it applies to each later call.
 */
package org.eclipse.alf.security.sso.common.ws.client;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.ws.client.api.WSTrustClientConfiguration;
import org.eclipse.alf.security.sso.common.ws.client.message.trust.RSTRequest;
import org.eclipse.alf.security.sso.common.ws.model.WSModelException;
import org.eclipse.alf.security.sso.common.ws.model.trust.WSTrustObjectBuilder;
import org.eclipse.alf.security.sso.common.ws.model.trust.element.RequestSecurityTokenResponse;

/**
 * Sends a WS-Trust request to its endpoint through the configured client factory and reads the
 * response. A SOAP fault is thrown as a WSTrustClientException whose cause is the deserializer's
 * exception; both carry the fault code.
 */
public class RSTCallProxy {

    private static final Logger log = Logger.getLogger(RSTCallProxy.class);

    private final WSTrustClientConfiguration configuration;

    /**
     * Default of 60000 ms (60 seconds), passed to every sendReceive call.
     */
    private int timeOutInMilliSeconds = 60000;

    public RSTCallProxy(WSTrustClientConfiguration configuration) throws SSOException {
        // Checked here so invoke can use the client factory without a null check.
        if (configuration == null || configuration.getClientFactory() == null) {
            String errorMessage = "WS-Trust client not configured";
            log.error(errorMessage);
            throw new SSOException(errorMessage);
        }
        this.configuration = configuration;
    }

    /**
     * @param timeOutInMilliSeconds the socket timeout
     */
    public void setTimeOutInMilliSeconds(int timeOutInMilliSeconds) {
        this.timeOutInMilliSeconds = timeOutInMilliSeconds;
    }

    /**
     * @return the response, which holds a requested security token
     */
    public RequestSecurityTokenResponse invoke(RSTRequest request) throws WSTrustClientException {
        SOAPEnvelope envelope;
        try {
            // A new serializer per call, pointed at this request's endpoint reference.
            RSTSerializer serializer = new RSTSerializer(configuration);
            serializer.setEpr(request.getEpr());
            envelope = serializer.createSOAPEnvelope(request);
        } catch (SSOException e) {
            String errorMessage = "Error creating the WS-Trust request: " + e.getMessage();
            log.error(errorMessage, e);
            throw new WSTrustClientException(WSTrustClientResult.RESULT_ERR_UNSPECIFIED_STS_ERROR, errorMessage, e);
        }
        if (log.isDebugEnabled()) {
            log.debug("Sending WS-Trust request to " + request.getEpr());
        }
        SOAPEnvelope response = configuration.getClientFactory().sendReceive(envelope, request.getEpr(), request.getAction(),
            timeOutInMilliSeconds);

        RSTDeserializer deserializer = new RSTDeserializer(configuration);
        // The deserializer is given the request's security context before it reads the reply.
        deserializer.setSecurityContext(request.getSecurityContext());
        OMElement payload;
        try {
            payload = deserializer.receiveSOAPMessage(response);
        } catch (WSTrustClientException e) {
            // The result and fault codes of the caught exception are kept so callers can tell
            // fault kinds apart.
            throw new WSTrustClientException(e.getResultCode(), e.getFaultCode(), "Security token request failed: " + e.getMessage(), e);
        }

        RequestSecurityTokenResponse rstr;
        try {
            rstr = WSTrustObjectBuilder.buildRequestSecurityTokenResponse(payload);
        } catch (WSModelException e) {
            String errorMessage = "Error reading the WS-Trust response: " + e.getMessage();
            log.error(errorMessage, e);
            throw new WSTrustClientException(WSTrustClientResult.RESULT_ERR_UNSPECIFIED_STS_ERROR, errorMessage, e);
        }
        // A missing response, requested-token element or token all give the same error, and the
        // payload is logged to show what arrived.
        if (rstr == null || rstr.getRequestedSecurityToken() == null || rstr.getRequestedSecurityToken().getSecurityToken() == null) {
            String errorMessage = "No security token in the WS-Trust response";
            log.error(errorMessage + ": " + payload);
            throw new WSTrustClientException(WSTrustClientResult.RESULT_ERR_UNSPECIFIED_STS_ERROR, errorMessage);
        }
        return rstr;
    }
}
