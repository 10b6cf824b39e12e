package org.eclipse.alf.security.sso.common.token.saml;

import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.token.saml.impl.SAML1HandlerImpl;
import org.eclipse.alf.security.sso.common.token.saml.policy.validator.SAML1PolicyValidatorImpl;
import org.w3c.dom.Element;

/**
 * Creates the SAML 1.x handlers and validators behind SSO tokens.
 */
public class SAML1ObjectFactory {

	/**
	 * @param tokenTypeURI a token type URI, may be null
	 * @return true for the SAML 1.x assertion token type
	 */
	public static boolean isCompatibleTokenType(String tokenTypeURI) {
		return tokenTypeURI != null && SAML1HandlerImpl.isCompatibleTokenType(tokenTypeURI);
	}

	/**
	 * @param nativeAssertion an OpenSAML SAMLAssertion
	 * @throws SSOException for any other object
	 */
	public static SAML1Handler createSAML1Handler(Object nativeAssertion) throws SSOException {
		return new SAML1HandlerImpl(nativeAssertion);
	}

	/**
	 * @param element a saml:Assertion element
	 * @throws SSOException if the element is no valid assertion
	 */
	public static SAML1Handler createSAML1Handler(Element element) throws SSOException {
		return new SAML1HandlerImpl(element);
	}

	/**
	 * @return a new validator on each call
	 */
	public static SAML1PolicyValidatorImpl createSAML1ProfileValidator() {
		return new SAML1PolicyValidatorImpl();
	}
}
