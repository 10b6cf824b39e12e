package org.eclipse.alf.security.sso.common.token.saml.policy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.http.configuration.matcher.SimpleStringMatcher;
import org.eclipse.alf.security.sso.common.util.SSOHelper;

/**
 * Holds matchers and certificate-alias selectors for trusted issuers and trusted subjects. All
 * four collections start empty.
 */
public class TrustPolicy extends BasePolicy implements Cloneable {

	
	private static final Logger log = Logger.getLogger( TrustPolicy.class );
	
	// Default policy settings
	
	public static final boolean DEFAULT_ENFORCED = true;
	
	// Encapsulated policy settings
	
	private Set<SimpleStringMatcher> trustedIssuerURIMatchers;
	private List<TrustedCertsSelector> trustedIssuerCertificateAliases;
	private Set<SimpleStringMatcher> trustedSubjectNameMatchers;
	private List<TrustedCertsSelector> trustedSubjectCertificateAliases;

	/**
	 * Selects certificates by an alias matcher within the keystore named by keystoreId. This is a
	 * non-static inner class, so every instance is bound to a TrustPolicy and outside callers must
	 * create it as policy.new TrustedCertsSelector( matcher, id ).
	 */
	public class TrustedCertsSelector implements Cloneable {
	
		private SimpleStringMatcher aliasMatcher = null;
		private String keystoreId = null;
		
		/**
		 * Leaves both the matcher and the keystore ID null.
		 */
		protected TrustedCertsSelector() {
		}
		
		/**
		 * The alias matcher is cloned so the copy does not share it; the keystore ID string is
		 * shared.
		 */
		public TrustedCertsSelector( TrustedCertsSelector other ) {
			if( other.aliasMatcher != null ) {
				aliasMatcher = (SimpleStringMatcher)other.aliasMatcher.clone();
			}
			keystoreId = other.keystoreId;
		}
		
		/**
		 * Both values are stored by reference, and either may be null.
		 */
		public TrustedCertsSelector( SimpleStringMatcher aliasMatcher, String keystoreId ) {
			this.aliasMatcher = aliasMatcher;
			this.keystoreId = keystoreId;
		}
		
		public SimpleStringMatcher getAliasMatcher() {
			return aliasMatcher;
		}
		
		public String getKeystoreId() {
			return this.keystoreId;
		}
		
		@Override
		public Object clone() {
			// The copy's enclosing TrustPolicy is the same as this one's, even when the copy is
			// added to another policy's list.
			return new TrustedCertsSelector( this );
		}
		
		@Override
		public String toString() {
			// Renders as matcher@keystoreId, with "null" for a missing part.
			return this.aliasMatcher+"@"+this.keystoreId;
		}
	};
		
	/**
	 * Constructs and initializes all contained SAML trust policy settings to their default values.
	 */
	public TrustPolicy() {
		reset();
	}

	/**
	 * Constructs and initializes all contained SAML trust policy settings with the settings of the other given policy.
	 * 
	 * @param other The other given policy.
	 */
	public TrustPolicy( TrustPolicy other ) {
		super( other );
		
		// The reset runs first, so a null source yields four empty collections and copied
		// selectors are added into fresh lists.
		resetInternal();
		
		// other is null => used SAML-default policy.
		if( other == null ) {
			return;
		}

		// The matcher sets go through SSOHelper.cloneSetShallow. The selector lists below are
		// instead copied entry by entry, with each selector cloned.
		trustedIssuerURIMatchers = SSOHelper.cloneSetShallow( other.trustedIssuerURIMatchers );
		
		// Iteration keeps the source order, and each selector is cloned, so changing a copied
		// selector's matcher leaves the source's selector unchanged.
		if( other.trustedIssuerCertificateAliases != null ) {
			Iterator<TrustedCertsSelector> it = other.trustedIssuerCertificateAliases.iterator(); 
			if( it != null ) {
				while( it.hasNext() ) {
					TrustedCertsSelector next = it.next();
					trustedIssuerCertificateAliases.add( (TrustedCertsSelector)next.clone() );
				}
			}
		} else {
			// A null list in the source stays null in the copy instead of becoming empty.
			this.trustedIssuerCertificateAliases = null;
		}
		
		trustedSubjectNameMatchers = SSOHelper.cloneSetShallow( other.trustedSubjectNameMatchers );

		if( other.trustedSubjectCertificateAliases != null ) {
			Iterator<TrustedCertsSelector> it = other.trustedSubjectCertificateAliases.iterator(); 
			if( it != null ) {
				while( it.hasNext() ) {
					TrustedCertsSelector next = it.next();
					trustedSubjectCertificateAliases.add( (TrustedCertsSelector)next.clone() );
				}
			}
		} else {
			this.trustedSubjectCertificateAliases = null;
		}
	}

	/**
	 * Constructs and initializes all contained SAML trust policy settings to their default values and sets the given context policy.
	 * 
	 * @param contextPolicy The SAML policy that holds this policy.
	 */
	public TrustPolicy( SAML1Policy contextPolicy ) {
		super( contextPolicy );
		
		resetInternal();
		
		if( log.isDebugEnabled() ) {
		}
	}

	/**
	 * Resets all SAML trust policy settings to their default values.
	 */
	@Override
	public void reset() {
		super.reset();
		
		resetInternal();
	}
	
	/**
	 * Resets all SAML trust policy settings to their default values.
	 */
	private void resetInternal() {
		// Matchers are held in sets, so entries that are equal collapse into one. Selectors are
		// held in lists, which keep both order and duplicates.
		trustedIssuerURIMatchers = new HashSet<SimpleStringMatcher>();
		trustedIssuerCertificateAliases = new ArrayList<TrustedCertsSelector>();
		trustedSubjectNameMatchers = new HashSet<SimpleStringMatcher>();
		trustedSubjectCertificateAliases = new ArrayList<TrustedCertsSelector>();
	}
	
	/**
	 * Gets whether the SAML policy is enforced by default.
	 * 
	 * @return <code>true</code>, if the SAML policy is enforced by default. <br>
	 * 		   <code>false</code>, otherwise.
	 */
	public static boolean getIsEnforcedByDefault() {
		return DEFAULT_ENFORCED;
	}
	
	/**
	 * Gets a set of matchers for trusted URIs of SAML assertion-issuers or SAML AuthorityBindings.
	 * 
	 * @return A set of matchers for trusted URIs of SAML assertion-issuers or SAML AuthorityBindings.
	 */
	public Set<SimpleStringMatcher> getTrustedIssuerURIMatchers() {
		// This returns the live set, so changes made by the caller alter this policy.
		return this.trustedIssuerURIMatchers;
	}
	
	/** 
	 * Sets a set of matchers for trusted URIs of SAML assertion-issuers or SAML AuthorityBindings.
	 * 
	 * @param trustedIssuerURIMatchers A set of matchers for trusted URIs of SAML assertion-issuers or SAML AuthorityBindings.
	 */
	public void setTrustedIssuerURIs( Set<SimpleStringMatcher> trustedIssuerURIMatchers ) {
		// The set is stored by reference. If it is null, a later addTrustedIssuerURIMatcher throws
		// NullPointerException.
		this.trustedIssuerURIMatchers = trustedIssuerURIMatchers;
	}

	/** 
	 * Adds a matcher for trusted URIs of SAML assertion-issuers or SAML AuthorityBindings.
	 * 
	 * @param issuerURIMatcher A matcher for trusted URIs of SAML assertion-issuers or SAML AuthorityBindings.
	 */
	public void addTrustedIssuerURIMatcher( SimpleStringMatcher issuerURIMatcher ) {
		// A matcher equal to one already present is not added again.
		this.trustedIssuerURIMatchers.add( issuerURIMatcher );
	}
	
	/**
	 * Gets a list of trusted certificate-aliases of SAML assertion-issuers or SAML AuthorityBindings.
	 * The SAML assertion that runs the SSO token-authentication process must contain a certificate-alias that is contained in this trusted certificate-aliases list.
	 * 
	 * @return A list of trusted certificate-aliases of SAML assertion-issuers or SAML AuthorityBindings.
	 */
	public List<TrustedCertsSelector> getTrustedIssuerCertificateAliases() {
		// This returns the live list, so changes made by the caller alter this policy.
		return this.trustedIssuerCertificateAliases;
	}
	
	/** 
	 * Sets a list of trusted certificate-aliases of SAML assertion-issuers or SAML AuthorityBindings.
	 * The SAML assertion that runs the SSO token-authentication process must contain a certificate-alias that is contained in this trusted certificate-aliases list.
	 * 
	 * @param trustedIssuerCertificateAliases A list of trusted certificate-aliases of SAML assertion-issuers or SAML AuthorityBindings.
	 */
	public void setTrustedIssuerCertificates( List<TrustedCertsSelector> trustedIssuerCertificateAliases ) {
		this.trustedIssuerCertificateAliases = trustedIssuerCertificateAliases;
	}

	/** 
	 * Adds a trusted certificate-alias of SAML assertion-issuers or SAML AuthorityBindings.
	 * The SAML assertion that runs the SSO token-authentication process must contain a certificate-alias that is contained in this trusted certificate-aliases list.
	 * 
	 * @param trustedIssuerCertificateAlias A trusted certificate-alias of SAML assertion-issuers or SAML AuthorityBindings.
	 */
	public void addTrustedIssuerCertificateAlias( TrustedCertsSelector trustedIssuerCertificateAlias ) {
		// The selector is appended at the end, and duplicates are kept.
		this.trustedIssuerCertificateAliases.add( trustedIssuerCertificateAlias );
	}
	
	/**
	 * Gets a set of trusted certificate-subject names of SAML assertion-subjects.
	 * The SAML assertion that runs the SSO token-authentication process must contain a certificate-subject name that is contained in this trusted certificate-names set.
	 * <p>
	 * The SAML assertion that about an authenticated subject in order to access a service (web resource) is signed by the SAML assertion-issuer or in case of a SAML AuthorityBindings by the SAML authority (AA).
	 * If the service-provider verifies the signature of the SAML assertion the signing certificate is extracted from the signature in order to verify the signature.
	 * The SAML Subject certificate-subject name is usually included within that signing certificate and may be compared against the existing service provider 
	 * resource (service) access permissions in order to check against the access permission of the authenticated subject.
	 * <br><br>
	 * This method figures as a stub for plug-ins akin to the <my:myCompanyCertificates> XACML extension. 
	 * This extension intends to use enterprise certificates to match against the access permissions of a service provider resource (service).
	 * 
	 * @return A set of trusted certificate-subject names of SAML assertion-subjects.
	 */
	public Set<SimpleStringMatcher> getTrustedSubjectNameMatchers() {
		return this.trustedSubjectNameMatchers;
	}

	/**
	 * Sets a set of trusted certificate-subject names of SAML assertion-subjects.
	 * The SAML assertion that runs the SSO token-authentication process must contain a certificate-subject name that is contained in this trusted certificate-names set.
	 * <p>
	 * The SAML assertion that about an authenticated subject in order to access a service (web resource) is signed by the SAML assertion-issuer or in case of a SAML AuthorityBindings by the SAML authority (AA).
	 * If the service-provider verifies the signature of the SAML assertion the signing certificate is extracted from the signature in order to verify the signature.
	 * The SAML Subject certificate-subject name is usually included within that signing certificate and may be compared against the existing service provider 
	 * resource (service) access permissions in order to check against the access permission of the authenticated subject.
	 * <br><br>
	 * This method figures as a stub for plug-ins akin to the <my:myCompanyCertificates> XACML extension. 
	 * This extension intends to use enterprise certificates to match against the access permissions of a service provider resource (service).
	 * 
	 * @param trustedSubjectNameMatchers A set of trusted certificate-subject names of SAML assertion-subjects.
	 */
	public void setTrustedSubjectNames( Set<SimpleStringMatcher> trustedSubjectNameMatchers ) {
		// The set is stored by reference. If it is null, a later addTrustedSubjectNameMatcher
		// throws NullPointerException.
		this.trustedSubjectNameMatchers = trustedSubjectNameMatchers;
	}

	/**
	 * Adds a trusted certificate-subject name of SAML assertion-subjects.
	 * <br><br>
	 * This method figures as a stub for plug-ins akin to the <my:myCompanyCertificates> XACML extension. 
	 * This extension intends to use enterprise certificates to match against the access permissions of a service provider resource (service).
	 * 
	 * @param trustedSubjectName A trusted certificate-subject name of SAML assertion-subjects.
	 */
	public void addTrustedSubjectNameMatcher( SimpleStringMatcher trustedSubjectName ) {
		this.trustedSubjectNameMatchers.add( trustedSubjectName );
	}
	
	/**
	 * Gets a list of trusted certificate-aliases of SAML assertion-subjects.
	 * The SAML assertion that runs the SSO token-authentication process must contain a certificate-alias that is contained in this trusted certificate-aliases list.
	 * <p>
	 * The SAML assertion that about an authenticated subject in order to access a service (web resource) is signed by the SAML assertion-issuer or in case of a SAML AuthorityBindings by the SAML authority (AA).
	 * If the service-provider verifies the signature of the SAML assertion the signing certificate is extracted from the signature in order to verify the signature.
	 * The SAML Subject certificate-subject name is usually included within that signing certificate and may be compared against the existing service provider 
	 * resource (service) access permissions in order to check against the access permission of the authenticated subject.
	 * <br><br>
	 * This method figures as a stub for plug-ins akin to the <my:myCompanyCertificates> XACML extension. 
	 * This extension intends to use enterprise certificates to match against the access permissions of a service provider resource (service).
	 * 
	 * @return A list of trusted certificate-aliases of SAML assertion-subjects.
	 */
	public List<TrustedCertsSelector> getTrustedSubjectCertificateAliases() {
		return this.trustedSubjectCertificateAliases;
	}

	/**
	 * Sets a list of trusted certificate-aliases of SAML assertion-subjects.
	 * The SAML assertion that runs the SSO token-authentication process must contain a certificate-alias that is contained in this trusted certificate-aliases list.
	 * <p>
	 * The SAML assertion that about an authenticated subject in order to access a service (web resource) is signed by the SAML assertion-issuer or in case of a SAML AuthorityBindings by the SAML authority (AA).
	 * If the service-provider verifies the signature of the SAML assertion the signing certificate is extracted from the signature in order to verify the signature.
	 * The SAML Subject certificate-subject name is usually included within that signing certificate and may be compared against the existing service provider 
	 * resource (service) access permissions in order to check against the access permission of the authenticated subject.
	 * <br><br>
	 * This method figures as a stub for plug-ins akin to the <my:myCompanyCertificates> XACML extension. 
	 * This extension intends to use enterprise certificates to match against the access permissions of a service provider resource (service).
	 * 
	 * @param trustedSubjectCertificateAliases A list of trusted certificate-aliases of SAML assertion-subjects.
	 */
	public void setTrustedSubjectCertificates( List<TrustedCertsSelector> trustedSubjectCertificateAliases ) {
		// The list is stored by reference. If it is null, a later
		// addTrustedSubjectCertificateAlias throws NullPointerException.
		this.trustedSubjectCertificateAliases = trustedSubjectCertificateAliases;
	}

	/**
	 * Adds a trusted certificate-alias of SAML assertion-subjects.
	 * <br><br>
	 * This method figures as a stub for plug-ins akin to the <my:myCompanyCertificates> XACML extension. 
	 * This extension intends to use enterprise certificates to match against the access permissions of a service provider resource (service).
	 * 
	 * @param trustedSubjectCertificateAlias A trusted certificate-alias of SAML assertion-subjects.
	 */
	public void addTrustedSubjectCertificateAlias( TrustedCertsSelector trustedSubjectCertificateAlias ) {
		this.trustedSubjectCertificateAliases.add( trustedSubjectCertificateAlias );
	}

	/**
	 * Clones the TrustPolicy with all containing settings.
	 * 
	 * @return The cloned TrustPolicy instance.
	 */
	@Override
	public Object clone() {
		// The clone goes through the copy constructor, so the selector lists hold cloned
		// selectors.
		return new TrustPolicy( this );
	}
}
