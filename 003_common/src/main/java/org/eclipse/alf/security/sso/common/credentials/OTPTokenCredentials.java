/*
 * Wraps a one-time-password token as authentication credentials and converts it to and from the
 * web-service security model. The single otpToken field is the whole state: when it is null, most
 * methods return an empty string, zero or null. fromSecurityToken and fromOMElement first check
 * compatibility, then build a token through OTPTokenFactory, and replace the stored token only
 * after that succeeds. toString gives the raw token value, while toStringForLog gives a masked
 * form.
 */
package org.eclipse.alf.security.sso.common.credentials;

import java.io.Serializable;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.token.OTPToken;
import org.eclipse.alf.security.sso.common.token.OTPTokenFactory;
import org.eclipse.alf.security.sso.common.ws.model.WSAbstractFactory;
import org.eclipse.alf.security.sso.common.ws.model.WSModelException;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.WSSecExtObjectFactory;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.OTPSecurityToken;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.SecurityToken;

public class OTPTokenCredentials extends AbstractAuthnCredentials implements IAuthnCredentials, Cloneable, Serializable {
	private static final long serialVersionUID = 3662787727809900541L;
	
	private static final Logger log = Logger.getLogger(OTPTokenCredentials.class);
	
	public static final String CREDENTIALS_TYPE = "OTPToken";
	
	/**
	 * Assignment copies only the reference, so copies made by copyFrom or clone share this token
	 * object.
	 */
	private OTPToken otpToken = null;
	
	OTPTokenCredentials() {
		super();
	}
	
	/**
	 * super(other) runs first, then copyFrom resets and copies again, parent part included, so the
	 * copy ends up with other's token reference.
	 */
	OTPTokenCredentials(OTPTokenCredentials other) {
		super(other);
		copyFrom(other);
	}
	
	OTPTokenCredentials(OTPToken token) {
		otpToken = token;
	}
	
	/**
	 * OTPTokenFactory builds the token from the raw value string.
	 */
	OTPTokenCredentials(String tokenValue) {
		otpToken = OTPTokenFactory.createOTPToken(tokenValue);
	}
	
	/**
	 * Ignores null and any type other than OTPTokenCredentials and returns this unchanged.
	 */
	public IAuthnCredentials copyFrom(IAuthnCredentials other) {
		if (other != null && other instanceof OTPTokenCredentials) {
			OTPTokenCredentials otherOTPTokenCredentials = (OTPTokenCredentials) other;
			reset();
			super.copyFrom(other);
			this.otpToken = otherOTPTokenCredentials.otpToken;
		}
		return this;
	}
	
	public IAuthnCredentials reset() {
		super.reset();
		this.otpToken = null;
		return this;
	}
	
	public String getType() {
		return CREDENTIALS_TYPE;
	}
	
	/**
	 * No subject is taken from the token; the result is always null.
	 */
	public String getSubjectName() {
		return null;
	}
	
	public OTPToken getOTPToken() {
		return otpToken;
	}
	
	/**
	 * Always false: no expiry is tracked for the stored token.
	 */
	public boolean isExpired() {
		return false;
	}
	
	/**
	 * Returns the raw token value; toStringForLog is the masked form meant for logs.
	 */
	public String toString() {
		if (otpToken == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(otpToken.getTokenValue());
		return sb.toString();
	}
	
	public String toStringForLog() {
		if (otpToken == null) {
			return "";
		}
		// the token value is a credential and is not written to logs
		return "********";
	}
	
	public int hashCode() {
		if (otpToken == null) {
			return 0;
		}
		return otpToken.hashCode();
	}
	
	/**
	 * Empty string when there is no token; otherwise the string form of a newly built OTP security
	 * token that holds the value.
	 */
	public String toXMLString() {
		if (otpToken == null) {
			return "";
		}
		return WSAbstractFactory.getWSSEObjectFactory().createOTPSecurityToken(otpToken.getTokenValue()).toString();
	}
	
	/**
	 * An empty OTP security token from the factory decides compatibility, and a WSModelException
	 * raised during the test counts as not compatible instead of propagating.
	 */
	public static boolean isCompatibleElement(OMElement el) {
		if (el == null) {
			return false;
		}
		try {
			return WSAbstractFactory.getWSSEObjectFactory().createOTPSecurityToken().isCompatibleElement(el);
		} catch(WSModelException e) {
			return false;
		}
	}
	
	public static boolean isCompatibleSecurityToken(SecurityToken securityToken) {
		if (securityToken == null) {
			return false;
		}
		return securityToken instanceof OTPSecurityToken;
	}
	
	/**
	 * Returns null rather than an empty token when nothing is stored.
	 */
	public SecurityToken toSecurityToken() {
		if (otpToken == null) {
			return null;
		}
		WSSecExtObjectFactory fac = WSAbstractFactory.getWSSEObjectFactory();
		return fac.createOTPSecurityToken(otpToken.getTokenValue());
	}
	
	public IAuthnCredentials fromSecurityToken(SecurityToken securityToken) throws SSOException {
		if (! isCompatibleSecurityToken(securityToken)) {
			String errorMessage = "Unsupported security token";
			log.error(errorMessage);
			throw new SSOException(errorMessage);
		}
		OTPSecurityToken otpSecurityToken = (OTPSecurityToken) securityToken;
		OTPToken otpToken = null;
		// A factory exception is logged and rethrown wrapped with its cause, and a null result is
		// handled the same way. reset runs only after a token has been built, so on any exception
		// the previously stored token is kept.
		try {
			otpToken = OTPTokenFactory.createOTPToken(otpSecurityToken);
		} catch(SSOException e) {
			String errorMessage = "Failed to create OTP token";
			log.error(errorMessage, e);
			throw new SSOException(errorMessage, e);
		}		
		if (otpToken == null) {
			String errorMessage = "Failed to create OTP token";
			log.error(errorMessage);
			throw new SSOException(errorMessage);
		}		
		reset();
		this.otpToken = otpToken;
		return this;
	}
	
	/**
	 * Follows the same sequence as fromSecurityToken, but builds the token from the XML element.
	 */
	public IAuthnCredentials fromOMElement(OMElement el) throws SSOException {
		if (! isCompatibleElement(el)) {
			String errorMessage = "Unsupported element";
			log.error(errorMessage);
			throw new SSOException(errorMessage);
		}
		OTPToken otpToken = null;
		try {
			otpToken = OTPTokenFactory.createOTPToken(el);
		} catch(SSOException e) {
			String errorMessage = "Failed to create OTP token";
			log.error(errorMessage, e);
			throw new SSOException(errorMessage, e);
		}		
		if (otpToken == null) {
			String errorMessage = "Failed to create OTP token";
			log.error(errorMessage);
			throw new SSOException(errorMessage);
		}
		reset();
		this.otpToken = otpToken;
		return this;
	}
	
	/**
	 * Uses the copy constructor, so the clone shares this object's token reference.
	 */
	public Object clone() {
		return new OTPTokenCredentials(this);
	}
}
