/*
 * Static helpers that build OTPToken instances from a raw string, a parsed SecurityToken, a W3C
 * DOM element or an Axiom OMElement. Every non-null result is an OTPTokenImpl. The DOM overload
 * converts its input to an OMElement. The OMElement overload checks that the element is a known
 * security token, builds it through WSSecExtObjectBuilder and hands it to the SecurityToken
 * overload. That overload narrows the token to an OTPSecurityToken and copies its value.
 * isCompatibleNativeTokenType lets callers test a token type URI before building anything. The
 * private constructor means the class is only used through its static methods.
 */
package org.eclipse.alf.security.sso.common.token;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.token.impl.OTPTokenImpl;
import org.eclipse.alf.security.sso.common.util.StringHelper;
import org.eclipse.alf.security.sso.common.util.XMLHelper;
import org.eclipse.alf.security.sso.common.ws.model.WSModelException;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.WSSecExtObjectBuilder;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.OTPSecurityToken;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.SecurityToken;
import org.w3c.dom.Element;

public class OTPTokenFactory {

    private static final Logger log = Logger.getLogger(OTPTokenFactory.class);
    
    private OTPTokenFactory() {
        if (log.isDebugEnabled()) {
        }
    }
    
    public static boolean isCompatibleNativeTokenType(String tokenTypeURI) {
        
        // A blank URI returns false before the exact, case-sensitive match against the OTP type
        // constant.
        if (StringHelper.isBlank(tokenTypeURI)) {
            return false;
        }

        return OTPToken.TOKEN_NATIVE_TYPE_OTP.equals(tokenTypeURI);
    }

    public static OTPToken createOTPToken(SecurityToken securityToken) throws SSOException {
        // A null token fails the instanceof test as well, so null and every non-OTP subtype raise
        // the same SSOException.
        if (!(securityToken instanceof OTPSecurityToken))
            throw new SSOException("Token not supported");

        OTPToken otpToken = new OTPTokenImpl(((OTPSecurityToken) securityToken).getTokenValue());

        return otpToken;
    }
    
    /**
     * Creates the OTPToken from a W3C DOM {@link Element}
     */
    public static OTPToken createOTPToken(Element el) throws SSOException {
    	OMElement omEl = XMLHelper.toOM(el);
    	return createOTPToken(omEl);
    }    

    public static OTPToken createOTPToken(OMElement el) throws SSOException {
        // An element that is not recognised as a security token yields null rather than an
        // exception, so callers must check the result.
        if (WSSecExtObjectBuilder.isKnownSecurityToken(el)) {
            SecurityToken otpSecurityToken = null;
            try {
                otpSecurityToken = WSSecExtObjectBuilder.buildSecurityToken(el);
            } catch (WSModelException e) {
                throw new SSOException("Error creating OTP token from OMElement: " + e.getMessage());
            }
            // A recognised token that is not an OTP token still fails in the overload above with
            // SSOException.
            return createOTPToken(otpSecurityToken);
        }
        return null;
    }
    
    /**
     * Wraps the given value directly, skipping the type URI and XML checks the other overloads
     * make.
     */
    public static OTPToken createOTPToken(String tokenValue) {
        return new OTPTokenImpl(tokenValue);
    }
}
