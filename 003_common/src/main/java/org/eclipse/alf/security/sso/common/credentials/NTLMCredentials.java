/*
 * Represents NTLM-style username credentials: a username plus a domain name, whose security token
 * carries no password. The username/password parent handles the username and the token basics, and
 * this class adds the domain as an extra NTLMDomain element in its own namespace. toSecurityToken
 * writes that shape, and isCompatibleElement and isCompatibleSecurityToken recognise it, so
 * fromOMElement and fromSecurityToken can rebuild an object from what toSecurityToken produced.
 * The from and copy methods call reset before filling fields, so no value from an earlier use
 * survives.
 */
package org.eclipse.alf.security.sso.common.credentials;

import java.io.Serializable;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.SecurityToken;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.UsernameToken;

public class NTLMCredentials extends UsernamePasswordCredentials implements IAuthnCredentials, Cloneable, Serializable {
	private static final long serialVersionUID = -3506471746957639011L;
	
	private static final Logger log = Logger.getLogger(NTLMCredentials.class);
	
	public static final String CREDENTIALS_TYPE = "NTLMUsername";
	
	/**
	 * Namespace of the WS-Security extension schema; in this class it is used only to look up the
	 * Password child when testing an element.
	 */
	protected static final String wsseNS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	
	/**
	 * Local name, namespace and prefix of the extra element that holds the domain; the same
	 * qualified name is matched both when writing and when reading tokens.
	 */
	public static final String NTLM_DOMAIN_LN = "NTLMDomain";
	public static final String NTLM_DOMAIN_NS = "http://xmlschema.vendor.example/sso/NTLMUsernameToken";
	public static final String NTLM_DOMAIN_PREFIX = "sso";
	
	/**
	 * Domain name; null after reset and after the package constructors that do not set it.
	 */
	private String domain;
	
	NTLMCredentials() {
	}
	
	NTLMCredentials(UsernamePasswordCredentials credentials) {
		super(credentials);
	}
	
	/**
	 * The password is set to null, which fits the token form that carries no password.
	 */
	NTLMCredentials(String domain, String username) {
		super(username, null);
		this.domain = domain;
	}
	
	/**
	 * Acts only when other is an NTLMCredentials; null or any other type leaves this object
	 * unchanged, and this is still returned. After super.copyFrom, username, password and domain
	 * are assigned directly, so all three end up equal to other's.
	 */
	public IAuthnCredentials copyFrom(IAuthnCredentials other) {
		if (other != null && other instanceof NTLMCredentials) {
			NTLMCredentials otherNTLMCredentials = (NTLMCredentials) other;
			reset();
			super.copyFrom(other);
			this.username = otherNTLMCredentials.username;
			this.password = otherNTLMCredentials.password;
			this.domain = otherNTLMCredentials.domain;
		}
		return this;
	}
	
	/**
	 * Clears the parent's state, then domain and username; the from and copy methods rely on this
	 * to start from an empty object.
	 */
	public IAuthnCredentials reset() {
		super.reset();
		this.domain = null;
		this.username = null;
		return this;
	}
	
	public String getType() {
		return CREDENTIALS_TYPE;
	}
	
	public String getDomain() {
		return domain;
	}
	
	public void setDomain(String domain) {
		this.domain = domain;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("domain: \"");
		sb.append(this.domain);
		sb.append("\" username: \"");
		sb.append(this.username);
		sb.append("\"");
		return sb.toString();
	}
	
	/**
	 * The hash comes from toString, so it depends only on domain and username, and the password
	 * plays no part. For example, domain CORP and username user1 hash as the string domain: "CORP"
	 * username: "user1".
	 */
	public int hashCode() {
		return toString().hashCode();
	}
	
	/**
	 * Starts from the parent's UsernameToken, drops the password and appends an sso:NTLMDomain
	 * element whose text is the domain; this is the shape isCompatibleSecurityToken checks for.
	 * addId is called last, once all content is in place.
	 */
	public SecurityToken toSecurityToken() {
		UsernameToken usernameToken = (UsernameToken) super.toSecurityToken();
		usernameToken.setPassword(null);
		OMNamespace domainElNS = OMAbstractFactory.getOMFactory().createOMNamespace(NTLM_DOMAIN_NS, NTLM_DOMAIN_PREFIX);
		OMElement domainEl = OMAbstractFactory.getOMFactory().createOMElement(NTLM_DOMAIN_LN, domainElNS);
		domainEl.setText(this.getDomain());
		usernameToken.addAnyElement(domainEl);
		usernameToken.addId();
		return usernameToken;
	}
	
	public static boolean isCompatibleElement(OMElement el) {
		boolean isUsernameToken = UsernamePasswordCredentials.isCompatibleElement(el);
		boolean hasPasswordElement = true; // an NTLM username token must carry no password element
		boolean hasDomainElement = false;
		// An element passes only if the parent accepts it as a username token, it has no wsse
		// Password child, and it has an NTLMDomain child in the sso namespace; a username token
		// that has a password is rejected.
		if (isUsernameToken) {
			OMElement passwordEl = el.getFirstChildWithName(new QName(wsseNS, "Password"));
			OMElement domainEl = el.getFirstChildWithName(new QName(NTLM_DOMAIN_NS, NTLM_DOMAIN_LN));
			hasPasswordElement = passwordEl != null;
			hasDomainElement = domainEl != null;
		}
		return isUsernameToken && (! hasPasswordElement) && hasDomainElement;
	}
	
	/**
	 * The checks run in order: the parent's test, a null password, a non-empty list of extra
	 * elements, and an element among them that matches the NTLMDomain qualified name. The first
	 * check that fails returns false at once.
	 */
	public static boolean isCompatibleSecurityToken(SecurityToken securityToken) {
		if (! UsernamePasswordCredentials.isCompatibleSecurityToken(securityToken)) {
			return false;
		}		
		UsernameToken usernameToken = (UsernameToken) securityToken;
		if (usernameToken.getPassword() != null){
			return false;
		}		
		List<OMElement> anyList = securityToken.getAnyElementList();
		if (anyList == null || anyList.size() == 0) {
			return false;
		}		
		OMElement found = null;
		QName targetElQName = new QName(NTLM_DOMAIN_NS, NTLM_DOMAIN_LN);
		for(OMElement el : anyList) {
			// An element without its own namespace falls back to its default namespace; one with
			// neither cannot match and is skipped.
			OMNamespace elNS = el.getNamespace();
			if (elNS == null) {
				elNS = el.getDefaultNamespace();
			}
			if (elNS == null) {
				continue;
			}
			QName elQName = new QName(elNS.getNamespaceURI(), el.getLocalName());
			if (elQName.equals(targetElQName)) {
				found = el;
				break;
			}
		}
		if (found == null) {
			return false;
		}
		return true;
	}
	
	public IAuthnCredentials fromOMElement(OMElement el) throws SSOException {
		if (el == null) {
			String errorMessage = "Null element";
			log.error(errorMessage);
			throw new SSOException(errorMessage);
		}
		if (! isCompatibleElement(el)) {
			String errorMessage = "Not compatible element";
			log.error(errorMessage);
			throw new SSOException(errorMessage);
		}
		// reset runs only after both checks pass, so a rejected element leaves the current values
		// in place; the parent then reads the username part.
		reset();
		super.fromOMElement(el);
		OMElement domainEl = el.getFirstChildWithName(new QName(NTLM_DOMAIN_NS, NTLM_DOMAIN_LN));
		if (domainEl != null) {
			String domain = domainEl.getText();
			// Surrounding whitespace is trimmed, so the text " CORP " becomes "CORP".
			if (domain != null) domain = domain.trim();
			this.setDomain(domain);
		}
		return this;
	}
	
	public IAuthnCredentials fromSecurityToken(SecurityToken securityToken) throws SSOException {
		if (! isCompatibleSecurityToken(securityToken)) {
			String errorMessage = "Not compatible WS model object";
			log.error(errorMessage);
			throw new SSOException(errorMessage);
		}
		reset();
		super.fromSecurityToken(securityToken);
		// The compatibility check above ensures this list is non-empty and holds a matching
		// element, so the loop sets the domain. The first match wins, and unlike fromOMElement its
		// text is not trimmed.
		List<OMElement> anyList = securityToken.getAnyElementList();
		QName targetElQName = new QName(NTLM_DOMAIN_NS, NTLM_DOMAIN_LN);
		for(OMElement el : anyList) {
			OMNamespace elNS = el.getNamespace();
			if (elNS == null) {
				elNS = el.getDefaultNamespace();
			}
			if (elNS == null) {
				continue;
			}
			QName elQName = new QName(elNS.getNamespaceURI(), el.getLocalName());
			if (elQName.equals(targetElQName)) {				
				this.domain = el.getText();
				break;
			}
		}
		return this;
	}
	
	/**
	 * Builds the copy through the package constructor that takes parent credentials.
	 */
	public Object clone() {
		return new NTLMCredentials(this);
	}
}
