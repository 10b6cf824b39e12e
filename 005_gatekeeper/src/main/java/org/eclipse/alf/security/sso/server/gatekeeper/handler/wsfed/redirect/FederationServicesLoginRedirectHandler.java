package org.eclipse.alf.security.sso.server.gatekeeper.handler.wsfed.redirect;

/**
 * Redirects the browser to the federation server for sign-in (wa=wsignin1.0).
 */
public class FederationServicesLoginRedirectHandler extends FederationServicesRedirectHandler {

    public FederationServicesLoginRedirectHandler() {
        super(ActionCode.LOGIN);
    }
}
