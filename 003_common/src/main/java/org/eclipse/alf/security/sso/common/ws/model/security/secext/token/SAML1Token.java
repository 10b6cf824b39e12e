/*
 * Wraps a SAML 1.x assertion object and delegates both directions to SAML1HandlerImpl. toOM gives
 * the handler the assertion to write, and fromOM gives it the element and keeps the object it
 * returns. getNativeObject exposes that assertion. A handler error is logged and becomes null when
 * writing, but is rethrown as WSModelException when reading.
 */
package org.eclipse.alf.security.sso.common.ws.model.security.secext.token;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.token.saml.impl.SAML1HandlerImpl;
import org.eclipse.alf.security.sso.common.ws.model.WSModelException;
import org.eclipse.alf.security.sso.common.ws.model.WSModelObject;

/**
 * A SAML 1.x assertion (OpenSAML 1.1 SAMLAssertion) as a signed security token.
 */
public class SAML1Token extends SignedSecurityToken {

    private static final Logger log = Logger.getLogger(SAML1Token.class);

    public static final String SAML1_NS = "urn:oasis:names:tc:SAML:1.0:assertion";

    public static final String ASSERTION_LN = "Assertion";

    /** Token type URI of a SAML 1.x assertion */
    public static final String TOKEN_TYPE = "urn:oasis:names:tc:SAML:1.0:assertion#Assertion";

    /**
     * Kept as Object: the constructor accepts any value and passes it unchanged to
     * SAML1HandlerImpl in toOM.
     */
    private Object assertion;

    public SAML1Token() {
    }

    public SAML1Token(Object assertion) {
        this.assertion = assertion;
    }

    @Override
    public String getType() {
        return TOKEN_TYPE;
    }

    @Override
    public Object getNativeObject() {
        return assertion;
    }

    /**
     * @return the saml:Assertion element, or null when there is no assertion or it cannot be
     *         written
     */
    @Override
    public OMElement toOM() {
        // With no assertion there is nothing to write, so null is returned. RequestedSecurityToken
        // skips a null child, so such a token yields an empty wst:RequestedSecurityToken.
        if (assertion == null) {
            return null;
        }
        try {
            return new SAML1HandlerImpl(assertion).toOM();
        } catch (SSOException e) {
            log.error("Error writing SAML assertion", e);
            return null;
        }
    }

    @Override
    public WSModelObject fromOM(OMElement el) throws WSModelException {
        if (!isCompatibleElement(el)) {
            throw new WSModelException("Not a saml:Assertion element");
        }
        try {
            assertion = new SAML1HandlerImpl(el).getNativeObject();
        } catch (SSOException e) {
            // The SSOException is kept as the cause. The assertion field keeps its earlier value
            // when reading fails, because the assignment never happens.
            throw new WSModelException("Error reading saml:Assertion", e);
        }
        return this;
    }

    @Override
    public boolean isCompatibleElement(OMElement el) throws WSModelException {
        // Only the namespace and local name are checked here, and reading the content is left to
        // SAML1HandlerImpl.
        return hasName(el, SAML1_NS, ASSERTION_LN);
    }
}
