/*
 * Runs before the protected filter chain. It copies the gatekeeper's authentication outcome from
 * the RequestContext and its GatekeeperResponse onto the GatekeeperServletRequestWrapper, so later
 * code sees it as request attributes, the user principal and request headers. The wrapper,
 * principal, outbound header name and login/logout flags are read from context properties. The
 * custom attribute and header maps are read from gatekeeper response properties. Built-in
 * attributes are set first and the custom maps are applied last.
 */
package org.eclipse.alf.security.sso.server.gatekeeper.handler;

import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.Constants;
import org.eclipse.alf.security.sso.common.ExtendedResult;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfig;
import org.eclipse.alf.security.sso.common.util.StringHelper;
import org.eclipse.alf.security.sso.server.gatekeeper.GatekeeperResponse;
import org.eclipse.alf.security.sso.server.gatekeeper.RequestContext;
import org.eclipse.alf.security.sso.server.gatekeeper.config.GatekeeperServiceConfig;
import org.eclipse.alf.security.sso.server.gatekeeper.filterloader.GatekeeperPrincipal;
import org.eclipse.alf.security.sso.server.gatekeeper.filterloader.GatekeeperServletRequestWrapper;

public class PreFilterChainHandler {
	private static final Logger log = Logger.getLogger(PreFilterChainHandler.class);
	
	/**
	 * 
	 * Copies the gatekeeper authentication results (principal, token, STS endpoints,
	 * action code, phase, token sources, validation result, custom attributes and headers)
	 * onto the filter chain request wrapper.
	 * 
	 * @param requestContext
	 * @return false if there is no request context or gatekeeper response, true otherwise
	 */
	public static boolean processRequest(RequestContext requestContext) {
		
		// Returns false before touching any request, so the caller can tell that no results were
		// copied.
		if (requestContext==null || requestContext.getGatekeeperResponse()==null)
			return false;
		
		GatekeeperResponse gatekeeperResponse = requestContext.getGatekeeperResponse();
		
		// The wrapper must already be stored in the context; if it is missing, the first
		// setAttribute below throws a NullPointerException.
		GatekeeperServletRequestWrapper httpRequest = (GatekeeperServletRequestWrapper) requestContext.getProperty("FILTERCHAIN_HTTP_REQUEST");
		// Both maps may be null or empty; each is checked before use.
		Map<String, String> httpRequestAttributes = (Map<String, String>) gatekeeperResponse.getProperty("FILTERCHAIN_ATTRIBUTES");
		Map<String, String> httpRequestHeaders = (Map<String, String>) gatekeeperResponse.getProperty("HTTP_FILTERCHAIN_HEADERS");
		GatekeeperPrincipal principal = (GatekeeperPrincipal) requestContext.getProperty("FILTERCHAIN_PRINCIPAL");
		String outboundTokenHTTPHeaderName = (String) requestContext.getProperty("OUTBOUND_TOKEN_HEADER_NAME");
		
		CoreConfig coreConfig = requestContext.getCoreConfig();
		GatekeeperServiceConfig serviceConfig = requestContext.getServiceConfig();
		
		// This marker is set on every call that gets past the null check, before anything else.
		httpRequest.setAttribute("alfsso.gatekeeper.enabled", "true");
		if (log.isTraceEnabled())
			log.trace("Setting http request attribute alfsso.gatekeeper.enabled=true");
		
		// Add STS url to request
		if (coreConfig!=null) {
			// Without a configured value the local default endpoint is used; a configured value
			// that is blank skips the attribute.
			String stsURL = coreConfig.getParameter("SecurityTokenService", "http://localhost/TokenService/services/Trust");
			if (StringHelper.isNotBlank(stsURL)) {
				if (log.isTraceEnabled())
					log.trace("Setting http request attribute alfsso.gatekeeper.sts-epr="+stsURL);
				httpRequest.setAttribute("alfsso.gatekeeper.sts-epr", stsURL);
			}
		}
		
		// Add STS url external to request
		if (coreConfig!=null) {
			// The external endpoint defaults to empty, so the attribute appears only when it is
			// explicitly configured.
			String stsURLExternal = coreConfig.getParameter("SecurityTokenServiceExternal", "");
			if (StringHelper.isNotBlank(stsURLExternal)) {
				if (log.isTraceEnabled())
					log.trace("Setting http request attribute alfsso.gatekeeper.sts-epr.external="+stsURLExternal);
				httpRequest.setAttribute("alfsso.gatekeeper.sts-epr.external", stsURLExternal);
			}
		}
		
		// Both token attributes, raw and Base64, are set only when the principal holds a token; a
		// principal without a name gets no remote-user attribute.
		if (principal!=null) {
			httpRequest.setUserPrincipal(principal);
			if (log.isTraceEnabled())
				log.trace("Setting user principal "+principal.getName());
			if (principal.getSSOToken()!=null) {
				httpRequest.setAttribute("alfsso.gatekeeper.authn-token", principal.getSSOToken());
				httpRequest.setAttribute("alfsso.gatekeeper.authn-token.b64encoded", principal.getSSOTokenBase64Encoded());
			}
			if (principal.getName()!=null) {
				httpRequest.setAttribute("alfsso.gatekeeper.remote-user", principal.getName());
			}
		}
		
		// Always set, so the response must carry a non-null action code.
		httpRequest.setAttribute("alfsso.gatekeeper.authn.action-code", gatekeeperResponse.getActionCode().toString());
		GatekeeperResponse.RequestType requestType = gatekeeperResponse.getRequestType();
		// Null or UNKNOWN request type, phase and token sources are left out rather than written
		// as text.
		if (requestType!=null && requestType!=GatekeeperResponse.RequestType.UNKNOWN)
			httpRequest.setAttribute("alfsso.gatekeeper.authn.request-type", gatekeeperResponse.getRequestType().toString());
		GatekeeperResponse.Phase phase = gatekeeperResponse.getPhase();
		if (phase!=null && phase!=GatekeeperResponse.Phase.UNKNOWN)
			httpRequest.setAttribute("alfsso.gatekeeper.request-authn-phase", gatekeeperResponse.getPhase().toString());
		Constants.TokenSource requestTokenSource = gatekeeperResponse.getRequestTokenSource();
		if (requestTokenSource!=null && requestTokenSource!=Constants.TokenSource.UNKNOWN)
			httpRequest.setAttribute("alfsso.gatekeeper.request-token-source", gatekeeperResponse.getRequestTokenSource().toString());
		Constants.TokenSource sessionTokenSource = gatekeeperResponse.getSessionTokenSource();
		if (sessionTokenSource!=null && sessionTokenSource!=Constants.TokenSource.UNKNOWN)
			httpRequest.setAttribute("alfsso.gatekeeper.session-token-source", gatekeeperResponse.getSessionTokenSource().toString());
		
		ExtendedResult tokenValidationResult = gatekeeperResponse.getTokenValidationResult();
		if (tokenValidationResult!=null) {
			int code =tokenValidationResult.getCode(); 
			// The localized message uses the context's locale; each message is stored only when
			// non-blank.
			String localizedMessage = tokenValidationResult.getLocalizedMessage(requestContext.getLocale());
			String nativeMessage = tokenValidationResult.getMessage();
			
			// The numeric code is stored as decimal text, for example 3 becomes "3".
			httpRequest.setAttribute("alfsso.gatekeeper.request-token.validation.code", new Integer(code).toString());
			
			if (StringHelper.isNotBlank(localizedMessage))
				httpRequest.setAttribute("alfsso.gatekeeper.request-token.validation.message", localizedMessage);

			if (StringHelper.isNotBlank(nativeMessage))
				httpRequest.setAttribute("alfsso.gatekeeper.request-token.validation.message.native", nativeMessage);
		}
		
		// A null flag leaves the attribute absent; otherwise it holds "true" or "false".
		Boolean isDMZ = gatekeeperResponse.isDMZ(); 
		if (isDMZ!=null)
			httpRequest.setAttribute("alfsso.gatekeeper.authn.is-dmz", isDMZ.toString());
		
		// Set inbound SSO token HTTP request header name
		if (coreConfig!=null) {

			// Unlike the outbound name, this one is passed on even when it is the empty default,
			// as long as a core config exists.
			String inboundTokenHTTPHeaderName = coreConfig.getParameter("InboundTokenHTTPHeaderName", "");
			if (log.isTraceEnabled())
				log.trace("Setting inbound SSO token request HTTP header name"+inboundTokenHTTPHeaderName);
			httpRequest.setInboundSSOTokenHeaderName(inboundTokenHTTPHeaderName);
		}
		
		// Set outbound SSO token HTTP request header name
		if (StringHelper.isNotBlank(outboundTokenHTTPHeaderName)) {
			if (log.isTraceEnabled())
				log.trace("Setting SSO token on request HTTP header "+outboundTokenHTTPHeaderName);
			// Set only when a non-blank outbound header name was put in the context.
			httpRequest.setOutboundSSOTokenHeaderName(outboundTokenHTTPHeaderName);
		}
		
		// Set Relying Party URI
		if (serviceConfig!=null) {
			// The relying-party URI is stored as its string form, and only when the service config
			// defines one.
			if (serviceConfig.getRpuri()!=null) {
				String rpuriString = serviceConfig.getRpuri().toString();
				if (log.isTraceEnabled())
					log.trace("Setting http request attribute alfsso.gatekeeper.authn.rpuri="+rpuriString);
				httpRequest.setAttribute("alfsso.gatekeeper.authn.rpuri", rpuriString);
			}
		}
		
		// Set custom attributes
		if (httpRequestAttributes!=null && !httpRequestAttributes.keySet().isEmpty()) {
			Iterator<String> attrNamesIt = httpRequestAttributes.keySet().iterator();
			if (attrNamesIt!=null) {
				while (attrNamesIt.hasNext()) {
					String name = attrNamesIt.next();
					String value = httpRequestAttributes.get(name);
					httpRequest.setAttribute(name, value);
					if (log.isTraceEnabled())
						log.trace("Setting http request attribute "+name+"="+value);
				}
			}
		}
		
		// Set custom HTTP request headers
		if (httpRequestHeaders!=null && !httpRequestHeaders.keySet().isEmpty()) {
			Iterator<String> headerNamesIt = httpRequestHeaders.keySet().iterator();
			if (headerNamesIt!=null) {
				while (headerNamesIt.hasNext()) {
					String httpHeaderName = headerNamesIt.next();
					String httpHeaderValue = httpRequestHeaders.get(httpHeaderName);
					
					// Each map entry gives one header name and its value; iteration order follows
					// the map's key set.
					httpRequest.addHeader(httpHeaderName, httpHeaderValue);
					if (log.isTraceEnabled())
						log.trace("Setting http request header "+httpHeaderName+": "+httpHeaderValue);
				}
			}
		}
		
		// Add unsolicited WS-Fed login flag
		if (requestContext.getProperty("UNSOLICITED_LOGIN")!=null) {
			// The property must be a Boolean; the attribute holds "true" or "false".
			Boolean unsolicitedWSFedLogin = (Boolean) requestContext.getProperty("UNSOLICITED_LOGIN");
			httpRequest.setAttribute("alfsso.gatekeeper.unsolicited_wsfed_login", unsolicitedWSFedLogin.toString());
			if (log.isTraceEnabled())
				log.trace("Setting http request attribute alfsso.gatekeeper.unsolicited_wsfed_login="+unsolicitedWSFedLogin.toString());
		}
		
		// Add logout page overwrite
		if (requestContext.getProperty("LOGOUT_PAGE_OVERWRITE")!=null) {
			// The property must be a String and is copied into the attribute as it stands.
			String logoutPageOverwrite = (String) requestContext.getProperty("LOGOUT_PAGE_OVERWRITE");
			httpRequest.setAttribute("alfsso.gatekeeper.logout-page-overwrite", logoutPageOverwrite);
			if (log.isTraceEnabled())
				log.trace("Setting http request attribute alfsso.gatekeeper.logout-page-overwrite="+logoutPageOverwrite);
		}
		
		// True means the wrapper was filled in; none of the optional steps above change this
		// result.
		return true;
	}
}
