/*
 * Authenticates a SOAP request by resolving an SSO token from the request context, looking up the
 * validation policy configured for the token's ticket type, and validating the token against that
 * policy. The GatekeeperResponse comes from the request context and is changed in place, then
 * returned. Each failure writes a SOAP fault to the HTTP response and marks the response SERVED.
 * Success marks it ALLOWED and attaches a principal built from the token. The inbound envelope is
 * read from the context property "INBOUND_SOAP_ENVELOPE" and is passed into every fault that is
 * built.
 */
package org.eclipse.alf.security.sso.server.gatekeeper.handler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.Constants;
import org.eclipse.alf.security.sso.common.ExtendedResult;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.token.SSOToken;
import org.eclipse.alf.security.sso.common.token.SSOTokenTicketType;
import org.eclipse.alf.security.sso.common.token.saml.policy.SAML1Policy;
import org.eclipse.alf.security.sso.common.util.SOAPFaultFactory;
import org.eclipse.alf.security.sso.server.gatekeeper.GatekeeperResponse;
import org.eclipse.alf.security.sso.server.gatekeeper.RequestContext;
import org.eclipse.alf.security.sso.server.gatekeeper.config.GatekeeperServiceConfig;
import org.eclipse.alf.security.sso.server.gatekeeper.filterloader.GatekeeperPrincipal;
import org.eclipse.alf.security.sso.server.gatekeeper.handler.tokenresolver.SOAPEnvelopeTokenResolver;
import org.eclipse.alf.security.sso.server.gatekeeper.handler.tokenresolver.TokenResolverException;
import org.eclipse.alf.security.sso.server.gatekeeper.handler.tokenresolver.TokenResolverFactory;

/**
 * Authenticates SOAP requests. Validates the token in the SOAP envelope based on configured validation policies
 */
public class SOAPRequestAuthenticationHandler {
	private static final Logger log = Logger.getLogger(SOAPRequestAuthenticationHandler.class);

	/**
	 * The handler keeps no instance state, so each call works only on the context it is given.
	 */
	public SOAPRequestAuthenticationHandler() {

	}

	/**
	 * Process the request.
	 * 
	 * @param requestContext
	 *            the request context
	 * 
	 * @return GatekeeperResponse
	 * 
	 * @throws SSOException
	 *             the SSO exception
	 */
	public GatekeeperResponse processRequest(RequestContext requestContext) throws SSOException {

		HttpServletRequest httpRequest = requestContext.getHttpRequest();
		HttpServletResponse httpResponse = requestContext.getHttpResponse();
		GatekeeperServiceConfig serviceConfig = requestContext.getServiceConfig();

		// The relying-party URI is dereferenced before any check, so the service config must have
		// one set; the same string is passed to every fault below.
		String rpURI = serviceConfig.getRpuri().toString();

		SOAPEnvelope soapEnvelope = (SOAPEnvelope) requestContext
				.getProperty("INBOUND_SOAP_ENVELOPE");

		// This is the context's own response object, so the caller sees the changes made here even
		// though it is also returned.
		GatekeeperResponse gatekeeperResponse = requestContext.getGatekeeperResponse();

		SOAPEnvelopeTokenResolver tokenResolver = TokenResolverFactory.getInstance().createSOAPEnvelopeTokenResolver(
				requestContext);

		// The request type is set before resolution, so failure responses are tagged SOAP as well.
		gatekeeperResponse.setRequestType(GatekeeperResponse.RequestType.SOAP);

		SSOToken token = null;
		try {
			token = tokenResolver.resolveToken(requestContext).getToken();
		} catch (TokenResolverException e) {
			// A null result is passed because no validation has run yet; only the validation
			// failure below supplies an ExtendedResult to the fault.
			SOAPEnvelope fault = SOAPFaultFactory
					.generateSOAPFault(httpRequest, httpResponse, soapEnvelope, null, rpURI);
			SOAPFaultFactory.setSOAPFaultOnHTTPResponse(httpResponse, fault);
			log.error("Authentication failed: failed to extract token", e);
			// SERVED tells the caller that the response body, here the fault, has already been
			// written.
			gatekeeperResponse.setActionCode(GatekeeperResponse.ActionCode.SERVED);
			return gatekeeperResponse;
		}

		// A resolver can succeed without finding a token, so this gets the same fault and SERVED
		// outcome as an exception, but is logged without a stack trace.
		if (token == null) {
			SOAPEnvelope fault = SOAPFaultFactory
					.generateSOAPFault(httpRequest, httpResponse, soapEnvelope, null, rpURI);
			SOAPFaultFactory.setSOAPFaultOnHTTPResponse(httpResponse, fault);
			log.error("Authentication failed: failed to extract token");
			gatekeeperResponse.setActionCode(GatekeeperResponse.ActionCode.SERVED);
			return gatekeeperResponse;
		}

		SSOTokenTicketType ticketType = token.getTicketType();
		if (ticketType == null) {
			SOAPEnvelope fault = SOAPFaultFactory
					.generateSOAPFault(httpRequest, httpResponse, soapEnvelope, null, rpURI);
			SOAPFaultFactory.setSOAPFaultOnHTTPResponse(httpResponse, fault);
			log.error("Authentication failed: failed to extract token type");
			gatekeeperResponse.setActionCode(GatekeeperResponse.ActionCode.SERVED);
			return gatekeeperResponse;
		}

		// The policy is chosen per ticket type, so a token whose type has no configured policy is
		// rejected before validation.
		SAML1Policy profilePolicy = serviceConfig.getWsTokenPolicy(ticketType);

		if (profilePolicy == null) {
			SOAPEnvelope fault = SOAPFaultFactory
					.generateSOAPFault(httpRequest, httpResponse, soapEnvelope, null, rpURI);
			SOAPFaultFactory.setSOAPFaultOnHTTPResponse(httpResponse, fault);
			log
					.error("Authentication failed - could not find token profile validation policy for this ticket type: "
							+ ticketType);
			gatekeeperResponse.setActionCode(GatekeeperResponse.ActionCode.SERVED);
			return gatekeeperResponse;
		}

		ExtendedResult rc = token.validateToken(profilePolicy);
		if (!rc.isSuccess()) {
			// The validation result is passed into the fault here, so it can carry the failure
			// code and message that are also logged below.
			SOAPEnvelope fault = SOAPFaultFactory.generateSOAPFault(httpRequest, httpResponse, soapEnvelope, rc,
					rpURI);
			SOAPFaultFactory.setSOAPFaultOnHTTPResponse(httpResponse, fault);
			log.error("Authentication failed - token validation failed: rc=" + rc.getCode() + "; msg=\""
					+ rc.getMessage() + "\"");
			gatekeeperResponse.setActionCode(GatekeeperResponse.ActionCode.SERVED);
			return gatekeeperResponse;
		}

		// The principal is built from the token's string form and its subject name.
		GatekeeperPrincipal gatekeeperPrincipal = new GatekeeperPrincipal(token.toString(), token.getSubjectName());
		gatekeeperResponse.setActionCode(GatekeeperResponse.ActionCode.ALLOWED);
		gatekeeperResponse.setPrincipal(gatekeeperPrincipal);
		// The phase and token source record that the request was authenticated from a token in the
		// SOAP security header.
		gatekeeperResponse.setPhase(GatekeeperResponse.Phase.AUTHN_TOKEN);
		gatekeeperResponse.setRequestTokenSource(Constants.TokenSource.SOAP_SECURITY_HEADER);

		return gatekeeperResponse;
	}
}
