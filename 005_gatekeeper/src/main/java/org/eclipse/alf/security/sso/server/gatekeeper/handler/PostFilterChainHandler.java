/*
 * Post-chain hook for a gatekeeper request: logs at debug level, then reads the request's
 * "signout" attribute, which must be a String or absent.
 */
package org.eclipse.alf.security.sso.server.gatekeeper.handler;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.server.gatekeeper.RequestContext;

public class PostFilterChainHandler {

	private static final Logger log = Logger.getLogger(PostFilterChainHandler.class);
		
	public static void processResponse(RequestContext requestContext) throws ServletException {
		
		HttpServletRequest httpRequest = requestContext.getHttpRequest();

		if (log.isDebugEnabled())
			log.debug("Processing reponse");
		
		// Signout action requests
		String responseSignoutActionAttr = (String) httpRequest.getAttribute("signout");
		// The comparison ignores case, so "TRUE" also matches; a missing attribute skips the
		// block.
		if (responseSignoutActionAttr!=null && "true".equalsIgnoreCase(responseSignoutActionAttr)) {
		}
	}

}
