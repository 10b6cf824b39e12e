package org.eclipse.alf.security.sso.common.ws.model.security.secext;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.eclipse.alf.security.sso.common.ws.model.WSModelException;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.element.BinarySecurityToken;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.OTPSecurityToken;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.SAML1Token;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.SecurityToken;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.UsernameToken;

/**
 * Reads WS-Security token elements into model tokens, by the element's name (and, for binary
 * tokens, its ValueType). Holds the WS-Security namespaces.
 */
public class WSSecExtObjectBuilder {

    public static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    public static final String WSSE_PREFIX = "wsse";
    public static final String WSU_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    public static final String WSU_PREFIX = "wsu";

    private WSSecExtObjectBuilder() {
    }

    public static OMNamespace createWSSENamespace() {
        return OMAbstractFactory.getOMFactory().createOMNamespace(WSSE_NS, WSSE_PREFIX);
    }

    public static OMNamespace createWSUNamespace() {
        return OMAbstractFactory.getOMFactory().createOMNamespace(WSU_NS, WSU_PREFIX);
    }

    /**
     * @return the time as xsd:dateTime in UTC, e.g. 2024-01-31T12:00:00.000Z
     */
    public static String formatDateTime(long timeMillis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(timeMillis));
    }

    /**
     * @return true if the element is a token this builder reads
     */
    public static boolean isKnownSecurityToken(OMElement el) {
        return newSecurityToken(el) != null;
    }

    /**
     * @return the token read from the element: UsernameToken, OTPSecurityToken,
     *         BinarySecurityToken or SAML1Token
     * @throws WSModelException if the element is no known token or cannot be read
     */
    public static SecurityToken buildSecurityToken(OMElement el) throws WSModelException {
        SecurityToken token = newSecurityToken(el);
        if (token == null) {
            throw new WSModelException("Unknown security token element: " + (el == null ? null : el.getQName()));
        }
        return (SecurityToken) token.fromOM(el);
    }

    private static SecurityToken newSecurityToken(OMElement el) {
        if (el == null) {
            return null;
        }
        SecurityToken[] candidates = new SecurityToken[] { new UsernameToken(), new OTPSecurityToken(), new BinarySecurityToken(), new SAML1Token() };
        for (SecurityToken candidate : candidates) {
            try {
                if (candidate.isCompatibleElement(el)) {
                    return candidate;
                }
            } catch (WSModelException e) {
                // not this kind
            }
        }
        return null;
    }
}
