package org.eclipse.alf.security.sso.server.gatekeeper.soap.secctx;

import org.eclipse.alf.security.sso.common.ws.client.secctx.SecurityContext;

/**
 * WS-Security header settings for the SOAP-wrapped answer (RSTR) that comes back from the federation server in wresult.
 */
public class SecCtxFedSvrRSTResponse extends SecurityContext {

    public SecCtxFedSvrRSTResponse() {
        super();
    }
}
