package org.eclipse.alf.security.sso.server.gatekeeper.handler.wsfed.redirect;

/**
 * Redirects the browser to the federation server for sign-out (wa=wsignout1.0).
 */
public class FederationServicesLogoutRedirectHandler extends FederationServicesRedirectHandler {

    public FederationServicesLogoutRedirectHandler() {
        super(ActionCode.LOGOUT);
    }
}
