package org.eclipse.alf.security.sso.common.token;

import java.io.InputStream;
import java.util.Iterator;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.token.impl.SSOClaimImpl;
import org.eclipse.alf.security.sso.common.token.impl.SSOTokenImpl;
import org.eclipse.alf.security.sso.common.token.saml.SAML1Handler;
import org.eclipse.alf.security.sso.common.token.saml.SAML1ObjectFactory;
import org.eclipse.alf.security.sso.common.token.saml.policy.SAML1Policy;
import org.eclipse.alf.security.sso.common.token.saml.policy.builder.SAML1PolicyBuilder;
import org.eclipse.alf.security.sso.common.token.saml.policy.validator.SAML1PolicyValidatorImpl;
import org.eclipse.alf.security.sso.common.util.XMLHelper;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.SecurityToken;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.SignedSecurityToken;
import org.w3c.dom.Element;

/**
 * Every token built here pairs a SAML1 handler with a new SAML1 profile validator. The given
 * policy is passed to SSOTokenImpl unchanged, including when it is null. Every policy built here
 * is a SAML1Policy.
 */
public class SSOTokenFactory {
	
    private static final Logger log = Logger.getLogger(SSOTokenFactory.class);
    /**
     * One builder instance is shared by all createSSOTokenValidationPolicy calls, across every
     * caller of this class.
     */
    private static final SAML1PolicyBuilder saml1PolicyBuilder = new SAML1PolicyBuilder();

    /**
     * Detect if the token type is supported
     * 
     * @param tokenTypeURI the type of the Token
     * @return true if this Token Type or URI is supported
     */
    public static boolean isCompatibleNativeTokenType(String tokenTypeURI) {
        // Only the types that the SAML1 object factory accepts count as compatible. No other token
        // family is consulted.
        if (SAML1ObjectFactory.isCompatibleTokenType(tokenTypeURI)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Create a generical token from a SecurityToken object
     * @param securityToken the security token wrapping the native object
     * @return a generic object implementing SSOToken interface
     * @throws SSOException
     */
    public static SSOToken createSSOToken(SecurityToken securityToken) throws SSOException {
        // The one-argument overloads all delegate with a null policy.
        return createSSOToken(securityToken, null);
    }

    /**
     * Create a generical token from a SecurityToken object
     * @param securityToken the security token wrapping the native object
     * @return a generic object implementing SSOToken interface
     * @throws SSOException if the token is not a signed security token
     */
    public static SSOToken createSSOToken(SecurityToken securityToken, SAML1Policy config) throws SSOException {
    	
        // Only a SignedSecurityToken is accepted. Any other SecurityToken subtype raises
        // SSOException instead of being wrapped. The explicit Object cast below fixes which
        // createSAML1Handler overload is called, whatever the declared type of getNativeObject is.
        if (securityToken instanceof SignedSecurityToken) {
            // Create a SAML handler
            SAML1Handler samlHandler = SAML1ObjectFactory.createSAML1Handler((Object) securityToken.getNativeObject());
            // Each token gets its own validator instance. Validators are never shared between
            // tokens.
            SAML1PolicyValidatorImpl samlValidator = SAML1ObjectFactory.createSAML1ProfileValidator();

            SSOTokenImpl token = new SSOTokenImpl(samlHandler, samlValidator, config);

            return token;
        } else {
        	throw new SSOException("Token not supported");
        }
    }

    /**
     * Create a generical token from an Element
     * @param element
     * @return a generic object implementing SSOToken interface
     * @throws SSOException
     */
    public static SSOToken createSSOToken(Element element) throws SSOException {
        return createSSOToken(element, null);
    }
    
	/**
     * Create a generical token from an Element
     * @param element
     * @return a generic object implementing SSOToken interface
     * @throws SSOException
     */
    public static SSOToken createSSOToken(Element element, SAML1Policy config) throws SSOException {
        // Create a SAML handler
        SAML1Handler samlHandler = SAML1ObjectFactory.createSAML1Handler(element);
        SAML1PolicyValidatorImpl samlValidator = SAML1ObjectFactory.createSAML1ProfileValidator();

        return new SSOTokenImpl(samlHandler, samlValidator, config);
    }

    /**
     * Create a generical token from an OMElement
     * @param element
     * @return a generic object implementing SSOToken interface
     * @throws SSOException
     */
    public static SSOToken createSSOToken(OMElement element) throws SSOException {
        return createSSOToken(element, null);
    }

    /**
     * Create a generical token from an OMElement.
     * 
     * @param element the OMElement that contains the AssertionTicket
     * @param config the policy to validate against
     * @see org.eclipse.alf.security.sso.common.token.saml.policy.SAML1Policy
     * @return a generic object implementing SSOToken interface
     * @throws SSOException if anything goes wrong.
     */
    public static SSOToken createSSOToken(OMElement element, SAML1Policy config) throws SSOException {
        // OM input is first converted to DOM and then handed to the Element overload. That way
        // only one path builds the handler.
        Element domEl = null;

        // Convert the OM Element to a DOM element.
        try {
            domEl = XMLHelper.toDOM(element);
        } catch (Exception e) {
            // The cause is written to the log but not attached to the thrown SSOException. Callers
            // only see the message text.
            log.error("Error converting OM to DOM", e);
            throw new SSOException("Error converting OM to DOM");
        }
        if (domEl == null) {
            log.error("Error converting OM to DOM");
            throw new SSOException("Error converting OM to DOM");
        }
        return createSSOToken(domEl, config);
    }

    /**
     * Create a generical token from an XML string.
     * 
     * @param tokenString the XML string representing the Token
     * @return a generic object implementing SSOToken interface
     * @throws SSOException
     */
    public static SSOToken createSSOToken(String tokenString) throws SSOException {
        return createSSOToken(tokenString, null);
    }

    /**
     * Create a generical token from an XML string.
     * 
     * @param tokenString the XML string representing the Token
     * @param config the policy to validate against
     * @return a generic object implementing SSOToken interface
     * @throws SSOException
     */
    public static SSOToken createSSOToken(String tokenString, SAML1Policy config) throws SSOException {
        Element domEl = null;
        // Create an OM Element from a String
        // Convert the String Token to a DOM element.
        try {
            // The string is parsed into OM and then converted again into DOM. A failure in either
            // step ends up in the same catch block and produces the same message.
            OMElement omEl = XMLHelper.toOM(tokenString);
            domEl = XMLHelper.toDOM(omEl);
        } catch (Exception e) {
            log.error("Error converting String to DOM", e);
            throw new SSOException("Error converting String to DOM");
        }
        // As with the OM overload, a null DOM result counts as a failure instead of being passed
        // on.
        if (domEl == null) {
            log.error("Error converting String to DOM");
            throw new SSOException("Error converting String to DOM");
        }
        return createSSOToken(domEl, config);
    }
    
    /**
     * Create a generical token from its native object
     * @param object Token's native object
     * @return a generic object implementing SSOToken interface
     * @throws SSOException
     */
    public static SSOToken createSSOToken(Object object) throws SSOException {
        // Java chooses the overload by the static type of the argument. An Element, OMElement or
        // String held in an Object variable therefore lands here instead of in its own overload.
        return createSSOToken(object, null);
    }

    /**
     * Create a generical token from its native object
     * @param object Token's native object
     * @return a generic object implementing SSOToken interface
     * @throws SSOException
     */
    public static SSOToken createSSOToken(Object object, SAML1Policy config) throws SSOException {
        // Create a SAML handler
        SAML1Handler samlHandler = SAML1ObjectFactory.createSAML1Handler(object);
        SAML1PolicyValidatorImpl samlValidator = SAML1ObjectFactory.createSAML1ProfileValidator();
        return new SSOTokenImpl(samlHandler, samlValidator, config);
    }

    /**
     * Create an empty token validation Policy
     * 
     * @return an empty Validation Policy
     */
    public static SSOTokenPolicy createSSOTokenValidationPolicy() {
        // The empty policy is a SAML1Policy, the same type that the builder-based overloads
        // produce.
        return new SAML1Policy() ;
    }

    /**
     * Create a token validation Policy from an OM element
     * 
     * @param element the element containing the Policy
     * @return a valid Validation Policy
     * @throws SSOException
     */
    public static SSOTokenPolicy createSSOTokenValidationPolicy(OMElement element) throws SSOException {
        return saml1PolicyBuilder.build(element);
    }

    
    /**
     * Create a token validation Policy from a file
     * 
     * @param filename pointing to the resource containing the Policy
     * @return a valid Validation Policy
     * @throws SSOException
     */
    public static SSOTokenPolicy createSSOTokenValidationPolicy(String filename) throws SSOException {
        // The argument names a resource that the builder reads. This overload does not parse the
        // string as policy XML.
        return saml1PolicyBuilder.build(filename);
    }

    /**
     * Create a token validation Policy from a resource
     * 
     * @param instream stream containing the Policy
     * @return a valid Validation Policy
     * @throws SSOException
     */
    public static SSOTokenPolicy createSSOTokenValidationPolicy(InputStream instream) throws SSOException {
        return saml1PolicyBuilder.build(instream);
    }

    /**
     * Create an empty SSOClaim having no Name and no Value
     * 
     * @return a new SSOClaim
     */
    public static SSOClaim createSSOClaim() {
        SSOClaim ssoClaim = new SSOClaimImpl();

        return ssoClaim;
    }

    /**
     * Create a SSOClaim having a specified Name but no Value
     * 
     * @param claimName
     */
    public static SSOClaim createSSOClaim(QName claimName) {
        SSOClaim ssoClaim = new SSOClaimImpl(claimName);

        return ssoClaim;
    }
    
    /**
     * Create a SSOClaim having a specified Name and multiple String Values
     * 
     * @param claimName
     * @param claimValues
     */
    public static SSOClaim createSSOClaim(QName claimName, Iterator<String> claimValues) {
        SSOClaim ssoClaim = new SSOClaimImpl(claimName, claimValues);

        return ssoClaim;
    }

    /**
     * Create a SSOClaim having a specified Name and one single String Value
     * 
     * @param claimName
     * @param claimValue
     */
    public static SSOClaim createSSOClaim(QName claimName, String claimValue) {
        SSOClaim ssoClaim = new SSOClaimImpl(claimName, claimValue);

        return ssoClaim;
    }

    /**
     * Create a SSOClaim having a specified Name and multiple String Values
     * 
     * @param name
     * @param namespace
     * @param claimValues
     */
    public static SSOClaim createSSOClaim(String name, String namespace, Iterator<String> claimValues) {
        // QName takes the namespace first and the local name second, which is the reverse of this
        // method's parameter order. A null namespace becomes the empty namespace URI, and a null
        // name makes QName throw IllegalArgumentException.
        SSOClaim ssoClaim = new SSOClaimImpl(new QName(namespace, name), claimValues);

        return ssoClaim;
    }
    
    /**
     * Create a SSOClaim having a specified Name and one single String Value
     * 
     * @param name
     * @param namespace
     * @param claimValue
     */
    public static SSOClaim createSSOClaim(String name, String namespace, String claimValue) {
        // The argument order and null handling here match the iterator variant above.
        SSOClaim ssoClaim = new SSOClaimImpl(new QName(namespace, name), claimValue);

        return ssoClaim;
    }
    
}
