package org.eclipse.alf.security.sso.common.credentials;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.keystore.KeystoreProvider;
import org.eclipse.alf.security.sso.common.util.SSOHelper;
import org.eclipse.alf.security.sso.common.util.StringHelper;
import org.eclipse.alf.security.sso.common.ws.model.WSAbstractFactory;
import org.eclipse.alf.security.sso.common.ws.model.WSModelException;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.WSSecExtObjectFactory;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.element.BinarySecurityToken;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.SecurityToken;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.X509CertificateToken;

/**
 * X509 credentials.
 * 
 *
 */
public class X509Credentials extends AbstractAuthnCredentials implements IAuthnCredentials, Cloneable, Serializable
{
	/** Denotes the version of this class for deserialization purposes */
	private static final long serialVersionUID = -9041771180717131522L;

    /** Logger */
    private final static Logger log = Logger.getLogger(X509Credentials.class);

	/** Type identifier for X509 credentials */
	public final static String CREDENTIALS_TYPE = "X509";
	
	/** Main wsse namespace name */
    protected final static String wsseNS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

    /** Associated provider */
    private Provider provider = null;
    
    /** 
     * Certificate chain list. First element is subject certificate, additional
     * ones are issuer certificates.
     */
    private X509Certificate certs [] = null;

    /** Token keystore provider */
    private KeystoreProvider keystoreProvider = null;

    /** Token alias in keystore */
    private String alias = null;
    
    /* **************************************************
     * Constructors/destructors
     * **************************************************
     */

    /**
     * Default constructor
     */
    X509Credentials()
    {
    	
    }

    /**
     * Copy constructor
     * @param other
     */
    X509Credentials(X509Credentials other)
    {
    	// The base class copies its own state first. copyFrom then resets and copies the provider,
    	// chain, keystore provider and alias.
    	super(other);
        copyFrom(other);
    }

    /**
     * Constructor
     * @param cert Subject certificate
     */
    X509Credentials(X509Certificate cert) {
    	super();    	
    	if (cert != null)
    	{
    		// A null certificate leaves certs null. The object then acts as empty: getCert and
    		// getSubjectName return null, and isChained returns false.
    		certs = new X509Certificate[] { cert };
    	}
    }
    /**
     * Constructor 
     * @param certPath Certificate path. Certificate chain list. 
     * First element is subject certificate, additional ones are issuer certificates
     */
    X509Credentials(CertPath certPath) {
    	super();
    	// Starts from a cleared state so that an empty or null path leaves certs null rather than
    	// an empty array.
    	reset();
    	if (certPath != null)
    	{    		
    		List<? extends Certificate> certList = certPath.getCertificates();
    		if (certList != null && certList.size() > 0) {
    			certs = new X509Certificate[certList.size()];
    			int i = 0;
    			for (Certificate cert : certList) {
    				// The path order is kept, so index 0 is the subject. A path holding non-X.509
    				// certificates fails here with a ClassCastException.
    				certs[i++] = (X509Certificate)cert;
    			}
    		}
    	}
    }    
    /**
     * Constructor 
     * @param certChain Certificate chain list. First element is subject certificate,
     * additional ones are issuer certificates
     */
    public X509Credentials(X509Certificate[] certChain) {    	  	
    	super();
    	reset();
    	// A null or empty array leaves certs null. Otherwise the array is copied, so later changes
    	// to the caller's array do not affect this object. The certificate objects themselves are
    	// shared.
    	if (certChain != null && certChain.length > 0)
    	{    		
    		certs = new X509Certificate[certChain.length];
    		int i = 0;
    		for (X509Certificate inCert : certChain) {
    			certs[i++] = inCert;
    		}
    	}    	
    }    

    /* **************************************************
     * Implementation of IAuthnCredentials interface
     * **************************************************
     */

    public IAuthnCredentials copyFrom(IAuthnCredentials other)
    {
    	if (other == null || !(other instanceof X509Credentials)) {
    		return this;
    	}
    	X509Credentials otherX509Credentials = (X509Credentials)other;
        // Must run before super.copyFrom, because reset also clears the base state; the other
        // order would wipe what was just copied.
        reset();
        super.copyFrom(other);
        if (otherX509Credentials.provider != null)
        {
        	// The provider and keystore provider are cloned rather than shared. The certs array is
        	// copied, but its certificates are shared.
        	this.provider = (Provider)otherX509Credentials.provider.clone();
        }
        else{
        	this.provider = otherX509Credentials.provider;
        }
        if (otherX509Credentials.certs != null)
        {
        	this.certs = otherX509Credentials.certs.clone();
        }
        else {
        	this.certs = otherX509Credentials.certs;
        }
        if (otherX509Credentials.keystoreProvider != null)
        {
        	this.keystoreProvider = (KeystoreProvider)otherX509Credentials.keystoreProvider.clone();
        }
        else{
        	this.keystoreProvider = otherX509Credentials.keystoreProvider;
        }
        this.alias = otherX509Credentials.alias;
        return this;
    }

    public IAuthnCredentials reset()
    {
    	super.reset();
    	this.provider = null;
        this.certs = null;
        this.keystoreProvider = null;
        this.alias = null;
        return this;
    }

	public String getType() {
		return CREDENTIALS_TYPE;
	}
	
	public String getSubjectName() {
		if (certs != null && certs.length > 0) {
			return certs[0].getSubjectDN().getName();
		}
		return null;
	}

	/**
	 * @return the provider
	 */
	public Provider getProvider() {
		return provider;
	}
	/**
	 * @param provider the provider to set
	 */
	public void setProvider(Provider provider) {
		this.provider = provider;
	}
	/**
	 * @param provider the provider, specified as a string, to set
	 */
	public void setProvider(String provider) {
		// A blank name clears the provider. Security.getProvider returns null for a name that is
		// not installed, so an unknown name also clears it.
		if (StringHelper.isBlank(provider)) {
			this.provider = null;
		}else {
			this.provider = Security.getProvider(provider);
		}
	}

	/**
	 * @return the keystoreProvider
	 */
	public KeystoreProvider getKeystoreProvider() {
		return keystoreProvider;
	}
	/**
	 * @param keystoreProvider the keystoreProvider to set
	 */
	public void setKeystoreProvider(KeystoreProvider keystoreProvider) {
		this.keystoreProvider = keystoreProvider;
	}

	/**
	 * @return the alias
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * @param alias the alias to set
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}
	
	/**
	 * @return the cert
	 */
	public X509Certificate getCert() {
		if (certs != null && certs.length > 0) {
			return certs[0];
		}
		return null;
	}

    /**
     * Get the certificate chain
     * @return the certificate chain (Array X509 certs. First X509 certificate 
     * is subject certificate, additional ones are issuer certificates.)
     */
    public X509Certificate[] getCertChain() {
    	if (certs != null && certs.length > 0) {
    		// Returns a copy so callers cannot replace or reorder the held entries. An empty chain
    		// yields null, not an empty array.
    		return certs.clone();
    	}
    	return null;
    }
    
	/**
	 * Check if certificate is chained
	 * @return true is there is certificate chain, false otherwise
	 */
	public boolean isChained() {
		// True only when issuer certificates are held besides the subject certificate.
		if (certs != null && certs.length > 1) {
			return true;
		}
		return false;
	}

	public boolean isExpired() {
		// Only the subject certificate is checked, against the current time. Issuer certificates
		// are not examined. A certificate that is not yet valid also counts as expired. With no
		// certificate the result is false.
		if (certs != null && certs.length > 0) {
			try {
				certs[0].checkValidity();
				return false;
			}
			catch (CertificateExpiredException e) {
				return true;
			}
			catch (CertificateNotYetValidException e) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Get Cert version
	 * @return cert version
	 */
	public int getVersion() {
		if (certs != null && certs.length > 0) {
			return certs[0].getVersion();
		}
		// -1 signals that no certificate is held.
		return -1;
	}
	
	public String toString()
	{
		if (certs != null && certs.length > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append("X509: \"");
			sb.append(getSubjectName());
			sb.append("\"\n");
			sb.append(certs[0].toString());
			return sb.toString();
		}
		// With no certificate the text is empty, so hashCode is then 0.
		return "";
	}

	public String toStringForLog() {
		// Certificates hold no secret, so the log form is the full toString.
		return toString();
	}

	/**
	 * Depends only on the subject name and the first certificate, so two objects that differ only
	 * in issuer certificates hash alike.
	 */
	public int hashCode() {
		return toString().hashCode();
	}

	/**
	 * Serialize credentials to XML string
	 * @return credentials as XML string
	 */
	public String toXMLString() {
		SecurityToken token = toSecurityToken();
		if (token != null) {
			return token.toString();
		}
		return null;
	}

	public SecurityToken toSecurityToken() {
		// No certificate means no token, and toXMLString then returns null as well.
		if (certs == null || certs.length == 0) {
			return null;
		}
		String X509DataB64 = null;
		String valueType = null;
		// With more than one certificate, the whole chain is sent as one PKIPath value. With a
		// single certificate, only its own encoding is sent, marked X509v3.
		if (certs.length > 1)
		{
			valueType = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509PKIPathv1";
			//Create a certificatefactory
			CertificateFactory certificateFactory = null;
			try {
				if (getProvider() != null) {
					// The configured provider is used if one is set; otherwise the platform
					// default.
					certificateFactory = CertificateFactory.getInstance("X.509", getProvider());					
				}
				else {
					certificateFactory = CertificateFactory.getInstance("X.509");					
				}					
			}
			catch (CertificateException e) {
				log.error("Error creating certificate factory", e);
				return null;
			}
			CertPath certificatePath = null;
			try {
				// The list keeps the array order, so the subject stays first in the generated
				// path.
				List<Certificate> certList = Arrays.asList((Certificate[])certs);
				certificatePath = certificateFactory.generateCertPath(certList);
			}
			catch (CertificateException e) {
				log.error("Error generating certificate path", e);
				return null;
			}
			
			// Get the encoded representation		
			byte[] encodedCertificatePath = null;
			try {
				// CertPath.getEncoded uses the factory's default encoding, which for X.509 is
				// PkiPath and matches the value type set above.
				encodedCertificatePath = certificatePath.getEncoded();
			}
			catch (CertificateEncodingException e) {
				log.error("Error encoding certificate path", e);
				return null;
			}
			X509DataB64 = SSOHelper.B64Encode(encodedCertificatePath);
		}
		else {
			// Serialize only the first certificate in the chain
			if (log.isDebugEnabled()) {
				log.debug("Processing single certificate");
			}
			valueType = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3";


			byte[] authCertBytes = null;			
			try
			{
				authCertBytes = certs[0].getEncoded();		
			}
			catch (CertificateEncodingException e)
			{
				log.error("Error encoding certificate path", e);
				return null;
			}
			X509DataB64 = SSOHelper.B64Encode(authCertBytes);
		}
		
		// Both branches end here: a Base64Binary token carrying the chosen value type and value,
		// with an id added.
		WSSecExtObjectFactory fac = WSAbstractFactory.getWSSEObjectFactory();
		BinarySecurityToken bst = fac.createBinarySecurityToken();
		bst.setEncodingType("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary");
		bst.setValueType(valueType);
		bst.setValue(X509DataB64);	
		bst.addId();	
		return bst;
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
	public static boolean isCompatibleElement(OMElement el) {		
		WSSecExtObjectFactory fac = WSAbstractFactory.getWSSEObjectFactory();
		BinarySecurityToken bst = fac.createBinarySecurityToken();
		try {
			// A WSModelException from the probe counts as not compatible.
			return bst.isCompatibleElement(el);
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
	public static boolean isCompatibleWSModelObject(SecurityToken securityToken)
	{
		if (securityToken == null) {
			return false;
		}
		// Accepts an X509CertificateToken directly, or a BinarySecurityToken whose wrapped token
		// object is one. Any other binary token is rejected.
		if (!(securityToken instanceof X509CertificateToken) &&
			!(securityToken instanceof BinarySecurityToken)) {
			return false;
		}
		if (securityToken instanceof BinarySecurityToken) {
			BinarySecurityToken binarySecurityToken = (BinarySecurityToken)securityToken;
			SecurityToken st = binarySecurityToken.getSecurityTokenObject();
			if (!(st instanceof X509CertificateToken)) {
				return false;
			}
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
		if (!isCompatibleElement(el)) {
			String errorMessage = "Not compatible element";
			log.error(errorMessage);
			throw new SSOException(errorMessage);
		}
 		
		WSSecExtObjectFactory fac = WSAbstractFactory.getWSSEObjectFactory();
		BinarySecurityToken bst = fac.createBinarySecurityToken();
		try {
			bst = (BinarySecurityToken)bst.fromOM(el);
		}
		catch (WSModelException e) {
			String errorMessage = "Error parsing wsse:BinarySecurityToken element";
			log.error(errorMessage, e);
			throw new SSOException(errorMessage, e);			
		}
		String value = bst.getValue();		
		if (StringHelper.isBlank(value)) {
			String errorMessage = "Empty wsse:BinarySecurityToken value";
			log.error(errorMessage);
			throw new SSOException(errorMessage);			
		}
		// Surrounding whitespace from XML formatting is trimmed before Base64 decoding.
		value = value.trim();
		byte[] valueBytes = SSOHelper.B64DecodeToByteArray(value);
    			
		// A null or zero-length decode result is reported the same way as a blank value.
		if (valueBytes == null || valueBytes.length == 0) {
			String errorMessage = "Empty wsse:BinarySecurityToken value";
			log.error(errorMessage);
			throw new SSOException(errorMessage);
		}
		
	    ByteArrayInputStream valueBytesStream = new ByteArrayInputStream(valueBytes);
	    
	    CertificateFactory certificateFactory = null;
	    try {
			// One factory serves both branches below and uses the provider held before the reset
			// that follows.
			if (getProvider() != null) {
				certificateFactory = CertificateFactory.getInstance("X.509", getProvider());					
			}
			else {
				certificateFactory = CertificateFactory.getInstance("X.509");					
			}
		}
		catch (CertificateException e) {
			String errorMessge = "Error creating certificate factory";
			log.error(errorMessge, e);
			throw new SSOException(errorMessge, e);
		}
		
		// The X509v1, v2 and v3 value types are each read as one certificate. Any other value
		// type, PKIPathv1 included, is read as a path.
		if ("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v1".equals(bst.getValueType()) ||
			"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v2".equals(bst.getValueType()) ||
			"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3".equals(bst.getValueType()) ) {
			// Single certificate
			X509Certificate _cert = null;
			try {
				_cert = (X509Certificate)certificateFactory.generateCertificate(valueBytesStream);
			}
			catch (CertificateException e) {
				String errorMessge = "Error creating certificate from stream";
				log.error(errorMessge, e);
				throw new SSOException(errorMessge, e);
			}
			// The reset runs only after a successful parse, so a failure keeps the old state. It
			// also clears the provider, keystore provider and alias, which are therefore not kept
			// after this call.
			reset();
			certs = new X509Certificate[] { _cert };
		}
		else {
			// Assume Cert path
			CertPath certPath = null;
			try {
				// The stream is read with the factory's default path encoding, which for X.509 is
				// PkiPath.
				certPath = certificateFactory.generateCertPath(valueBytesStream);
			}
			catch (CertificateException e) {
				String errorMessge = "Error creating certificate from stream";
				log.error(errorMessge, e);
				throw new SSOException(errorMessge, e);
			}
			reset();
	    	if (certPath != null)
	    	{    		
	    		List<? extends Certificate> certList = certPath.getCertificates();
	    		if (certList != null && certList.size() > 0) {
	    			// An empty path leaves certs null after the reset.
	    			certs = new X509Certificate[certList.size()];
	    			int i = 0;
	    			for (Certificate cert : certList) {
	    				certs[i++] = (X509Certificate)cert;
	    			}
	    		}
	    	}			
		}
		return this;
	}
	
	public IAuthnCredentials fromSecurityToken(SecurityToken securityToken)
	throws SSOException
	{
		if (!isCompatibleWSModelObject(securityToken))
		{
			String errorMessage = "Not compatible WS model object";
			log.error(errorMessage);
			throw new SSOException(errorMessage);
		}
		if (securityToken instanceof X509CertificateToken) {
			X509CertificateToken token = (X509CertificateToken)securityToken;
			reset();
			// The token's array is assigned here without a copy, unlike in the array constructor.
			certs = token.getX509CertificateChain();
		}
		else if (securityToken instanceof BinarySecurityToken) {
			BinarySecurityToken bst = (BinarySecurityToken)securityToken;
			// This cast cannot fail: the compatibility check above already required the wrapped
			// object to be an X509CertificateToken.
			X509CertificateToken token = (X509CertificateToken)bst.getSecurityTokenObject();
			reset();
			certs = token.getX509CertificateChain();			
		}
		else {		
			// Never reached, because the compatibility check admits only the two types handled
			// above.
			String errorMessage = "Not compatible WS model object";
			log.error(errorMessage);
			throw new SSOException(errorMessage);
		}
		return this;
	}

    public Object clone()
	{
		// Goes through the copy constructor, so the provider and keystore provider are cloned and
		// the array is copied.
		return new X509Credentials(this);
	}
}
