/*
 * Builds the body of a WS-Trust Cancel request. RSTRequest.toOM writes the RequestSecurityToken
 * and its RequestType from getRequestType, then calls addRequestElements here to add the
 * CancelTarget. getAction gives the value the serializer puts in the Action header.
 */
package org.eclipse.alf.security.sso.common.ws.client.message.trust.cancel;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.eclipse.alf.security.sso.common.ws.client.message.trust.RSTRequest;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.SecurityToken;
import org.eclipse.alf.security.sso.common.ws.model.trust.WSTrust;

/**
 * WS-Trust Cancel request: wst:RequestType .../trust/Cancel and wst:CancelTarget holding the
 * token to cancel.
 */
public class RSTCancelRequest extends RSTRequest {

    /**
     * Set through setSecurityToken and null until then.
     */
    private SecurityToken securityToken;

    public RSTCancelRequest() {
    }

    @Override
    public String getAction() {
        return WSTrust.ACTION_RST_CANCEL;
    }

    @Override
    protected String getRequestType() {
        return WSTrust.REQUEST_TYPE_CANCEL;
    }

    /**
     * @param securityToken the token to cancel
     */
    public void setSecurityToken(SecurityToken securityToken) {
        this.securityToken = securityToken;
    }

    @Override
    protected void addRequestElements(OMElement rst, OMNamespace wst) {
        OMFactory factory = OMAbstractFactory.getOMFactory();
        // CancelTarget is written even when no token is set or the token yields no element, and in
        // those cases it is left empty.
        OMElement cancelTarget = factory.createOMElement("CancelTarget", wst, rst);
        if (securityToken != null) {
            OMElement tokenEl = securityToken.toOM();
            if (tokenEl != null) {
                cancelTarget.addChild(tokenEl);
            }
        }
    }
}
