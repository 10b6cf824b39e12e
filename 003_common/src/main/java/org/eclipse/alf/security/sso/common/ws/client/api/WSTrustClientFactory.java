package org.eclipse.alf.security.sso.common.ws.client.api;

import org.apache.axiom.soap.SOAPEnvelope;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.ws.client.WSTrustClientException;

/**
 * The transport of the WS-Trust client, named by the WSTrustClientFactory setting.
 */
public interface WSTrustClientFactory {

    /**
     * Takes the client settings; called once before the first call.
     */
    void init(WSTrustClientConfiguration configuration) throws SSOException;

    /**
     * Sends the envelope to the endpoint and returns the answer, a SOAP fault included.
     *
     * @throws WSTrustClientException with the WSTrustClientResult code of a transport failure
     */
    SOAPEnvelope sendReceive(SOAPEnvelope envelope, String epr, String soapAction, int timeOutInMilliSeconds)
        throws WSTrustClientException;
}
