package org.eclipse.alf.security.sso.common.ws.client;

import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.om.OMAbstractFactory;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.ws.client.api.WSTrustClientConfiguration;
import org.eclipse.alf.security.sso.common.ws.client.message.trust.RSTRequest;
import org.eclipse.alf.security.sso.common.ws.model.trust.WSTrust;

/**
 * Writes a WS-Trust request as a SOAP 1.1 envelope: WS-Addressing To (the endpoint) and Action
 * headers, the request's security context applied (wsse:Security header, body signature), and
 * the wst:RequestSecurityToken as the body.
 */
public class RSTSerializer {

    private final WSTrustClientConfiguration configuration;

    private String epr;

    public RSTSerializer(WSTrustClientConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * @param epr the endpoint the message goes to; the request's own endpoint when not set
     */
    public void setEpr(String epr) {
        this.epr = epr;
    }

    public SOAPEnvelope createSOAPEnvelope(RSTRequest request) throws SSOException {
        SOAPFactory factory = OMAbstractFactory.getSOAP11Factory();
        SOAPEnvelope envelope = factory.getDefaultEnvelope();
        OMNamespace wsa = factory.createOMNamespace(WSTrust.WSA_NS, WSTrust.WSA_PREFIX);
        String to = (epr != null) ? epr : request.getEpr();
        if (to != null) {
            envelope.getHeader().addHeaderBlock("To", wsa).setText(to);
        }
        envelope.getHeader().addHeaderBlock("Action", wsa).setText(request.getAction());
        envelope.getBody().addChild(request.toOM());
        if (request.getSecurityContext() != null) {
            envelope = request.getSecurityContext().secureEnvelope(envelope);
        }
        return envelope;
    }

    /**
     * @return the SOAP envelope text
     */
    public String createSOAPMessage(RSTRequest request) throws SSOException {
        return createSOAPEnvelope(request).toString();
    }
}
