package org.eclipse.alf.security.sso.common.ws.model.security.secext.token;

import java.util.ArrayList;
import java.util.List;

import org.apache.axiom.om.OMElement;
import org.eclipse.alf.security.sso.common.ws.model.WSModelObject;

/**
 * A WS-Security token: its type URI, the object it wraps, and the extension elements it
 * carries beside its own children.
 */
public abstract class SecurityToken extends WSModelObject {

    private final List<OMElement> anyElementList = new ArrayList<OMElement>();

    /**
     * @return the token type URI
     */
    public abstract String getType();

    /**
     * @return the object this token wraps (the SAML assertion of a SAML token), or null
     */
    public Object getNativeObject() {
        return null;
    }

    /**
     * @return the extension elements, in the order they were added or read
     */
    public List<OMElement> getAnyElementList() {
        return anyElementList;
    }

    public void addAnyElement(OMElement el) {
        if (el != null) {
            anyElementList.add(el);
        }
    }

    protected void clearAnyElements() {
        anyElementList.clear();
    }
}
