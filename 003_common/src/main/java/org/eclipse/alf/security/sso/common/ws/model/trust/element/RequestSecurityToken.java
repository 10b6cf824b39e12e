/*
 * Keeps a wst:RequestSecurityToken as the element it was read from, in either supported WS-Trust
 * namespace, and gives that same element back from toOM. Before any read, toOM writes an empty
 * request in the February 2005 namespace.
 */
package org.eclipse.alf.security.sso.common.ws.model.trust.element;

import org.apache.axiom.om.OMElement;
import org.eclipse.alf.security.sso.common.ws.model.WSModelException;
import org.eclipse.alf.security.sso.common.ws.model.WSModelObject;
import org.eclipse.alf.security.sso.common.ws.model.trust.WSTrust;

/**
 * wst:RequestSecurityToken, kept as the element read. The client's requests are written by
 * ws.client.message.trust.RSTRequest.
 */
public class RequestSecurityToken extends WSModelObject {

    private OMElement element;

    @Override
    public OMElement toOM() {
        if (element == null) {
            return getOMFactory().createOMElement(WSTrust.RST_LN, getOMFactory().createOMNamespace(WSTrust.WST_NS, WSTrust.WST_PREFIX));
        }
        // The stored element itself is returned, not a copy, so changes a caller makes to it also
        // change what this object holds.
        return element;
    }

    @Override
    public WSModelObject fromOM(OMElement el) throws WSModelException {
        if (!isCompatibleElement(el)) {
            throw new WSModelException("Not a wst:RequestSecurityToken element");
        }
        element = el;
        return this;
    }

    @Override
    public boolean isCompatibleElement(OMElement el) throws WSModelException {
        return WSTrust.isTrustElement(el, WSTrust.RST_LN);
    }
}
