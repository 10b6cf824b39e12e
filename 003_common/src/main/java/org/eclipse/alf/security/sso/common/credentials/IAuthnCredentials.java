package org.eclipse.alf.security.sso.common.credentials;

import java.io.Serializable;

import org.apache.axiom.om.OMElement;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.SecurityToken;

/**
 * Interface for all well-recognized authentication credential types
 */
public interface IAuthnCredentials extends Cloneable, Serializable
{

    // types of credentials
    public final static String CREDENTIAL_TYPE_USERNAMEPASSWORD = "UsernamePassword";

    /**
     * Values returned by getType. Each must stay equal to the matching class's own constant, such
     * as EndorsedPrincipalCredentials.CREDENTIALS_TYPE.
     */
    public final static String CREDENTIAL_TYPE_NTLM = "NTLMUsername";

    public final static String CREDENTIAL_TYPE_ENDORSEDPRINCIPAL = "EndorsedPrincipal";

    public final static String CREDENTIAL_TYPE_SSOTOKEN = "SSOToken";

    public final static String CREDENTIAL_TYPE_X509 = "X509";

    public final static String CREDENTIAL_TYPE_SIGNATURE = "XMLDigitalSignature";
    
    public final static String CREDENTIAL_TYPE_OTPTOKEN = "OTPToken";

    // copies credentials
    public IAuthnCredentials copyFrom(IAuthnCredentials credentials);

    /**
     * The shown implementations clear the principal, granting and subtype-specific credentials and
     * return this for chaining.
     */
    public IAuthnCredentials reset();

    /**
     * Returns string credentials type describing this object
     *
     * @return type string
     */
    
    public String getType();

    /**
     * Provides subject name which can be used for reference or refinement
     *
     * @return subject name, or null if not available
     */
    public String getSubjectName();

    /**
     * Checks if credentials have already expired by now
     *
     * @return true if expired, otherwise false
     */
    public boolean isExpired();

    /**
     * Returns true if this credentials reflect delegated principal
     *
     * @return for delegated principals, true; otherwise, false
     */
    public boolean isDelegated();

    /**
     * Returns credentials of the delegated principal if this principal is delegated, or null if the principal was a direct one
     *
     * @return delegated principal credentials, or null if there is no delegation
     */
    public IAuthnCredentials getPrincipalCredentials();

    /**
     * Sets credentials of the delegated principal if this principal is delegated
     *
     * @param credentials
     * @return this credentials
     */
    public IAuthnCredentials setPrincipalCredentials(IAuthnCredentials credentials);

    /**
     * Returns credentials of the granting side of the delegation if this principal is delegated, or null if the principal was a direct one
     *
     * @return delegating principal credentials, or null if there is no delegation
     */
    public IAuthnCredentials getGrantingCredentials();

    /**
     * Sets credentials of the delegating side of the delegation
     *
     * @param credentials
     * @return this credentials
     */
    public IAuthnCredentials setGrantingCredentials(IAuthnCredentials credentials);


    /**
     *  Namespace name of the credentials
     */ 
    public String getNamespace();
    /**
     * A plain property: reset and copyFrom in AbstractAuthnCredentials leave it untouched.
     */
    public void setNamespace(String namespace);

    
    /**
     * Delivers credentials as XML string
     *
     * @return string representation of the credentials
     */
    public String toXMLString();

    /**
     * Delivers credentials as disambiguated string for logging. Excludes secret data; can be limited in size for printability, etc.
     *
     * @return string representation of the credentials
     */
    public String toStringForLog();

    /**
     * Delivers credentials as Axiom XML element
     *
     * @return Axiom XML element
     */
    public OMElement toOMElement();

    /**
     * Provides credentials
     *
     * @param el
     * @throws SSOException
     * @return supplied credentials
     */
    public IAuthnCredentials fromOMElement(OMElement el) throws SSOException;

    /**
     * Converts to the WS-Security model token. AbstractAuthnCredentials.toOMElement is built on
     * this, so the XML and the token never diverge.
     */
    public SecurityToken toSecurityToken();

    /**
     * Fills this object from a token. The factory calls it on a freshly created instance and
     * treats SSOException as unparseable input, returning null.
     */
    public IAuthnCredentials fromSecurityToken(SecurityToken securityToken) throws SSOException;

    /**
     * Returns clone of this credentials; all involved objects are either cloned or immutable and shared
     *
     */
    public Object clone(); //force all subclasses to implement Cloneable

}
