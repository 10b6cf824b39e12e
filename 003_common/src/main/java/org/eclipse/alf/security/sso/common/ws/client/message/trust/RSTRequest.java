package org.eclipse.alf.security.sso.common.ws.client.message.trust;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.eclipse.alf.security.sso.common.ws.client.secctx.SecurityContext;
import org.eclipse.alf.security.sso.common.ws.model.trust.WSTrust;

/**
 * A WS-Trust request (wst:RequestSecurityToken, WS-Trust February 2005) with the endpoint it goes
 * to and its security context.
 */
public abstract class RSTRequest {

    private SecurityContext securityContext = new SecurityContext();

    private String epr;

    public SecurityContext getSecurityContext() {
        return securityContext;
    }

    public void setSecurityContext(SecurityContext securityContext) {
        this.securityContext = securityContext;
    }

    public String getEpr() {
        return epr;
    }

    public void setEpr(String epr) {
        this.epr = epr;
    }

    /**
     * @return the SOAP action of this request
     */
    public abstract String getAction();

    /**
     * @return the wst:RequestType URI
     */
    protected abstract String getRequestType();

    /**
     * Adds the children that follow wst:RequestType.
     */
    protected abstract void addRequestElements(OMElement rst, OMNamespace wst);

    /**
     * @return the wst:RequestSecurityToken element
     */
    public OMElement toOM() {
        OMFactory factory = OMAbstractFactory.getOMFactory();
        OMNamespace wst = factory.createOMNamespace(WSTrust.WST_NS, WSTrust.WST_PREFIX);
        OMElement rst = factory.createOMElement(WSTrust.RST_LN, wst);
        OMElement requestType = factory.createOMElement("RequestType", wst, rst);
        requestType.setText(getRequestType());
        addRequestElements(rst, wst);
        return rst;
    }

    /**
     * @return the XML of the bare wst:RequestSecurityToken
     */
    @Override
    public String toString() {
        return toOM().toString();
    }
}
