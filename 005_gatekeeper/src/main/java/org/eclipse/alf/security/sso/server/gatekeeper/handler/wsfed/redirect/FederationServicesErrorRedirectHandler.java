package org.eclipse.alf.security.sso.server.gatekeeper.handler.wsfed.redirect;

/**
 * Redirects the browser to the federation server for error prompt (wa=showerror1.0).
 */
public class FederationServicesErrorRedirectHandler extends FederationServicesRedirectHandler {

    public FederationServicesErrorRedirectHandler() {
        super(ActionCode.ERROR_PROMPT);
    }
}
