/*
 * Wraps a single-sign-on token as authentication credentials and converts it to and from SAML 1
 * security tokens and XML elements. The ssoToken field is the whole state: while it is null, the
 * object reports itself expired, has no subject name, and yields null for its security token and
 * XML. The from methods check compatibility, create the token through SSOTokenFactory, and replace
 * the stored token only after creation succeeds. copyFrom and clone share the token reference.
 */
package org.eclipse.alf.security.sso.common.credentials;

import java.io.Serializable;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.token.SSOToken;
import org.eclipse.alf.security.sso.common.token.SSOTokenFactory;
import org.eclipse.alf.security.sso.common.ws.model.WSAbstractFactory;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.WSSecExtObjectFactory;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.SAML1Token;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.SecurityToken;

public class SSOTokenCredentials extends AbstractAuthnCredentials implements IAuthnCredentials, Cloneable, Serializable {
	private static final long serialVersionUID = 3844779316245614756L;
	
	private static final Logger log = Logger.getLogger(SSOTokenCredentials.class);
	
	public static final String CREDENTIALS_TYPE = "SSOToken";
	
	private SSOToken ssoToken = null;
	
	SSOTokenCredentials() {
		super();
	}
	
	SSOTokenCredentials(SSOTokenCredentials other) {
		super(other);
		copyFrom(other);
	}
	
	/**
	 * Stores the given token as is; null is allowed and gives an empty, expired object.
	 */
	SSOTokenCredentials(SSOToken token) {
		this.ssoToken = token;
	}
	
	public IAuthnCredentials copyFrom(IAuthnCredentials other) {
		if (other != null && other instanceof SSOTokenCredentials) {
			SSOTokenCredentials otherSSOTokenCredentials = (SSOTokenCredentials) other;
			reset();
			super.copyFrom(other);
			this.ssoToken = otherSSOTokenCredentials.ssoToken;
		}
		return this;
	}
	
	public IAuthnCredentials reset() {
		super.reset();
		this.ssoToken = null;
		return this;
	}
	
	public String getType() {
		return CREDENTIALS_TYPE;
	}
	
	public String getSubjectName() {
		if (ssoToken != null) {
			return ssoToken.getSubjectName();
		} else {
			return null;
		}
	}
	
	public SSOToken getSSOToken() {
		return ssoToken;
	}
	
	/**
	 * With no token the credentials count as expired; otherwise the token decides.
	 */
	public boolean isExpired() {
		if (ssoToken == null) {
			return true;
		}
		return ssoToken.isExpired();
	}
	
	/**
	 * Shows only the subject name; if the token's subject name is null, StringBuilder appends the
	 * text null.
	 */
	public String toString() {
		if (ssoToken == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(ssoToken.getSubjectName());
		return sb.toString();
	}
	
	/**
	 * Log output is the same as toString, which holds only the subject name.
	 */
	public String toStringForLog() {
		return toString();
	}
	
	public int hashCode() {
		if (ssoToken == null) {
			return 0;
		}
		return ssoToken.hashCode();
	}
	
	/**
	 * Returns null when empty, whereas OTPTokenCredentials returns an empty string in that case.
	 */
	public String toXMLString() {
		if (ssoToken == null) {
			return null;
		}
		return ssoToken.toString();
	}
	
	/**
	 * Only null is rejected here; whether an element really holds a token is decided by
	 * SSOTokenFactory in fromOMElement, where an exception or a null result becomes an
	 * SSOException.
	 */
	public static boolean isCompatibleElement(OMElement el) {
		if (el == null) {
			return false;
		}
		// any non-null element is accepted
		return true;
	}
	
	public static boolean isCompatibleSecurityToken(SecurityToken securityToken) {
		if (securityToken == null) {
			return false;
		}
		return securityToken instanceof SAML1Token;
	}
	
	/**
	 * Wraps the token's native object in a new SAML1 token, the only security token type
	 * isCompatibleSecurityToken accepts.
	 */
	public SecurityToken toSecurityToken() {
		if (ssoToken == null) {
			return null;
		}
		WSSecExtObjectFactory fac = WSAbstractFactory.getWSSEObjectFactory();
		return fac.createSAML1Token(ssoToken.getNativeObject());
	}
	
	public IAuthnCredentials fromSecurityToken(SecurityToken securityToken) throws SSOException {
		if (! isCompatibleSecurityToken(securityToken)) {
			String errorMessage = "Unsupported security token";
			log.error(errorMessage);
			throw new SSOException(errorMessage);
		}
		// A failed or null factory result raises SSOException before reset, so the stored token is
		// kept on error.
		SAML1Token samlToken = (SAML1Token) securityToken;
		SSOToken ssoToken = null;
		try {
			ssoToken = SSOTokenFactory.createSSOToken(samlToken);
		} catch(SSOException e) {
			String errorMessage = "Failed to create SSO token from SAML1 token";
			log.error(errorMessage, e);
			throw new SSOException(errorMessage, e);
		}		
		if (ssoToken == null) {
			String errorMessage = "Failed to create SSO token from SAML1 token";
			log.error(errorMessage);
			throw new SSOException(errorMessage);
		}		
		reset();
		this.ssoToken = ssoToken;
		return this;
	}
	
	/**
	 * Mirrors fromSecurityToken with the element as the source; the error messages mention SAML1
	 * on both paths.
	 */
	public IAuthnCredentials fromOMElement(OMElement el) throws SSOException {
		if (! isCompatibleElement(el)) {
			String errorMessage = "Unsupported element";
			log.error(errorMessage);
			throw new SSOException(errorMessage);
		}
		SSOToken ssoToken = null;
		try {
			ssoToken = SSOTokenFactory.createSSOToken(el);
		} catch(SSOException e) {
			String errorMessage = "Failed to create SSO token from SAML1 token";
			log.error(errorMessage, e);
			throw new SSOException(errorMessage, e);
		}		
		if (ssoToken == null) {
			String errorMessage = "Failed to create SSO token from SAML1 token";
			log.error(errorMessage);
			throw new SSOException(errorMessage);
		}		
		reset();
		this.ssoToken = ssoToken;
		return this;
	}
	
	/**
	 * Uses the copy constructor, so the clone shares the same token reference.
	 */
	public Object clone() {
		return new SSOTokenCredentials(this);
	}
}
