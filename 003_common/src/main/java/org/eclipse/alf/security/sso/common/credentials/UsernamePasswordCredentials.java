package org.eclipse.alf.security.sso.common.credentials;

import java.io.Serializable;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.ws.model.WSAbstractFactory;
import org.eclipse.alf.security.sso.common.ws.model.WSModelException;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.WSSecExtObjectFactory;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.SecurityToken;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.UsernameToken;

/**
 * UsernamePassword credentials.
 *
 */
public class UsernamePasswordCredentials extends AbstractAuthnCredentials implements IAuthnCredentials, Cloneable, Serializable
{
	/** Denotes the version of this class for deserialization purposes */
	private static final long serialVersionUID = -747855598946919525L;

    /** Logger */
    private final static Logger log = Logger.getLogger(UsernamePasswordCredentials.class);

	/** Type identifier for UsernamePassword credentials */
	public final static String CREDENTIALS_TYPE = "UsernamePassword";

	/** Main wsse namespace name */
    protected final static String wsseNS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

    /** User name */
    protected String username;

    /** User password */
    protected String password;

    /* **************************************************
     * Constructors/destructors
     * **************************************************
     */

    /**
     * Default constructor
     */
    UsernamePasswordCredentials()
    {
    }

    /**
     * Constructor
     * @param newUsername
     * @param newPassword
     */
    UsernamePasswordCredentials(String newUsername, String newPassword)
    {
        // Both values are stored as given, including null; nothing is checked here.
        super();
    	this.username = newUsername;
        this.password = newPassword;
    }

    /**
     * Copy constructor
     * @param other
     */
    UsernamePasswordCredentials(UsernamePasswordCredentials other)
    {
    	// The base class copies its own state first. copyFrom then resets and takes over the base
    	// state, username and password.
    	super(other);
        copyFrom(other);
    }

    /* **************************************************
     * Implementation of IAuthnCredentials interface
     * **************************************************
     */

    public IAuthnCredentials copyFrom(IAuthnCredentials other)
    {
    	// Only another UsernamePasswordCredentials is taken over. A null argument or any other
    	// credentials type leaves this object unchanged, and it is still returned so calls can be
    	// chained.
    	if (other == null || !(other instanceof UsernamePasswordCredentials)) {
    		return this;
    	}
    	UsernamePasswordCredentials otherUsernamePasswordCredentials = (UsernamePasswordCredentials)other;
        // Reset clears the base state and both fields before the other's values are assigned. The
        // strings are immutable, so sharing the references is enough.
        reset();
        super.copyFrom(other);
        this.username = otherUsernamePasswordCredentials.username;
        this.password = otherUsernamePasswordCredentials.password;
        return this;
    }

    public IAuthnCredentials reset()
    {
    	// Base state is cleared first, then both fields. Returns this so calls can be chained.
    	super.reset();
        this.username = null;
        this.password = null;
        return this;
    }

	public String getType() {
		return CREDENTIALS_TYPE;
	}

	public String getSubjectName() {
		return username;
	}

	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @param username the username to set
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isExpired() {
		// No way to check for expiry for userame / pass
		return false;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("username: \"");
		sb.append(username);
		sb.append("\" password: \"");
		sb.append(password);
		sb.append("\"");
		return sb.toString();
	}

	/**
	 * Same layout as toString, but the password is replaced by a fixed five-character mask, so
	 * this form keeps the password out of log output.
	 */
	public String toStringForLog() {
		StringBuilder sb = new StringBuilder();
		sb.append("username: \"");
		sb.append(username);
		sb.append("\" password: \"");
		sb.append("xxxxx");
		sb.append("\"");
		return sb.toString();
	}

	/**
	 * Derived from toString, so the hash depends on both username and password. Changing either
	 * field changes the hash.
	 */
	public int hashCode() {
		return toString().hashCode();
	}

	/**
	 * Serialize credentials to XML string
	 * @return credentials as XML string
	 */
	public String toXMLString() {
		return toSecurityToken().toString();
	}

	public SecurityToken toSecurityToken() {
		WSSecExtObjectFactory fac = WSAbstractFactory.getWSSEObjectFactory();
		// Each call builds a new token from the current getters, so later changes to this object
		// do not reach tokens already built.
		UsernameToken usernameToken = fac.createUsernameToken(getUsername(), getPassword());
		usernameToken.addId();
		return usernameToken;
	}

	/* ***********************************************************************
	 * Statics
	 * ***********************************************************************
	 */

	/**
	 * Test if a given OMElement is compatible to the current AuthnCredentials
	 * implementation. Declared public and static so that it can be called
	 * from outside, to test if a given OMElement is compatible to the current
	 * one.
	 * @param el Element to be checked for compatibility.
	 * @return true if the element is compatible with the current class for
	 * subsequent correct processing, false otherwise.
	 */
	public static boolean isCompatibleElement(OMElement el)
	{
		if (el == null) {
			return false;
		}
		WSSecExtObjectFactory fac = WSAbstractFactory.getWSSEObjectFactory();
		// An empty factory token serves only as a probe. A WSModelException during the check
		// counts as not compatible.
		UsernameToken usernameToken = fac.createUsernameToken();
		try {
			return usernameToken.isCompatibleElement(el);
		}
		catch (WSModelException e) {}
		return false;
	}

	/**
	 * Test if a given WS Model object is compatible to the current AuthnCredentials
	 * implementation. Declared public and static so that it can be called
	 * from outside, to test if a given SecurityToken is compatible to the current
	 * implementation of AuthnCredentials.
	 * @param securityToken WS Model Object to be checked for compatibility.
	 * @return true if the WS Model Object is compatible with the current class
	 * for subsequent correct processing, false otherwise.
	 */
	public static boolean isCompatibleSecurityToken(SecurityToken securityToken)
	{
		if (securityToken == null) {
			return false;
		}
		if (!(securityToken instanceof UsernameToken)) {
			return false;
		}
		return true;
	}

	public IAuthnCredentials fromOMElement(OMElement el)
	throws SSOException
	{
		if (el == null)
		{
			String errorMessage = "Null element";
			log.error(errorMessage);
			throw new SSOException(errorMessage);
		}
		// The check runs before parsing, so an unrelated element fails with a plain message
		// instead of a parse error.
		if (!isCompatibleElement(el)) {
			String errorMessage = "Not compatible element";
			log.error(errorMessage);
			throw new SSOException(errorMessage);
		}
 		
		WSSecExtObjectFactory fac = WSAbstractFactory.getWSSEObjectFactory();
		UsernameToken usernameToken = fac.createUsernameToken();
		try {
			usernameToken = (UsernameToken)usernameToken.fromOM(el);
		}
		catch (WSModelException e) {
			String errorMessage = "Error parsing wsse:UsernameToken";
			log.error(errorMessage, e);
			throw new SSOException(errorMessage, e);			
		}
		// Reset happens only after a successful parse, so a parse failure leaves the current
		// values untouched.
		reset();
		// With any encoding other than TEXT the password stays null after the reset above.
		this.setUsername(usernameToken.getUsername());
		// Only plain text passwords are taken over
		if (usernameToken.getPasswordEncoding() == UsernameToken.PasswordEncoding.TEXT) {
			this.setPassword(usernameToken.getPassword());
		}
		return this;
	}


	public IAuthnCredentials fromSecurityToken(SecurityToken securityToken)
	throws SSOException
	{
		if (securityToken == null)
		{
			String errorMessage = "Null model object";
			log.error(errorMessage);
			throw new SSOException(errorMessage);
		}
		if (!(securityToken instanceof UsernameToken)) {
			String errorMessage = "Unsupported security token: UsernameToken expected";
			log.error(errorMessage);
			throw new SSOException(errorMessage);
		}
		UsernameToken usernameToken = (UsernameToken)securityToken;
		reset();
		// As in fromOMElement, only plain text passwords are taken over.
		username = usernameToken.getUsername();
		if (usernameToken.getPasswordEncoding() == UsernameToken.PasswordEncoding.TEXT) {
			password = usernameToken.getPassword();
		}
		return this;
	}

    public Object clone()
	{
		// Goes through the copy constructor, so the clone shares no state with this object except
		// the immutable strings.
		return new UsernamePasswordCredentials(this);
	}

}
