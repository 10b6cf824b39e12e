package org.eclipse.alf.security.sso.common.token;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.eclipse.alf.security.sso.common.ExtendedResult;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.SignedSecurityToken;

/**
 * General Token interface
 * 
 */
public interface SSOToken extends IToken {

	/**
	 * Native token type identifiers, meant to be compared with getNativeTokenType. The version
	 * constants below are compared with getNativeTokenVersion. They are plain strings, so they
	 * only match when the spelling and case are the same.
	 */
	public static final String TOKEN_NATIVE_TYPE_SAML = "saml:SAML";
    public static final String TOKEN_NATIVE_TYPE_OTP = "urn:serena:security:token:OTP:1.0";
    /**
     * The SAML version strings hold only the number. They have to be read together with
     * TOKEN_NATIVE_TYPE_SAML, because the username token version below uses the same "1.0" value.
     */
    public static final String TOKEN_NATIVE_TYPE_SAML_VERSION10 = "1.0";
    public static final String TOKEN_NATIVE_TYPE_SAML_VERSION11 = "1.1";
    public static final String TOKEN_NATIVE_TYPE_SAML_VERSION20 = "2.0";

    /**
     * The username token has its own type string and version constant. Its version text is the
     * same as the SAML 1.0 one, so a version alone cannot tell the two token kinds apart.
     */
    public static final String TOKEN_NATIVE_TYPE_USERNAMETOKEN = "wsse:UsernameToken";
    public static final String TOKEN_NATIVE_TYPE_USERNAMETOKEN_VERSION10 = "1.0";

	/**
	 * Returns the ticket kind of this token. SSOTicketTypes defines TGT and ST as ready-made
	 * instances of this type.
	 */
	public SSOTokenTicketType getTicketType();
	
    /**
     * The type of the Security Token (e.g. SAML, Kerberos ...)
     * 
     * @return the native security token type.
     */
    public String getNativeTokenType();

    /**
     * Return the native token type version
     * 
     * @return the version of the Native Token Type
     */
    public String getNativeTokenVersion();

    /**
     * Return the qualified name of the native token element
     * 
     * @return the QName of the Native Token
     */
    public QName getNativeTokenQName();

    /**
     * Returns the wsu:Identifier of the Ticket (SAML1:Assertion, SAML2:Assertion)
     * 
     * @return the Id of this Token
     */
	public String getId();
	
	/**
     * Returns the Issuer of this Token
     * 
     * @return the issuer of this token.
     */
	public String getIssuer();

	/**
     * Returns the subject principal name (Subject.NameIdentifier)
     * 
     * @return the subject of this Token
     */
	public String getSubjectName();
	
	/**
	 * Returns the subject X509 Certificate name (Subject.X509Certificate)
	 * If the subject confirmation was not performed with
	 * the 'urn:oasis:names:tc:SAML:1.0:cm:holder-of-key' method, an exception
	 * will be thrown.
	 * If the SubjectConfirmation method is correct but the X509Certificate
	 * element does not exists an exception will be thrown as well.
	 * 
	 * @return the X.509 Subject certificate of this Ticket
	 * @throws SSOException if error occurs or the subject confirmation
	 * 		   method is not: 'urn:oasis:names:tc:SAML:1.0:cm:holder-of-key' 
	 */
	public X509Certificate getSubjectX509Certificate() throws SSOException;
	
	/**
	 * Returns the subject X509 Certificate name (Subject.X509Certificate)
	 * If the subject confirmation was not performed with
	 * the 'urn:oasis:names:tc:SAML:1.0:cm:holder-of-key' method, an exception
	 * will be thrown.
	 * If the SubjectConfirmation method is correct but the X509Certificate
	 * element does not exists an exception will be thrown as well.
	 * 
	 * @return the Subject public key of this Ticket
	 * @throws SSOException if error occurs or the subject confirmation
	 * 		   method is not: 'urn:oasis:names:tc:SAML:1.0:cm:holder-of-key' 
	 */
	public PublicKey getSubjectPublicKey() throws SSOException;
	
	/**
	 * Returns the time of Token issue
	 * 
	 * @return the issue time of this Token
	 */
	public Date getIssueInstant();
	
	/**
	 * Returns the time before which the Token should not be used 
	 * 
	 * @return validity lifetime of this ticket
	 */
	public Date getNotBefore();
	
	/**
	 * Returns the time after which the Token should not be used
	 * 
	 * @return validity lifetime of this ticket
	 */
	public Date getNotOnOrAfter();
	
	/**
	 * Returns the list of target relying parties that can access
	 * the Token.
	 * 
	 * @return the list of target relying parties
	 */
	public List<String> getTargetRelyingParties();

    /**
     * This method returns the Token's native object or a reference to it
     * 
     * @return the token internal native representation object 
     */
    public Object getNativeObject();

    /**
     * This method validate the token against a default policy.
     * 
     * @return the actual validation result of the token with the default policy.
     */
    public ExtendedResult validateToken();

    /**
     * This method validate the token against a specific policy. 
     * If the specific policy is null then is used the default policy.
     * 
     * @return the actual validation result of the token with the policy given.
     */
    public ExtendedResult validateToken(SSOTokenPolicy policy);
    
    /**
     * This method allow set the validation policy for the token. 
     * This method also allow the default policy to be changed.
     * 
     * @param policy the validation policy to use
     */
    public void setValidationPolicy(SSOTokenPolicy policy);
    
    /**
     * This method allow get the validation policy for the token. 
     * If the specific policy is null the method returns the default policy.
     * 
     * @return the current validation policy of the token.
     */
    public SSOTokenPolicy getValidationPolicy();

    /**
     * This method checks whether the token is expired.
     * 
     * @return true if token is expired,
     *         false otherwise.
     */
    public boolean isExpired();

    /**
     * This method compare two Tokens
     * 
     * @param token The object to compare with
     */
    public boolean compareTo(SSOToken token);

    /**
     * This method provide a default string representation of the token
     * 
     * @return The string representing this token.
     */
    @Override
    public String toString();
	
    /**
     * Returns the token object as an OM element
     * 
     * @return the internal OM object representing this object
     * @throws SSOException if any error occurs
     */
    public OMElement toOM() throws SSOException;

	/**
	 * Returns the token as a signed security token
	 * 
	 * @return the signed security token representing this token
	 */
	public SignedSecurityToken toSecurityToken();
	
	/**
     * Check if the element passed is a Token element supported
     * This method can be also used to detect if an element 
     * is compatible with the actual Token object 
     * 
     * @param element A generic Element
     * @return TRUE if is a Token Element, FALSE otherwise
     */
    public boolean isSSOTokenElement(OMElement element);
    
    /**
     * Returns the Claims of this SSOToken as an iterator
     * 
     * @return an iterator of the Claims contained in this SSOToken
     */
    public Iterator<SSOClaim> getSSOClaims();
    
    /**
     * Returns the Claim having the corresponding Claim Name as a SSOClaim
     * 
     * @return a SSOClaim relative to the claimName or NULL if not found
     */
    public SSOClaim getSSOClaim(QName claimName);

	
}
