package org.eclipse.alf.security.sso.server.gatekeeper.soap.secctx;

import org.eclipse.alf.security.sso.common.ws.client.secctx.SecurityContext;

/**
 * WS-Security header settings for the WS-Trust request (RST) that travels to the federation server in wreq.
 */
public class SecCtxFedSvrRSTRequest extends SecurityContext {

    public SecCtxFedSvrRSTRequest() {
        super();
    }
}
