/*
 * Hands out new, empty request and response objects, with no state of its own, so each call
 * returns a fresh instance.
 */
package org.eclipse.alf.security.sso.common.ws.model.trust;

import org.eclipse.alf.security.sso.common.ws.model.trust.element.RequestSecurityToken;
import org.eclipse.alf.security.sso.common.ws.model.trust.element.RequestSecurityTokenResponse;

/**
 * Creates the WS-Trust model objects.
 */
public class WSTrustObjectFactory {

    public RequestSecurityToken createRequestSecurityToken() {
        return new RequestSecurityToken();
    }

    public RequestSecurityTokenResponse createRequestSecurityTokenResponse() {
        return new RequestSecurityTokenResponse();
    }
}
