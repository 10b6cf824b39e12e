package org.eclipse.alf.security.sso.server.gatekeeper.soap.secctx;

import org.eclipse.alf.security.sso.common.ws.client.secctx.SecurityContext;

/**
 * WS-Security header settings for the WS-Trust call that exchanges credentials for a token at the security token service.
 */
public class SecCtxSTSTokenExchange extends SecurityContext {

    public SecCtxSTSTokenExchange() {
        super();
    }
}
