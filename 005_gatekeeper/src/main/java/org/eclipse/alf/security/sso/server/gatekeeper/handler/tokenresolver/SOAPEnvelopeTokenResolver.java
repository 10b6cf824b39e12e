/*
 * Resolves an SSO token from the inbound SOAP envelope that an earlier step stored in the request
 * context under "INBOUND_SOAP_ENVELOPE". It first looks for a token addressed to the service's
 * RPURI. Unless strict role checking is configured, it then retries with an empty role. Results
 * are tagged with the SOAP_SECURITY_HEADER source.
 */
package org.eclipse.alf.security.sso.server.gatekeeper.handler.tokenresolver;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.Constants;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfig;
import org.eclipse.alf.security.sso.common.token.SSOToken;
import org.eclipse.alf.security.sso.common.util.SOAPHelper;
import org.eclipse.alf.security.sso.server.gatekeeper.RequestContext;
import org.eclipse.alf.security.sso.server.gatekeeper.config.GatekeeperServiceConfig;

public class SOAPEnvelopeTokenResolver extends AbstractTokenResolver{
	
	private static final Logger log = Logger.getLogger(SOAPEnvelopeTokenResolver.class);
    public final static Constants.TokenSource TOKEN_SOURCE;

  	private boolean useStrictSOAPRoleChecking;   

    static {
        TOKEN_SOURCE = Constants.TokenSource.SOAP_SECURITY_HEADER;
    }

    @SuppressWarnings("unused")
	private SOAPEnvelopeTokenResolver(){
    }

    /**
     * The strict flag is read once here from the core config and defaults to false, so it stays
     * fixed for the life of this resolver instance.
     */
    SOAPEnvelopeTokenResolver(RequestContext requestContext){
    	super(requestContext);
    	CoreConfig coreConfig = requestContext.getCoreConfig();
    	useStrictSOAPRoleChecking =
    		coreConfig.getBooleanParameter("UseStrictRoleCheckingInIncomingSOAPMessages", 
    		false);    	
    }
    
    @Override
    public TokenResolverResult resolveToken(RequestContext requestContext) throws TokenResolverException, SSOException{
    	//configuration for the current service that gets validated
    	GatekeeperServiceConfig serviceConfig = requestContext.getServiceConfig();
    	SOAPEnvelope soapEnvelope = (SOAPEnvelope)requestContext.getProperty("INBOUND_SOAP_ENVELOPE");
    	SSOToken payloadToken = null; 
        
        if(log.isDebugEnabled()) log.debug("Extracting SSO token from inbound SOAP Envelope");
        
        String rpuri = serviceConfig.getRpuri().toString();
        
        payloadToken = 
            SOAPHelper.extractSSOTokenFromSOAPMessage(soapEnvelope, rpuri);

        // With strict checking on and no token for the RPURI, the returned result wraps a null
        // token instead of using NOT_FOUND.
        if((payloadToken == null) && (!useStrictSOAPRoleChecking)){
            payloadToken = 
            	SOAPHelper.extractSSOTokenFromSOAPMessage(soapEnvelope, "");
        }

        return new TokenResolverResult(payloadToken, getResolverTokenSource());
    }
    
	@Override
	public Constants.TokenSource getResolverTokenSource() {
		return TOKEN_SOURCE;
	}
}
