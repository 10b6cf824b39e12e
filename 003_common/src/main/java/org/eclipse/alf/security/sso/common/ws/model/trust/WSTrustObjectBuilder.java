package org.eclipse.alf.security.sso.common.ws.model.trust;

import org.apache.axiom.om.OMElement;
import org.eclipse.alf.security.sso.common.ws.model.WSModelException;
import org.eclipse.alf.security.sso.common.ws.model.trust.element.RequestSecurityTokenResponse;

/**
 * Reads WS-Trust elements into model objects.
 */
public class WSTrustObjectBuilder {

    private WSTrustObjectBuilder() {
    }

    /**
     * @return the response read from the element, or null when the element is no response
     */
    public static RequestSecurityTokenResponse buildRequestSecurityTokenResponse(OMElement el) throws WSModelException {
        RequestSecurityTokenResponse rstr = new RequestSecurityTokenResponse();
        if (!rstr.isCompatibleElement(el)) {
            return null;
        }
        return (RequestSecurityTokenResponse) rstr.fromOM(el);
    }
}
