package org.eclipse.alf.security.sso.common.ws.model;

import org.eclipse.alf.security.sso.common.ws.model.security.secext.WSSecExtObjectFactory;
import org.eclipse.alf.security.sso.common.ws.model.trust.WSTrustObjectFactory;

/**
 * Holds the factories of the WS model objects.
 */
public class WSAbstractFactory {

    private static final WSSecExtObjectFactory wsseObjectFactory = new WSSecExtObjectFactory();

    private static final WSTrustObjectFactory wstObjectFactory = new WSTrustObjectFactory();

    private WSAbstractFactory() {
    }

    /**
     * @return the factory of the WS-Security tokens
     */
    public static WSSecExtObjectFactory getWSSEObjectFactory() {
        return wsseObjectFactory;
    }

    /**
     * @return the factory of the WS-Trust elements
     */
    public static WSTrustObjectFactory getWSTObjectFactory() {
        return wstObjectFactory;
    }
}
