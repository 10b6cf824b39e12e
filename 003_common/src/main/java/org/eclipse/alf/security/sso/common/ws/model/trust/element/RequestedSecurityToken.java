/*
 * Holds the single token inside a wst:RequestedSecurityToken. fromOM passes the first child
 * element to WSSecExtObjectBuilder.buildSecurityToken. toOM writes the token's own element inside
 * a wrapper in the namespace that was read. A token whose toOM gives null, such as a SAML1Token
 * without an assertion, leaves the wrapper empty.
 */
package org.eclipse.alf.security.sso.common.ws.model.trust.element;

import java.util.Iterator;

import org.apache.axiom.om.OMElement;
import org.eclipse.alf.security.sso.common.ws.model.WSModelException;
import org.eclipse.alf.security.sso.common.ws.model.WSModelObject;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.WSSecExtObjectBuilder;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.SecurityToken;
import org.eclipse.alf.security.sso.common.ws.model.trust.WSTrust;

/**
 * wst:RequestedSecurityToken: the issued token, read by WSSecExtObjectBuilder.
 */
public class RequestedSecurityToken extends WSModelObject {

    public static final String REQUESTED_SECURITY_TOKEN_LN = "RequestedSecurityToken";

    /**
     * February 2005 until an element is read, then that element's namespace.
     */
    private String namespaceURI = WSTrust.WST_NS;
    private SecurityToken securityToken;

    /**
     * @return the token, or null when the element holds none
     */
    public SecurityToken getSecurityToken() {
        return securityToken;
    }

    @Override
    public OMElement toOM() {
        OMElement el = getOMFactory().createOMElement(REQUESTED_SECURITY_TOKEN_LN,
                getOMFactory().createOMNamespace(namespaceURI, WSTrust.WST_PREFIX));
        if (securityToken != null) {
            OMElement tokenEl = securityToken.toOM();
            // SAML1Token and X509CertificateToken return null from toOM on failure or when there
            // is nothing to write, so a child is added only when one comes back.
            if (tokenEl != null) {
                el.addChild(tokenEl);
            }
        }
        return el;
    }

    @Override
    public WSModelObject fromOM(OMElement el) throws WSModelException {
        if (!isCompatibleElement(el)) {
            throw new WSModelException("Not a wst:RequestedSecurityToken element");
        }
        namespaceURI = el.getNamespace().getNamespaceURI();
        // Reset first, so reading an empty element gives a null token. Only the first child
        // element is passed on, and later children are ignored.
        securityToken = null;
        Iterator<?> it = el.getChildElements();
        if (it.hasNext()) {
            securityToken = WSSecExtObjectBuilder.buildSecurityToken((OMElement) it.next());
        }
        return this;
    }

    @Override
    public boolean isCompatibleElement(OMElement el) throws WSModelException {
        return WSTrust.isTrustElement(el, REQUESTED_SECURITY_TOKEN_LN);
    }
}
