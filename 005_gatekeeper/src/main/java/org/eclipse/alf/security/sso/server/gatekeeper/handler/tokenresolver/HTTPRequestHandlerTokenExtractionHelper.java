/*
 * Decides whether an inbound WS-Federation sign-out message carries a cancelled token. It checks
 * that the wctx parameter is present, takes the stored interaction context out of the global
 * storage by the key inside wctx, and checks the wctx against the fingerprint saved in that
 * context. It then parses wresult as XML and, when that is a SOAP envelope, unwraps it through a
 * WS-Trust deserializer. If the payload is an RSTR, the answer is whether it holds a
 * RequestedTokenCancelled element. A validation or parsing failure throws SSOException, while a
 * payload that is not an RSTR yields false.
 */
package org.eclipse.alf.security.sso.server.gatekeeper.handler.tokenresolver;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfig;
import org.eclipse.alf.security.sso.common.util.SOAPHelper;
import org.eclipse.alf.security.sso.common.util.SSOHelper;
import org.eclipse.alf.security.sso.common.util.StringHelper;
import org.eclipse.alf.security.sso.common.util.XMLHelper;
import org.eclipse.alf.security.sso.common.ws.client.RSTDeserializer;
import org.eclipse.alf.security.sso.common.ws.client.WSTrustClientException;
import org.eclipse.alf.security.sso.common.ws.client.secctx.SecurityContext;
import org.eclipse.alf.security.sso.common.ws.federation.passive.WSFedData;
import org.eclipse.alf.security.sso.common.ws.federation.passive.WSFedHelper;
import org.eclipse.alf.security.sso.common.ws.federation.passive.remotedata.storage.RemoteDataStorage;
import org.eclipse.alf.security.sso.common.ws.model.WSModelException;
import org.eclipse.alf.security.sso.common.ws.model.trust.WSTrustObjectBuilder;
import org.eclipse.alf.security.sso.common.ws.model.trust.element.RequestSecurityTokenResponse;
import org.eclipse.alf.security.sso.server.gatekeeper.GatekeeperGlobalContext;
import org.eclipse.alf.security.sso.server.gatekeeper.RequestContext;
import org.eclipse.alf.security.sso.server.gatekeeper.WSFedInteractionContext;
import org.eclipse.alf.security.sso.server.gatekeeper.config.GatekeeperConfig;
import org.eclipse.alf.security.sso.server.gatekeeper.soap.secctx.SecCtxFedSvrRSTResponse;

public class HTTPRequestHandlerTokenExtractionHelper{
	
	private static final Logger log = Logger.getLogger(HTTPRequestHandlerTokenExtractionHelper.class);

    /**
     * Returns true only when wresult yields an RSTR with RequestedTokenCancelled set, and false
     * when the unwrapped payload is not an RSTR at all. The httpRequest and httpResponse arguments
     * are not read here.
     */
    public boolean extractIsTokenCanceledFromWSFedSignOutActionData(RequestContext requestContext, HttpServletRequest httpRequest, 
    HttpServletResponse httpResponse) throws SSOException {
    	
    	WSFedData wsfData = requestContext.getInboundWsfData();
    	GatekeeperConfig gatekeeperConfig = requestContext.getGatekeeperConfig();
        CoreConfig globalCoreConfig = gatekeeperConfig.getGlobalCoreConfig();
        CoreConfig coreConfig = requestContext.getCoreConfig();

    	// The storage comes from the global core config rather than the per-service one, so
    	// interaction contexts are looked up in one store shared across services.
    	RemoteDataStorage<WSFedInteractionContext> 
    	wsFedInteractionContextStorage = 
    		GatekeeperGlobalContext.getWSFederationInteractionContextStorage(globalCoreConfig);

        String payloadString = null;
        OMElement payloadElement = null;

        if(log.isDebugEnabled()) log.debug("Begin signout action processing");
                
        //get the wctx string
        String wctx = wsfData.getWctx();
        // A blank wctx is rejected before any storage lookup happens.
        if(StringHelper.isBlank(wctx)){
            if(log.isDebugEnabled()) log.debug("Invalid WS-Federation PRP message: Missing or empty wctx parameter");
            throw new SSOException("Invalid WS-Federation PRP message: Missing or empty wctx parameter");
        }
        
        //extract the key from the wctx field
        String wsfCtxKey = WSFedHelper.extractKeyFromWCTX(wctx);
        
        // The key is parsed out of wctx; if nothing usable comes back, the message is rejected
        // before the storage is touched.
        if(StringHelper.isBlank(wsfCtxKey)) {
            if(log.isDebugEnabled()) log.debug("Error extracting context key from wctx="+wsfData.getWctx());
            throw new SSOException("Invalid WS-Federation PRP message: Error extracting context key from wctx");
        }
       
        //retrieve the data associated with the context key from the cache
        //note: removed from the cache, if present
        WSFedInteractionContext wsfInteractionContext = 
        	wsFedInteractionContextStorage.getAndRemove(wsfCtxKey);
        // The property is set before the null check, so a failed lookup still leaves a null entry
        // under this name in the request context. Because getAndRemove takes the entry out, a
        // second message with the same wctx finds nothing and fails as unsolicited or expired.
        requestContext.setProperty("WSFED_INTERACTION_CONTEXT", wsfInteractionContext);

        if(wsfInteractionContext == null) {        	
            if(log.isDebugEnabled()) log.debug("Error extracting context key from wctx="+wsfData.getWctx());
            throw new SSOException("Unsolicited or expired request");
        }
        
        // The stored UUID is the fingerprint that the incoming wctx must match below.
        String wsfInteractionContextHash = wsfInteractionContext.getWctxUUID();
        //verify that the necessary elements exist
        if(StringHelper.isBlank(wsfInteractionContextHash)) {
            if(log.isDebugEnabled()) log.debug("Invalid WS-Federation interaction context: missing context fingerprint");
            throw new SSOException("Invalid WS-Federation interaction context: missing context fingerprint");
        }
        
        // Rejects a stored context whose fingerprint does not match the wctx sent with this
        // request.
        if(!WSFedHelper.isValidContextHash(wctx, wsfInteractionContextHash)){
            if(log.isDebugEnabled()) log.debug("Context data from the request do not match the saved data:" 
            	+wctx+" and "+wsfInteractionContextHash);
            throw new SSOException("Invalid WS-Federation interaction context: context and request fingerprints " +
            "don't match");
        }

        payloadString = wsfData.getWresult();
        
        try{
        	// A conversion failure is logged with the full wresult text and rethrown, keeping the
        	// original exception as the cause.
        	payloadElement = XMLHelper.toOM(payloadString);
        }catch(SSOException e){
            String errorMessage = "Signin action token extraction: Error converting federation data to XML: \""+payloadString+"\"";
            log.error(errorMessage, e);
        	throw new SSOException(errorMessage, e);
        }

        //Begin acquiring the token
        //The payload might be encapsulated in an additional envelope. 
        //If so, unpack it
        
        if(SOAPHelper.isSOAPEnvelope(payloadElement)){
            if(log.isDebugEnabled()) log.debug("Signin action token extraction: payload is a full SOAP message");
            // The unwrap is given the original string rather than the parsed element, so the
            // envelope is parsed again from text.
            try{
                //This is a SOAP message. We need to unpack it.
                payloadElement = extractPayloadFromSOAPElement(coreConfig, payloadString); 
            }catch(SSOException e){
                String errorMessage = "Signin action token extraction: Error extracting token from SOAP: "+payloadString;
                log.error(errorMessage, e);
            	throw new SSOException(errorMessage, e);
            }        	
        }

        // A payload that is not an RSTR skips this block and ends in false.
        if(SSOHelper.isRSTRElement(payloadElement)){
        	//turn the payload into an RSTR
            RequestSecurityTokenResponse rstr = null;
        	
        	try{
        		// A WSModelException from the builder and a null result (checked next) are both
        		// reported as an RSTR parse error.
        		rstr = WSTrustObjectBuilder.buildRequestSecurityTokenResponse(payloadElement);
        	}catch(WSModelException e){
                String errorMessage = "Sign-in action token extraction: Error parsing RSTR: "+payloadString;
                log.error(errorMessage);
        		throw new SSOException(errorMessage, e);
        	}
        	
        	if(rstr == null){
                String errorMessage = "Sign-in action token extraction: Error parsing RSTR: "+payloadString;
                log.error(errorMessage);
        		throw new SSOException(errorMessage);
        	}
        	
        	//check if the token deserialized from the payload is a "Cancelled" token
        	if(rstr.getRequestedTokenCancelled()!=null){
        		// Any non-null cancelled element counts; its content is not examined.
        		return true;
        	} else {
        		return false;
        	}
        }
    
    	//we have not found a token
    	return false;
    }

    /**
     * Rebuilds a SOAPEnvelope from the wresult text and hands it to an RSTDeserializer. The
     * deserializer is set up with the request's WS-Trust client configuration and a
     * SecCtxFedSvrRSTResponse security context. It returns the element the deserializer extracts.
     * An envelope build failure and a WSTrustClientException both become SSOException, with the
     * payload included in the message.
     */
    private static OMElement extractPayloadFromSOAPElement(CoreConfig coreConfig, String payloadString) throws SSOException{	
    	OMElement payloadElement = null;
    	SOAPEnvelope envelope;

		try {
	    	envelope = SOAPHelper.buildSOAPElement(payloadString);
		} catch (SSOException ex) {
            String errorMessage = "Signin action token extraction: Error trying to build a SOAP element from wresult: "+payloadString;
			log.error(errorMessage, ex);
        	throw new SSOException(errorMessage, ex);
		} 

		try{

    		//initiate a new deserializer based on the client configuration we have
    		RSTDeserializer soapDeserializer = new RSTDeserializer(coreConfig.getWSTrustClientConfiguration());
    		// The security context is attached before receiveSOAPMessage is called, so the
    		// deserializer has it when it processes the message.
    		SecurityContext securityContext = new SecCtxFedSvrRSTResponse();
    		soapDeserializer.setSecurityContext(securityContext);
    		// The envelope is serialized back to a string with toString for the deserializer.
    		payloadElement = soapDeserializer.receiveSOAPMessage(envelope.toString());
    		
    	} catch(WSTrustClientException ex) {
            String errorMessage = "Signin action token extraction: fault while extracting RST from SOAP message: "+payloadString;
    		log.error(errorMessage, ex);
    		//Something went wrong while extracting the RST	        
        	throw new SSOException(errorMessage, ex);
    	}

		return payloadElement;
    }
  
}
