package org.eclipse.alf.security.sso.server.gatekeeper.handler.wsfed;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.ExtendedResult;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfig;
import org.eclipse.alf.security.sso.common.util.EscapeCharHelper;
import org.eclipse.alf.security.sso.common.util.StringHelper;
import org.eclipse.alf.security.sso.common.ws.federation.passive.WSFedData;
import org.eclipse.alf.security.sso.common.ws.federation.passive.WSFedDataObjectFactory;
import org.eclipse.alf.security.sso.common.ws.federation.passive.WSFedHelper;
import org.eclipse.alf.security.sso.common.ws.federation.passive.WSFedParamHelper;
import org.eclipse.alf.security.sso.server.gatekeeper.GatekeeperGlobalContext;
import org.eclipse.alf.security.sso.server.gatekeeper.GatekeeperRequestAttributes;
import org.eclipse.alf.security.sso.server.gatekeeper.RequestContext;
import org.eclipse.alf.security.sso.server.gatekeeper.config.GatekeeperConfig;
import org.eclipse.alf.security.sso.server.gatekeeper.events.GatekeeperEvents;
import org.eclipse.alf.security.sso.server.gatekeeper.events.impl.GatekeeperEventImpl;

/**
 * Reads what the federation server sends back through the browser: the WS-Federation
 * parameters, the remoted wresult and the gatekeeper's own extra parameters.
 */
public class FederationServicesHelper {

	private static final Logger log = Logger.getLogger(FederationServicesHelper.class);

	/** The parameters the gatekeeper and the federation server add beside the WS-Federation ones. */
	private static final Set<String> GATEKEEPER_PARAMS = new HashSet<String>(Arrays.asList("df", "ur", "fl", "fsid",
			"gsid", "xid", "lang", "msg", "msgid"));

	private FederationServicesHelper() {
	}

	/**
	 * Returns the WS-Federation parameters of the request, or null when it carries none.
	 */
	public static WSFedData extractWSFedDataFromHTTPRequest(RequestContext requestContext) {
		WSFedData wsfData = WSFedHelper.getWSFDataFromRequestParameters(requestContext.getHttpRequest());
		if (wsfData == null || wsfData.isEmpty()) {
			return null;
		}
		return wsfData;
	}

	/**
	 * Checks what the federation server sent back, with the freshness settings of the global core
	 * configuration.
	 */
	public static ExtendedResult validateWSFedResponseProfile(WSFedData wsfData) {
		GatekeeperConfig gatekeeperConfig = GatekeeperGlobalContext.getGatekeeperConfig();
		return WSFedDataObjectFactory.createWSFedDataValidator(gatekeeperConfig.getGlobalCoreConfig())
				.validateResponse(wsfData);
	}

	/**
	 * True when the federation server left wresult empty and sent a pointer (wresultptr) to it.
	 */
	public static boolean isWSFedResponseDataRemoted(WSFedData wsfData) throws SSOException {
		if (wsfData == null) {
			throw new SSOException("No WS-Federation data");
		}
		return StringHelper.isEmpty(wsfData.getWresult()) && StringHelper.isNotBlank(wsfData.getWresultptr());
	}

	/**
	 * Fetches wresult from the federation server through the remote data client. Returns the data
	 * with wresult set, or null when the server gave nothing back.
	 */
	public static WSFedData retrieveRemoteData(RequestContext requestContext, WSFedData wsfData) throws SSOException {
		CoreConfig coreConfig = requestContext.getCoreConfig();
		String wresult = coreConfig.getRemoteDataClient().getRemoteContent(wsfData.getWresultptr(), coreConfig,
				requestContext.getHttpRequest());
		if (StringHelper.isBlank(wresult)) {
			log.error("No remote data at " + wsfData.getWresultptr());
			return null;
		}
		wsfData.setWresult(wresult);
		wsfData.setWresultptr(null);
		return wsfData;
	}

	/**
	 * Takes the gatekeeper's own parameters (lang, msg, msgid, msgpN) into the request context,
	 * and hands the request's non-SSO parameters to the event listeners, which may change them,
	 * before they are kept for the next redirect to the federation server.
	 */
	public static void extractCustomFedHTTPParams(RequestContext requestContext) {
		HttpServletRequest httpRequest = requestContext.getHttpRequest();

		String lang = WSFedParamHelper.getLangFromRequestParams(httpRequest);
		if (lang != null) {
			requestContext.setProperty(RequestContext.PROP_FED_SERVER_LANG, lang);
			requestContext.setLocale(lang);
		}
		requestContext.setProperty(RequestContext.PROP_MSG, WSFedParamHelper.getMsgFromRequestParams(httpRequest));
		requestContext.setProperty(RequestContext.PROP_MSG_ID, WSFedParamHelper.getMsgIDFromRequestParams(httpRequest));
		requestContext.setProperty(RequestContext.PROP_MSG_PARAMS,
				WSFedParamHelper.getMsgParamsFromRequestParams(httpRequest));

		Map<String, String> nonSSOHttpParams = WSFedParamHelper.getNonSSOHttpParams(httpRequest);
		Iterator<String> names = nonSSOHttpParams.keySet().iterator();
		while (names.hasNext()) {
			String name = names.next();
			if (GATEKEEPER_PARAMS.contains(name) || name.matches("msgp[0-9]+")) {
				names.remove();
			}
		}
		if (nonSSOHttpParams.isEmpty()) {
			return;
		}
		GatekeeperEventImpl event = new GatekeeperEventImpl(new GatekeeperEvents.EvOnNonSSOHttpParamsRender());
		event.getEventParameters().putAll(nonSSOHttpParams);
		requestContext.getEventManager().raiseEvent(event);

		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> param : event.getEventParameters().entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(EscapeCharHelper.forURL(param.getKey())).append('=');
			sb.append(param.getValue() == null ? "" : EscapeCharHelper.forURL(param.getValue().toString()));
		}
		httpRequest.setAttribute(GatekeeperRequestAttributes.ATTNNAME_WSFED_NONSSO_HTTP_PARAMS, sb.toString());
	}
}
