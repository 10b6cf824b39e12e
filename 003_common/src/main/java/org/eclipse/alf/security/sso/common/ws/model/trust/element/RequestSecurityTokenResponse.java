/*
 * Reads a WS-Trust response into a token type, a requested security token and a cancellation
 * element, and writes those three back in that order. fromOM accepts either a single response or a
 * collection, and from a collection it takes the first response. It records the namespace of that
 * response, so toOM writes in the same WS-Trust version. All three fields are reset before each
 * read, so a response without one of these children leaves that getter null.
 */
package org.eclipse.alf.security.sso.common.ws.model.trust.element;

import java.util.Iterator;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.eclipse.alf.security.sso.common.ws.model.WSModelException;
import org.eclipse.alf.security.sso.common.ws.model.WSModelObject;
import org.eclipse.alf.security.sso.common.ws.model.trust.WSTrust;

/**
 * wst:RequestSecurityTokenResponse (WS-Trust February 2005 or 1.3). A WS-Trust 1.3
 * RequestSecurityTokenResponseCollection is read through its first response.
 */
public class RequestSecurityTokenResponse extends WSModelObject {

    public static final String TOKEN_TYPE_LN = "TokenType";
    public static final String REQUESTED_TOKEN_CANCELLED_LN = "RequestedTokenCancelled";

    /**
     * February 2005 until a response is read, then the namespace of the response element, so a 1.3
     * response is written back as 1.3.
     */
    private String namespaceURI = WSTrust.WST_NS;
    private TokenType tokenType;
    private RequestedSecurityToken requestedSecurityToken;
    private OMElement requestedTokenCancelled;

    /**
     * @return the requested security token, or null when the response has none
     */
    public RequestedSecurityToken getRequestedSecurityToken() {
        return requestedSecurityToken;
    }

    /**
     * @return the wst:RequestedTokenCancelled element, or null when the response has none
     */
    public OMElement getRequestedTokenCancelled() {
        return requestedTokenCancelled;
    }

    /**
     * @return the token type, or null when the response names none
     */
    public TokenType getTokenType() {
        return tokenType;
    }

    @Override
    public OMElement toOM() {
        OMNamespace wst = getOMFactory().createOMNamespace(namespaceURI, WSTrust.WST_PREFIX);
        OMElement el = getOMFactory().createOMElement(WSTrust.RSTR_LN, wst);
        if (tokenType != null) {
            addTextElement(el, wst, TOKEN_TYPE_LN, tokenType.getTokenType());
        }
        if (requestedSecurityToken != null) {
            el.addChild(requestedSecurityToken.toOM());
        }
        if (requestedTokenCancelled != null) {
            // Added as a clone, so the element stored by fromOM is not itself attached to the new
            // tree.
            el.addChild(requestedTokenCancelled.cloneOMElement());
        }
        return el;
    }

    @Override
    public WSModelObject fromOM(OMElement el) throws WSModelException {
        if (!isCompatibleElement(el)) {
            throw new WSModelException("Not a wst:RequestSecurityTokenResponse element");
        }
        OMElement rstr = el;
        // For example, a collection holding two responses is read from the first one, and the
        // second is ignored. A collection without any response child fails.
        if (WSTrust.isTrustElement(el, WSTrust.RSTRC_LN)) {
            rstr = null;
            for (Iterator<?> it = el.getChildElements(); it.hasNext() && rstr == null;) {
                OMElement child = (OMElement) it.next();
                if (WSTrust.isTrustElement(child, WSTrust.RSTR_LN)) {
                    rstr = child;
                }
            }
            if (rstr == null) {
                throw new WSModelException("Empty wst:RequestSecurityTokenResponseCollection");
            }
        }
        // The namespace comes from the chosen response, not from the collection around it.
        namespaceURI = rstr.getNamespace().getNamespaceURI();
        tokenType = null;
        requestedSecurityToken = null;
        requestedTokenCancelled = null;
        // Children are matched in either WS-Trust namespace. If one appears twice the later one
        // wins, and unknown children are skipped.
        for (Iterator<?> it = rstr.getChildElements(); it.hasNext();) {
            OMElement child = (OMElement) it.next();
            if (WSTrust.isTrustElement(child, TOKEN_TYPE_LN)) {
                // Whitespace around the token type URI is trimmed, and a null text gives a
                // TokenType holding null.
                tokenType = new TokenType(child.getText() == null ? null : child.getText().trim());
            } else if (WSTrust.isTrustElement(child, RequestedSecurityToken.REQUESTED_SECURITY_TOKEN_LN)) {
                requestedSecurityToken = (RequestedSecurityToken) new RequestedSecurityToken().fromOM(child);
            } else if (WSTrust.isTrustElement(child, REQUESTED_TOKEN_CANCELLED_LN)) {
                // Kept as the element read, not copied, while toOM writes a clone of it.
                requestedTokenCancelled = child;
            }
        }
        return this;
    }

    @Override
    public boolean isCompatibleElement(OMElement el) throws WSModelException {
        return WSTrust.isTrustElement(el, WSTrust.RSTR_LN) || WSTrust.isTrustElement(el, WSTrust.RSTRC_LN);
    }
}
