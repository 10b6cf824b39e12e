/*
 * Decides, for one HTTP request, whether the gatekeeper lets it through unchanged (action code
 * ALLOWED) or has already produced the reply itself (action code SERVED), and returns that
 * decision as a GatekeeperResponse. The request passes through these steps in order: the
 * protected-URI check, serving of remote data requests, resolving the service configuration (with
 * a fallback to the default), and computing browser and SOAP enablement from the core config,
 * narrowed by the service's protection level. For browser requests it then prepares WS-Federation
 * data. After that it handles signin and signout, then parses and matches a SOAP envelope, and
 * finally authenticates ordinary browser requests. All steps share state through the
 * RequestContext: the stored service config, the inbound WSFedData, named properties, and the
 * response object that most exits fill in. Handlers are created only after the service config and
 * WS-Fed data have been stored in the context, so they can read both from it.
 */
package org.eclipse.alf.security.sso.server.gatekeeper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.ExtendedResult;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfig;
import org.eclipse.alf.security.sso.common.http.configuration.matcher.URIMatcher;
import org.eclipse.alf.security.sso.common.http.cookie.CookieTokenCache;
import org.eclipse.alf.security.sso.common.token.SSOToken;
import org.eclipse.alf.security.sso.common.util.SOAPFaultFactory;
import org.eclipse.alf.security.sso.common.util.SOAPHelper;
import org.eclipse.alf.security.sso.common.util.SSOHelper;
import org.eclipse.alf.security.sso.common.util.StringHelper;
import org.eclipse.alf.security.sso.common.ws.federation.passive.WSFedData;
import org.eclipse.alf.security.sso.server.gatekeeper.config.GatekeeperConfig;
import org.eclipse.alf.security.sso.server.gatekeeper.config.GatekeeperConfigConstants;
import org.eclipse.alf.security.sso.server.gatekeeper.config.GatekeeperServiceConfig;
import org.eclipse.alf.security.sso.server.gatekeeper.handler.BrowserRequestAuthenticationHandler;
import org.eclipse.alf.security.sso.server.gatekeeper.handler.ClientTokenRequestServeHandler;
import org.eclipse.alf.security.sso.server.gatekeeper.handler.SOAPRequestAuthenticationHandler;
import org.eclipse.alf.security.sso.server.gatekeeper.handler.wsfed.FederationServicesHelper;
import org.eclipse.alf.security.sso.server.gatekeeper.handler.wsfed.FederationServicesRemoteDataServeHandler;
import org.eclipse.alf.security.sso.server.gatekeeper.handler.wsfed.FederationServicesSignOutCleanupHandler;
import org.eclipse.alf.security.sso.server.gatekeeper.html.HTMLFactory;
import org.eclipse.alf.security.sso.server.gatekeeper.spi.GatekeeperSPIProvider.GatekeeperEnablementType;

/**
 * An entry point for processing a request. The method
 * {@link #processRequest(RequestContext)} handles all stages of
 * gatekeeper request processing, some response preparation, and intra-filter
 * communication.
 * 
 */
public class RequestDispatcher {
	
	/**
	 * Most debug messages are wrapped in isDebugEnabled checks so their strings are only built
	 * when debug logging is on.
	 */
	private static final Logger log = Logger.getLogger(RequestDispatcher.class);
	
	/**
	 * Expects the context to hold the servlet request and response, the gatekeeper and core
	 * configs, a message builder and a REQUEST_TYPE property. Each return hands back either the
	 * context's own response object or a handler's response, which is first stored back into the
	 * context. An SSOException from a step outside a try block reaches the caller.
	 */
	public static GatekeeperResponse processRequest(RequestContext requestContext)
            throws SSOException {
		
		HttpServletRequest httpRequest = requestContext.getHttpRequest();
        HttpServletResponse httpResponse = requestContext.getHttpResponse();
        
		// Holds BROWSER, SOAP or any other value, including null. Only the first two trigger the
		// type-specific rejections further down. Any value of another class makes the cast throw a
		// ClassCastException.
		GatekeeperFilter.RequestType requestType = (GatekeeperFilter.RequestType) requestContext
                .getProperty("REQUEST_TYPE");
        // The servlet parameter map holds query parameters and form-encoded body parameters. The
        // same map is used for URI matching and for the logged query string.
        Map<String, String[]> httpParams = httpRequest.getParameterMap();
        String requestURI = httpRequest.getRequestURI();
        String requestURL = httpRequest.getRequestURL().toString();
        GatekeeperConfig gatekeeperConfig = requestContext.getGatekeeperConfig();
        
        // With a query this logs, for example, "Entering gatekeeper request dispatcher (browser
        // request): HTTP GET <url>?a=1". The method name is upper-cased so the log reads the same
        // whatever case the container reports.
        if (log.isDebugEnabled()) {
        	StringBuilder sb = new StringBuilder();
        	sb.append("Entering gatekeeper request dispatcher");
        	
        	if (requestType == GatekeeperFilter.RequestType.BROWSER) {
        		sb.append(" (browser request): HTTP ");
        	} else if (requestType == GatekeeperFilter.RequestType.SOAP) {
        		sb.append(" (SOAP request): HTTP ");
        	} else {
        		sb.append(": HTTP ");
        	}

        	sb.append(httpRequest.getMethod().toUpperCase());
        	sb.append(' ');
        	sb.append(requestURL);
        	
            // The '?' and the rebuilt query are added only when there is at least one parameter,
            // so a request without parameters logs the bare URL.
            if (httpParams != null && httpParams.size() > 0) {
            	sb.append('?');
            	sb.append(SSOHelper.getHttpParamsMapAsQueryString(httpParams, false));
            }
            
            log.debug(sb.toString());
        }
        
		// Unprotected URIs get no further checks. They are marked ALLOWED, and the outbound
		// attribute request-type is set to "unknown" so code after the filter can tell that no
		// authentication took place.
		if (!gatekeeperConfig.isProtectedURI(requestURI, httpParams)) {
            /* Requested URI is not on the "protected" list. Do not process request. */
        	GatekeeperResponse gatekeeperResponse = requestContext.getGatekeeperResponse();
            gatekeeperResponse.setActionCode(GatekeeperResponse.ActionCode.ALLOWED);
            gatekeeperResponse.setRequestType(GatekeeperResponse.RequestType.UNKNOWN);
            gatekeeperResponse.addOutboundHttpRequestAttribute(
            		"alfsso.gatekeeper.authn.request-type", "unknown");
            if (log.isDebugEnabled()) {
            	log.debug("Non-protected URL: " + requestURL);
            }
            return gatekeeperResponse;
		}

		/* Serve remote request if this request is made for remote data delivery */
		FederationServicesRemoteDataServeHandler remoteDataRequestHandler
			= new FederationServicesRemoteDataServeHandler();
		// Remote data delivery is handled before any service configuration is resolved, so it does
		// not depend on a per-service entry. The handler's response replaces the one in the
		// context.
		if (remoteDataRequestHandler.isConformingRemoteDataRequestProfile(requestContext)) {
			GatekeeperResponse gatekeeperResponse = remoteDataRequestHandler.serveRemoteDataRequest(requestContext);
			requestContext.setGatekeeperResponse(gatekeeperResponse);
			log.debug("Served a remote data request: " + requestURL);
			return gatekeeperResponse;
		}
		
        // The lookup uses both the URI and the parameters. Two requests to the same path can
        // therefore resolve to different services when their parameters differ.
        GatekeeperServiceConfig serviceConfig = gatekeeperConfig.getServiceConfigByURI(requestURI,
        		httpParams);

        /* Fall back to the default service configuration */
        if (serviceConfig == null) {
        	// The URL with its query is rebuilt only for the warning text. It plays no part in
        	// matching.
        	String paramsString = "";
            if (httpParams != null && httpParams.size() > 0) {
            	paramsString = "?" + SSOHelper.getHttpParamsMapAsQueryString(httpParams, false);
            }
            String requestURLAsDebugString = requestURL + paramsString;
            log.warn("Configuration for request URL \"" + requestURLAsDebugString
            		+ "\" was not found. Using default configuration");
            // The default configuration may also be missing. The null check below handles that
            // case.
            serviceConfig = gatekeeperConfig.getDefaultServiceConfig();
        }

        // Reached only when both the specific lookup and the default lookup gave nothing, so no
        // service rules can be applied.
        if (serviceConfig == null) {
        	String paramsString = "";
            if (httpParams != null && httpParams.size() > 0) {
            	paramsString = "?" + SSOHelper.getHttpParamsMapAsQueryString(httpParams, false);
            }
            String requestURLAsDebugString = requestURL + paramsString;
        	String errorMessage
        		= "Service configuration for URL \"" + requestURLAsDebugString + "\" cannot be resolved";
            log.error(errorMessage);
            
            // A SOAP fault is used when the request is typed SOAP, or when it merely looks like a
            // SOAP request. An untyped SOAP client therefore still gets a fault it can parse
            // rather than an HTML page.
            if (requestType == GatekeeperFilter.RequestType.SOAP
            		|| SOAPHelper.isSOAPRequestProfile(httpRequest)) {
	            SOAPEnvelope fault
	                = SOAPFaultFactory.generateSOAP11AuthenticationFailedFault("Service configuration could not be found", errorMessage);
		        SOAPFaultFactory.setSOAPFaultOnHTTPResponse(httpResponse, fault);

		        GatekeeperResponse gatekeeperResponse = requestContext.getGatekeeperResponse();
		        gatekeeperResponse.setActionCode(GatekeeperResponse.ActionCode.SERVED);
		        return gatekeeperResponse;
            } else {
            	// The context is given a service config from a second default lookup before
            	// HTMLFactory builds the error page from that context.
            	GatekeeperServiceConfig defaultServiceConfig = gatekeeperConfig.getDefaultServiceConfig();
            	requestContext.setServiceConfig(defaultServiceConfig);
            	
                String localizedError
                	= requestContext.getMessageBuilder().getMessage(
                			"gatekeeper.error.serviceConfigNotFound", "Service configuration could not be found");
                // The {0} placeholder is filled with the request URL, so the detail reads
                // "Configuration for URL <url> cannot be resolved".
                String localizedDetailError
                	= requestContext.getMessageBuilder().getMessage(
                			"gatekeeper.error.serviceConfigNotFoundWithURL",
                			"Configuration for URL {0} cannot be resolved", new Object[] { requestURL });
                HTMLFactory.setApplicationErrorResponse(requestContext, localizedError, localizedDetailError);
		        
		        GatekeeperResponse gatekeeperResponse = requestContext.getGatekeeperResponse();
		        gatekeeperResponse.setActionCode(GatekeeperResponse.ActionCode.SERVED);
		        return gatekeeperResponse;
            }
        }
        
        /* Store the service configuration in the request context */
    	requestContext.setServiceConfig(serviceConfig);
        
        /* Evaluate operational mode */
        CoreConfig coreConfig = requestContext.getCoreConfig();
        // Both switches come from the core config as strings. The constants supply the defaults
        // when a parameter is absent, and fromString turns each string into an enablement value.
        String browserRequestsEnabledConfigString
        	= coreConfig.getParameter("BrowserSSOEnabled",
        			GatekeeperConfigConstants.BROWSER_SSO_ENABLED_DEFAULT);
        String soapRequestsEnabledConfigString
        	= coreConfig.getParameter("WebServicesSSOEnabled",
        			GatekeeperConfigConstants.WEB_SERVICES_SSO_ENABLED_DEFAULT);
        // The TRUE, FALSE and DMZ values of this type decide the later branches. TRUE allows full
        // processing, DMZ means pass-through without authentication, and FALSE disables the
        // request kind.
        GatekeeperEnablementType browserRequestsEnabled
        	= GatekeeperEnablementType.fromString(browserRequestsEnabledConfigString);
        GatekeeperEnablementType soapRequestsEnabled
        	= GatekeeperEnablementType.fromString(soapRequestsEnabledConfigString);
        		
        /* Evaluate service configuration - Browser */
        boolean isServiceProtectionLevelOnForBrowserRequests
        	= (serviceConfig.getProtectionLevel() == GatekeeperServiceConfig.SERVICE_PROTECTION_LEVEL_ALL
        			|| serviceConfig.getProtectionLevel() == GatekeeperServiceConfig.SERVICE_PROTECTION_LEVEL_BROWSER);
        // A protection level other than ALL or BROWSER turns browser handling off for this service
        // whatever the global setting. For example, a global TRUE with level SOAP leaves browser
        // enablement at FALSE.
        if (!isServiceProtectionLevelOnForBrowserRequests) {
        	browserRequestsEnabled = GatekeeperEnablementType.FALSE;
        }

        /* Evaluate service configuration - SOAP */
        boolean isServiceProtectionLevelOnForSOAPRequests
    		= (serviceConfig.getProtectionLevel() == GatekeeperServiceConfig.SERVICE_PROTECTION_LEVEL_ALL
        			|| serviceConfig.getProtectionLevel() == GatekeeperServiceConfig.SERVICE_PROTECTION_LEVEL_SOAP);
        // In the same way, only the levels ALL and SOAP keep SOAP handling. With level BROWSER, a
        // global WebServicesSSOEnabled of TRUE or DMZ is overridden to FALSE.
        if (!isServiceProtectionLevelOnForSOAPRequests) {
        	soapRequestsEnabled = GatekeeperEnablementType.FALSE;
        }
        
        /* Check configuration for SOAP requests and reject the request if one is not enabled */
        if (requestType == GatekeeperFilter.RequestType.SOAP
        		&& soapRequestsEnabled == GatekeeperEnablementType.FALSE) {
            // Only requests explicitly typed SOAP are rejected here. An untyped request with SOAP
            // disabled continues and may end at the final SERVED fall-through.
            SOAPEnvelope fault
	            = SOAPFaultFactory.generateSOAP11AuthenticationFailedFault("This service configuration is not configured to handle SOAP requests", null);
	        SOAPFaultFactory.setSOAPFaultOnHTTPResponse(httpResponse, fault);

	        GatekeeperResponse gatekeeperResponse = requestContext.getGatekeeperResponse();
	        gatekeeperResponse.setActionCode(GatekeeperResponse.ActionCode.SERVED);
	        return gatekeeperResponse;
        } else if (requestType == GatekeeperFilter.RequestType.BROWSER
        		&& browserRequestsEnabled == GatekeeperEnablementType.FALSE) {
            // This is the browser counterpart of the SOAP rejection, producing a localized HTML
            // error page instead of a fault.
            String localizedError
            	= requestContext.getMessageBuilder().getMessage(
            			"gatekeeper.error.serviceCannotHandleBrowserRequests",
            			"This service is not configured to handle Browser requests");
            HTMLFactory.setApplicationErrorResponse(requestContext, localizedError, null);

            GatekeeperResponse gatekeeperResponse = requestContext.getGatekeeperResponse();
	        gatekeeperResponse.setActionCode(GatekeeperResponse.ActionCode.SERVED);
	        return gatekeeperResponse;	
        }
        
        /* Inactive services reject all inbound requests */
        if (serviceConfig.getType() == GatekeeperServiceConfig.SERVICE_TYPE_CALL_OUT) {
			// Call-out services only accept a 403 status on inbound traffic, and no body is
			// written here. This check comes after the enablement checks, so a disabled request
			// kind gets its more specific error first.
			httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
			log.warn("Service configuration \"" + serviceConfig.getName()
	        		+ "\" not configured to handle inbound requests");
			
			GatekeeperResponse gatekeeperResponse = requestContext.getGatekeeperResponse();
	        gatekeeperResponse.setActionCode(GatekeeperResponse.ActionCode.SERVED);
	        return gatekeeperResponse;
		}
        
        /* Evaluate login data for Browser requests */	
        if (browserRequestsEnabled == GatekeeperEnablementType.TRUE) {
		    // WS-Federation login data is processed only when browser handling is fully on. In DMZ
		    // mode these parameters are never extracted, so no signin or signout is processed.
		    log.debug("Extracting WS-Federation Passive Requestor Profile parameters");
		    WSFedData inboundWSFData
		    	= FederationServicesHelper.extractWSFedDataFromHTTPRequest(requestContext);
			
			if (inboundWSFData != null) {
				log.debug("Validating WS-Federation PRP parameters");
				// If validation fails, the page shows the generic "invalid login parameters" text.
				// The ExtendedResult's message, localized in the request's locale, is shown as the
				// detail.
				ExtendedResult validationResult = FederationServicesHelper.validateWSFedResponseProfile(inboundWSFData);
		        if (!validationResult.isSuccess()) {
		        	String localizedError
		        		= requestContext.getMessageBuilder().getMessage("gatekeeper.error.invalidLoginParams",
		        		"Invalid login parameters");
		        	String localizedValidationMessage = validationResult.getLocalizedMessage(requestContext.getLocale());
		        	HTMLFactory.setApplicationErrorResponse(requestContext, localizedError, localizedValidationMessage);
		        	
		        	GatekeeperResponse gatekeeperResponse = requestContext.getGatekeeperResponse();
			        gatekeeperResponse.setActionCode(GatekeeperResponse.ActionCode.SERVED);
			        return gatekeeperResponse;
		        }
			}
		    
			if (inboundWSFData != null) {
				// If the cookie token cache already holds a token for this wctx, the WS-Fed data
				// is discarded. This happens only when wctx is not blank and the cache is enabled.
				// The request then continues as if it had no login parameters: it skips signin and
				// signout and goes on to the generic browser steps.
				log.debug("Checking that WS-Federation PRP data for uniqueness");
		        String wctx = inboundWSFData.getWctx();
		        if (StringHelper.isNotBlank(wctx)) {
		        	CookieTokenCache cookieTokenCache
		        		= GatekeeperGlobalContext.getCookieTokenCache();
		        	if (cookieTokenCache.isEnabled()) {
		                SSOToken token = cookieTokenCache.getTokenByWSFedRequestWctx(wctx);
		                if (token != null) {
		                	/* There is a token in the cookie cache for this wctx.
		                	 * We will abandon the current request because, likely, this is a
		                	 * duplicate. */
		                	inboundWSFData = null;
		                }
		        	}
		        }
			}
			
			// Stays false when there is no data, so the remote retrieval block below is skipped
			// for discarded or absent data.
			boolean wsfDataIsRemoted = false;
			if (inboundWSFData != null) {
				log.debug("Checking if the WS-Federation PRP request is remoted");
				try {
					// An SSOException while checking for remoted data is turned into an HTML error
					// page rather than passed to the caller.
					wsfDataIsRemoted = FederationServicesHelper.isWSFedResponseDataRemoted(inboundWSFData);
				} catch (SSOException e) {
					String localizedError
		    			= requestContext.getMessageBuilder().getMessage("gatekeeper.error.invalidLoginParams",
		    			"Invalid login parameters");
		        	HTMLFactory.setApplicationErrorResponse(requestContext, localizedError, e.getMessage());
		        	GatekeeperResponse gatekeeperResponse = requestContext.getGatekeeperResponse();
			        gatekeeperResponse.setActionCode(GatekeeperResponse.ActionCode.SERVED);
			        return gatekeeperResponse;
				}
			}
		    
			if (inboundWSFData != null) {
				if (wsfDataIsRemoted) {
				log.debug("Checking if the WS-Federation PRP request is remoted");
				    try {
				    	// The retrieved data replaces the inbound parameters and is stored in the
				    	// context at once, so later steps see the remote content rather than the
				    	// reference.
				    	inboundWSFData = FederationServicesHelper.retrieveRemoteData(requestContext, inboundWSFData);
				    	requestContext.setInboundWsfData(inboundWSFData);
				    } catch (SSOException e) {
				    	String localizedError
				    		= requestContext.getMessageBuilder().getMessage("gatekeeper.error.federationLoginError", "WS-Federation login error");
				    	HTMLFactory.setApplicationErrorResponse(requestContext, localizedError, e.getMessage());
				    	GatekeeperResponse gatekeeperResponse = requestContext.getGatekeeperResponse();
				        gatekeeperResponse.setActionCode(GatekeeperResponse.ActionCode.SERVED);
				        return gatekeeperResponse;
				    }
				    
					// A retrieval that succeeds but returns nothing is also treated as a login
					// error. Only on this path is the message also stored under the APP_ERROR_MSG
					// property.
					if (inboundWSFData == null) {
				    	String localizedError
				    		= requestContext.getMessageBuilder().getMessage("gatekeeper.error.federationLoginError", "WS-Federation login error");
				    	requestContext.setProperty("APP_ERROR_MSG",
				    			localizedError);
				    	HTMLFactory.setApplicationErrorResponse(requestContext, localizedError, null);
				    	GatekeeperResponse gatekeeperResponse = requestContext.getGatekeeperResponse();
				        gatekeeperResponse.setActionCode(GatekeeperResponse.ActionCode.SERVED);
				        return gatekeeperResponse;
				    }
				}
			    
			    // Custom federation parameters are pulled from the HTTP request only when usable
			    // WS-Fed data remains after deduplication and retrieval.
			    if (inboundWSFData != null) {
			    	log.debug("Extracting additional parameters from HTTP request");
			    	/* Extract additional params from HTTP request */
			    	FederationServicesHelper.extractCustomFedHTTPParams(requestContext);
			    }
			}
			
			// This stores the final value, which may be null. Null overwrites anything stored
			// earlier, so a deduplicated request carries no WS-Fed data into the next block.
			requestContext.setInboundWsfData(inboundWSFData);
		}
        
        /* Decide what to do with the Browser request and process is as needed */
        if (browserRequestsEnabled == GatekeeperEnablementType.TRUE) {
        	// This is read back from the context rather than from the local variable. Both hold
        	// the same value after the store above.
        	WSFedData wsfData = requestContext.getInboundWsfData();
	        if (wsfData != null) {
	        	// The matchers return null for no match, so every match test here compares the
	        	// result with null. This block passes false flags, while the generic browser block
	        	// below passes true.
	        	boolean matchBrowserRequestURI
	        		= serviceConfig.matchBrowserRequestURI(requestURI, httpParams, false, false)
	        		!= null;
	        	// A request that carries WS-Fed data but hits a URI not listed for browser
	        	// requests is refused. The URL is shown as the detail.
	        	if (!matchBrowserRequestURI) {
					log.error("Request is unauthorized: no match"
						+ " with the browser requests service URIs: " + requestURL);
					
				    String localizedError
				    	= requestContext.getMessageBuilder().getMessage(
				    			"gatekeeper.error.invalidRequestURL",
				    			"No match with the browser requests service URIs: {0}", 
				    			new Object[] { requestURL });
				    HTMLFactory.setApplicationErrorResponse(requestContext, localizedError, requestURL);
				    
					GatekeeperResponse gatekeeperResponse = requestContext.getGatekeeperResponse();
			        gatekeeperResponse.setActionCode(GatekeeperResponse.ActionCode.SERVED);
			        return gatekeeperResponse;
				}
	        	
	        	boolean matchDMZBrowserRequestURI
	        		= serviceConfig.matchDMZBrowserRequestURI(requestURI, httpParams, false)
	        		!= null;

	        	// A DMZ browser URI is let through even with WS-Fed data present, and no signin or
	        	// signout is run. Outbound attributes mark the request as a browser request in the
	        	// DMZ.
	        	if (matchDMZBrowserRequestURI) {
	        		log.debug("URI " + URIMatcher.getMatchExpressionAsString(requestURI, httpParams)
	        				+ " is in the browser DMZ");
	        		GatekeeperResponse gatekeeperResponse = requestContext.getGatekeeperResponse();
	            	gatekeeperResponse.setActionCode(GatekeeperResponse.ActionCode.ALLOWED);
	            	gatekeeperResponse.setDMZ(true);
	            	gatekeeperResponse.setRequestType(GatekeeperResponse.RequestType.BROWSER);
	            	gatekeeperResponse.addOutboundHttpRequestAttribute(
							"alfsso.gatekeeper.authn.is-dmz", "true");
					gatekeeperResponse.addOutboundHttpRequestAttribute(
							"alfsso.gatekeeper.authn.request-type", "browser");
	            	return gatekeeperResponse;
	        	}
	        	
	        	// The SOAP DMZ list is also checked with a null SOAP action. A match still tags
	        	// the request as a browser request, since it came through the browser path.
	        	boolean matchDMZSOAPRequest
	        		= serviceConfig.matchDMZSOAPRequest(requestURI, httpParams, null,
	        		false) != null;
	        	if (matchDMZSOAPRequest) {
	        		if (log.isDebugEnabled()) {
		        		log.debug("URI " + URIMatcher.getMatchExpressionAsString(requestURI, httpParams) + " is in the SOAP DMZ");
		        	}
	        		GatekeeperResponse gatekeeperResponse = requestContext.getGatekeeperResponse();
	            	gatekeeperResponse.setActionCode(GatekeeperResponse.ActionCode.ALLOWED);
	            	gatekeeperResponse.setDMZ(true);
	            	gatekeeperResponse.setRequestType(GatekeeperResponse.RequestType.BROWSER);
	            	gatekeeperResponse.addOutboundHttpRequestAttribute(
	    					"alfsso.gatekeeper.authn.is-dmz", "true");
	    			gatekeeperResponse.addOutboundHttpRequestAttribute(
	    					"alfsso.gatekeeper.authn.request-type", "browser");
	            	return gatekeeperResponse;
	        	}

	        	// Signin runs only the authentication handler. Unlike the generic browser path, no
	        	// client token handler follows it.
	        	if (wsfData.isSigninAction()) {
		            /* Process a signin action */
		        	log.debug("Processing a signin request originating from WS-Federation Server");

		            try {
		                BrowserRequestAuthenticationHandler requestAuthenticationHandler
		                		= new BrowserRequestAuthenticationHandler();
		                GatekeeperResponse gatekeeperResponse
		                		= requestAuthenticationHandler.processRequest(requestContext);
		                
		                requestContext.setGatekeeperResponse(gatekeeperResponse);
		                return gatekeeperResponse;
		            } catch (SSOException e) {
		                // An authentication failure becomes an HTML error page whose detail is the
		                // exception message. The method itself does not throw in this case.
		                log.error("Error authenticating: " + e.getMessage(), e);
		                String localizedError
			    			= requestContext.getMessageBuilder().getMessage(
			    					"gatekeeper.error.authProcessingError",
			    					"Authentication processing error");
		                HTMLFactory.setApplicationErrorResponse(requestContext, localizedError, e.getMessage());
		                GatekeeperResponse gatekeeperResponse = requestContext.getGatekeeperResponse();
				        gatekeeperResponse.setActionCode(GatekeeperResponse.ActionCode.SERVED);
				        return gatekeeperResponse;
		            }
		        } else if (wsfData.isSignoutAction() || wsfData.isSignoutCleanupAction()) {
		            /* Process a signout action */
		        	log.debug("Processing signout request originating from WS-Federation Server");
		        	// Signout and signout cleanup share one handler, whose response becomes the
		        	// context's response.
		        	try {
			        	GatekeeperResponse gatekeeperResponse = FederationServicesSignOutCleanupHandler.processSignoutCleanup(requestContext);
			        	requestContext.setGatekeeperResponse(gatekeeperResponse);
			            return gatekeeperResponse;
		            } catch (SSOException e) {
		                log.error("Error signing out", e);
		                String localizedError
			    			= requestContext.getMessageBuilder().getMessage(
			    					"gatekeeper.error.signoutProcessingError",
			    					"Signout processing error");
		                HTMLFactory.setApplicationErrorResponse(requestContext, localizedError, e.getMessage());
		                
		                GatekeeperResponse gatekeeperResponse = requestContext.getGatekeeperResponse();
				        gatekeeperResponse.setActionCode(GatekeeperResponse.ActionCode.SERVED);
				        return gatekeeperResponse;
		            }
		        }
	        }
        }
        
        /* Decide what to do with the SOAP request and process is as needed */
        if ((soapRequestsEnabled == GatekeeperEnablementType.TRUE
        		|| soapRequestsEnabled == GatekeeperEnablementType.DMZ)
        		&& SOAPHelper.isSOAPRequestProfile(httpRequest)
        		&& (httpRequest.getContentLength() > 0 || httpRequest.getContentLength() == -1)) {
        	// This block is entered when SOAP is TRUE or DMZ, the request matches the SOAP
        	// profile, and the declared body length is positive or -1 (unknown, as with chunked
        	// bodies). A zero-length body skips it. The request type itself is not checked.
        	SOAPEnvelope soapEnvelope = null;
        	try {
	        	InputStream httpInputStream = null;
		        try {
		            // An IOException is wrapped into an SSOException so the outer catch turns it
		            // into a SOAP fault like any other parsing failure.
		            httpInputStream = httpRequest.getInputStream();
		        } catch (IOException e) {
		        	String errorMessage = "Error acquiring InputStream from HttpServletRequest";
		        	log.error(errorMessage);
		            throw new SSOException(errorMessage, e);
		        }
				
		        if (httpInputStream == null) {
		        	String errorMessage = "Error acquiring InputStream from HttpServletRequest";
		        	log.error(errorMessage);
		            throw new SSOException(errorMessage);
		        }
				
		        // MTOM requests are built with the HTTP request passed along, which the plain
		        // builder does not receive. Other requests are parsed straight from the stream.
		        if (SOAPHelper.isMTOMSOAPProfile(httpRequest)) {
		        	log.debug("Building SOAP message from HTTP request body. MTOM-encoding detected");	            
				    soapEnvelope = SOAPHelper.buildSOAPEnvelopeFromMTOM(httpRequest, httpInputStream);
				} else {
					log.debug("Building SOAP message from HTTP request body");
				    soapEnvelope = SOAPHelper.buildSOAPEnvelope(httpInputStream);
				}
				// The parsed envelope is stored under INBOUND_SOAP_ENVELOPE for later handlers. If
				// the builder returns null, the whole SOAP analysis is skipped and the request
				// goes on to the browser section.
				if (soapEnvelope != null) {
					requestContext.setProperty("INBOUND_SOAP_ENVELOPE",
							soapEnvelope);
				}
        	} catch (SSOException e) {
        		log.error("Error processing SOAP request", e);
				String localizedError
					= requestContext.getMessageBuilder().getMessage(
	    					"gatekeeper.error.errorProcessingSOAPRequest",
	    					"Error processing SOAP request: {0}", new Object[] {e.getMessage()} );
        		// The fault detail carries the localized message with the exception text filled
        		// into {0}.
        		SOAPEnvelope fault
					= SOAPFaultFactory.generateSOAP11AuthenticationFailedFault("Error processing SOAP request", localizedError);
				SOAPFaultFactory.setSOAPFaultOnHTTPResponse(httpResponse, fault);

				GatekeeperResponse gatekeeperResponse = requestContext.getGatekeeperResponse();
		        gatekeeperResponse.setActionCode(GatekeeperResponse.ActionCode.SERVED);
		        return gatekeeperResponse;
        	}
			
			if (soapEnvelope != null) {
				/* Analyze SOAP envelope */
				String soapAction = SOAPHelper.extractSOAPAction(httpRequest, soapEnvelope);
				// The action comes from the HTTP request and the envelope together. Matching
				// against the service config uses URI, parameters and this action.
				log.debug("SOAP message action: \"" + soapAction + "\"");

				boolean matchSOAPRequest
	        		= serviceConfig.matchSOAPRequest(requestURI, httpParams, soapAction, true, true)
	        		!= null;				
				// A SOAP request that matches no configured endpoint and action pair is refused
				// with a fault that names both.
				if (!matchSOAPRequest) {
					String errorMessage = "Request is unauthorized: no match"
						+ " with the SOAP requests service URIs: " + requestURL
						+ ", soap action=" + soapAction;
        			log.error(errorMessage);
        			SOAPEnvelope soapFault
						= SOAPFaultFactory.generateSOAP11AuthenticationFailedFault("Access to this endpoint and/or SOAP action is not allowed", errorMessage);
					SOAPFaultFactory.setSOAPFaultOnHTTPResponse(httpResponse, soapFault);

					GatekeeperResponse gatekeeperResponse = requestContext.getGatekeeperResponse();
				    gatekeeperResponse.setActionCode(GatekeeperResponse.ActionCode.SERVED);
				    return gatekeeperResponse;
				}
				
				boolean matchDMZSOAPRequest
	        		= serviceConfig.matchDMZSOAPRequest(requestURI, httpParams, soapAction,
	        		true) != null;
				// A SOAP request counts as DMZ when the service lists it as DMZ or when SOAP
				// enablement as a whole is DMZ. For example, with WebServicesSSOEnabled set to
				// DMZ, every matched SOAP request is allowed without authentication.
				matchDMZSOAPRequest
					|= (soapRequestsEnabled == GatekeeperEnablementType.DMZ);
				if (matchDMZSOAPRequest) {
					if (log.isDebugEnabled()) {
		        		log.debug("URI " + URIMatcher.getMatchExpressionAsString(requestURI, httpParams)
		        				+ "/" + soapAction + " is in the DMZ");
		        	}
					GatekeeperResponse gatekeeperResponse = requestContext.getGatekeeperResponse();
	            	gatekeeperResponse.setActionCode(GatekeeperResponse.ActionCode.ALLOWED);
	            	gatekeeperResponse.setDMZ(true);
	            	gatekeeperResponse.setRequestType(GatekeeperResponse.RequestType.SOAP);
	            	gatekeeperResponse.addOutboundHttpRequestAttribute(
	    					"alfsso.gatekeeper.authn.is-dmz", "true");
	            	gatekeeperResponse.addOutboundHttpRequestAttribute(
	    					"alfsso.gatekeeper.authn.request-type", "soap");
	            	return gatekeeperResponse;
	        	}
				
				// The SOAP authentication handler reads the stored envelope and service config
				// from the context. Its response replaces the context's response.
				try {
			        SOAPRequestAuthenticationHandler soapAuthenticationHandler
		    			= new SOAPRequestAuthenticationHandler();
		            GatekeeperResponse gatekeeperResponse
			    			= soapAuthenticationHandler.processRequest(requestContext);
		            requestContext.setGatekeeperResponse(gatekeeperResponse);
		            return gatekeeperResponse;
				} catch (SSOException e) {
					String errorMessage = "Error while processing SOAP request";
					log.error(errorMessage, e);
					// A handler failure is reported as a SOAP fault whose detail is the exception
					// message.
					SOAPEnvelope fault
						= SOAPFaultFactory.generateSOAP11AuthenticationFailedFault(errorMessage, e.getMessage());
					SOAPFaultFactory.setSOAPFaultOnHTTPResponse(httpResponse, fault);

					GatekeeperResponse gatekeeperResponse = requestContext.getGatekeeperResponse();
			        gatekeeperResponse.setActionCode(GatekeeperResponse.ActionCode.SERVED);
			        return gatekeeperResponse;
				}
			}
        }
        
        /* Process Browser request */
        if (browserRequestsEnabled == GatekeeperEnablementType.TRUE
        		|| browserRequestsEnabled == GatekeeperEnablementType.DMZ) {
        	// This block is reached by browser traffic without WS-Fed data, by WS-Fed data that is
        	// neither signin nor signout, and by SOAP-profile requests that produced no envelope
        	// or skipped the SOAP block.
        	boolean matchBrowserRequestURI
    			= serviceConfig.matchBrowserRequestURI(requestURI, httpParams, true, true)
    			!= null;
			// Unlike the WS-Fed path, this check passes true flags to the matcher.
			if (!matchBrowserRequestURI) {
				log.error("Request is unauthorized: no match"
					+ " with the browser requests service URIs: " + requestURL);
				
			    String localizedError
			    	= requestContext.getMessageBuilder().getMessage(
			    			"gatekeeper.error.invalidRequestURL",
			    			"No match with the browser requests service URIs: {0}", 
			    			new Object[] { requestURL });
			    HTMLFactory.setApplicationErrorResponse(requestContext, localizedError, requestURL);

			    GatekeeperResponse gatekeeperResponse = requestContext.getGatekeeperResponse();
		        gatekeeperResponse.setActionCode(GatekeeperResponse.ActionCode.SERVED);
		        return gatekeeperResponse;
			}
			
			boolean matchDMZBrowserRequestURI = serviceConfig.matchDMZBrowserRequestURI(requestURI,
					httpParams, true) != null;
			// As with SOAP, browser enablement of DMZ makes every matched browser URI pass through
			// without authentication.
			matchDMZBrowserRequestURI
				|= (browserRequestsEnabled == GatekeeperEnablementType.DMZ);
			if (matchDMZBrowserRequestURI) {
				if (log.isDebugEnabled()) {
	        		log.debug("URI " + URIMatcher.getMatchExpressionAsString(requestURI, httpParams) + " is in the browser DMZ");
	        	}
				GatekeeperResponse gatekeeperResponse = requestContext.getGatekeeperResponse();
            	gatekeeperResponse.setActionCode(GatekeeperResponse.ActionCode.ALLOWED);
            	gatekeeperResponse.setDMZ(true);
            	gatekeeperResponse.setRequestType(GatekeeperResponse.RequestType.BROWSER);
            	gatekeeperResponse.addOutboundHttpRequestAttribute(
    					"alfsso.gatekeeper.authn.is-dmz", "true");
            	gatekeeperResponse.addOutboundHttpRequestAttribute(
    					"alfsso.gatekeeper.authn.request-type", "browser");
            	return gatekeeperResponse;
        	}
        	
        	// The SOAP DMZ list is checked with a null action, so a SOAP DMZ entry can also let a
        	// plain browser request through.
        	boolean matchDMZSOAPRequest
        		= serviceConfig.matchDMZSOAPRequest(requestURI, httpParams, null,
        		true) != null;
			if (matchDMZSOAPRequest) {
				if (log.isDebugEnabled()) {
	        		log.debug("URI " + URIMatcher.getMatchExpressionAsString(requestURI, httpParams)
	        				+ " is in the SOAP DMZ");
	        	}
				GatekeeperResponse gatekeeperResponse = requestContext.getGatekeeperResponse();
            	gatekeeperResponse.setActionCode(GatekeeperResponse.ActionCode.ALLOWED);
            	gatekeeperResponse.setDMZ(true);
            	gatekeeperResponse.setRequestType(GatekeeperResponse.RequestType.BROWSER);
            	gatekeeperResponse.addOutboundHttpRequestAttribute(
    					"alfsso.gatekeeper.authn.is-dmz", "true");
            	gatekeeperResponse.addOutboundHttpRequestAttribute(
    					"alfsso.gatekeeper.authn.request-type", "browser");
            	return gatekeeperResponse;
        	}
			
            /* Process and serve authentication to the client */
            try {
                // Authentication runs first and its response is stored in the context before the
                // token handler runs, so that handler works from the authentication result. The
                // token handler's response is then stored and returned.
                BrowserRequestAuthenticationHandler requestAuthenticationHandler
                	= new BrowserRequestAuthenticationHandler();
                GatekeeperResponse gatekeeperResponse
                	= requestAuthenticationHandler.processRequest(requestContext);
                requestContext.setGatekeeperResponse(gatekeeperResponse);

                /* Serve client-side token if needed via the dedicated handler */
                ClientTokenRequestServeHandler tokenServeHandler = new ClientTokenRequestServeHandler();
				gatekeeperResponse = tokenServeHandler.processRequest(requestContext);
				requestContext.setGatekeeperResponse(gatekeeperResponse);

                return gatekeeperResponse;
            } catch (SSOException e) {
                // Failures from either handler end here and become an HTML error page. Neither
                // handler's partial response is returned.
                log.error("Error in authentication", e);
                String localizedError
	    			= requestContext.getMessageBuilder().getMessage(
	    					"gatekeeper.error.authProcessingError",
	    					"Authentication processing error");
                HTMLFactory.setApplicationErrorResponse(requestContext, localizedError, e.getMessage());
                
                GatekeeperResponse gatekeeperResponse = requestContext.getGatekeeperResponse();
		        gatekeeperResponse.setActionCode(GatekeeperResponse.ActionCode.SERVED);
		        return gatekeeperResponse;
            }
        }
        
        // Reached when no enabled branch claimed the request. For example, a non-SOAP, untyped
        // request with browser handling FALSE and SOAP TRUE ends here. It is marked SERVED even
        // though nothing is written on this path.
        GatekeeperResponse gatekeeperResponse = requestContext.getGatekeeperResponse();
        gatekeeperResponse.setActionCode(GatekeeperResponse.ActionCode.SERVED);
        return gatekeeperResponse;
	}
}
