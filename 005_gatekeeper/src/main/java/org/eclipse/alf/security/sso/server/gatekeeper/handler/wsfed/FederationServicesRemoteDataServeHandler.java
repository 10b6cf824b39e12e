/*
 * Answers the federation server's fetch of stored request data.
 * isConformingRemoteDataRequestProfile only tests for the remote data request parameter;
 * serveRemoteDataRequest does not test it again, so the check comes first. The serve step passes
 * the request, the response and the remote data storage to the remote data server, and then marks
 * the gatekeeper response.
 */
package org.eclipse.alf.security.sso.server.gatekeeper.handler.wsfed;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfig;
import org.eclipse.alf.security.sso.common.util.StringHelper;
import org.eclipse.alf.security.sso.common.ws.federation.passive.WSFedConstants;
import org.eclipse.alf.security.sso.server.gatekeeper.GatekeeperGlobalContext;
import org.eclipse.alf.security.sso.server.gatekeeper.GatekeeperResponse;
import org.eclipse.alf.security.sso.server.gatekeeper.RequestContext;

/**
 * Serves the WS-Federation request data (wreq) that a login or logout redirect left in the remote
 * data storage, when the federation server fetches it through the wreqptr URL
 * ("...?wsfrdreq=key"). Each stored wreq is served once.
 */
public class FederationServicesRemoteDataServeHandler {

	private static final Logger log = Logger.getLogger(FederationServicesRemoteDataServeHandler.class);

	public FederationServicesRemoteDataServeHandler() {
	}

	/**
	 * True only when the parameter is present and not blank.
	 */
	public boolean isConformingRemoteDataRequestProfile(RequestContext requestContext) {
		return StringHelper.isNotBlank(requestContext.getHttpRequest().getParameter(WSFedConstants.REMOTE_DATA_REQUEST_PARAM));
	}

	public GatekeeperResponse serveRemoteDataRequest(RequestContext requestContext) throws SSOException {
		// The remote data server and storage come from the global core configuration, not from the
		// request's service configuration.
		CoreConfig globalCoreConfig = requestContext.getGatekeeperConfig().getGlobalCoreConfig();
		boolean served = GatekeeperGlobalContext.getRemoteDataServer(globalCoreConfig).serveRemoteData(
				requestContext.getHttpRequest(), requestContext.getHttpResponse(),
				GatekeeperGlobalContext.getRemoteDataStorage(globalCoreConfig));
		// A miss shows only in the debug log. The response below still reports SERVED whether or
		// not data was found.
		if (!served && log.isDebugEnabled()) {
			log.debug("No remote data for key \"" + requestContext.getHttpRequest().getParameter(WSFedConstants.REMOTE_DATA_REQUEST_PARAM) + "\"");
		}

		// The request context's own response object is updated and returned; no new one is made.
		GatekeeperResponse gatekeeperResponse = requestContext.getGatekeeperResponse();
		gatekeeperResponse.setActionCode(GatekeeperResponse.ActionCode.SERVED);
		gatekeeperResponse.setPhase(GatekeeperResponse.Phase.REMOTE_DATA_REQUEST);
		return gatekeeperResponse;
	}
}
