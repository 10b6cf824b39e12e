package org.eclipse.alf.security.sso.common.token.saml.policy;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.RPURI;
import org.eclipse.alf.security.sso.common.keystore.KeystoreProvider;
import org.eclipse.alf.security.sso.common.keystore.KeystoreProviderRegistry;
import org.eclipse.alf.security.sso.common.token.SSOTokenPolicy;

/**
 * Aggregates seven sub-policies, a keystore provider registry, a service-context RPURI and an ID.
 * Each sub-policy is given this object as its context policy.
 */
public class SAML1Policy extends BasePolicy 
	implements SSOTokenPolicy, Cloneable {

	private static final Logger log = Logger.getLogger( SAML1Policy.class );
	
	// Default keystore settings
	
	public static final String KEYSTORE_TYPE_DEFAULT = "JKS";
	public static final String KEYSTORE_LOCATION_DEFAULT = "";
	public static final String KEYSTORE_PASSWORD_DEFAULT = "";
	
	// Encapsulated policy settings

	protected AudienceRestrictionPolicy audienceRestrictionPolicy;
	protected AuthorityBindingPolicy authorityBindingPolicy;
	protected ClaimsPolicy claimsPolicy;
	protected ExpirationPolicy expirationPolicy;
	protected TrustPolicy trustPolicy;
	protected NameIdentifierPolicy nameIdentifierPolicy;
	protected SubjectConfirmationPolicy subjectConfirmationPolicy;
	/**
	 * Every constructor runs reset or resetInternal, which replace these initial values.
	 */
	protected KeystoreProviderRegistry keystoreProviderRegistry = new KeystoreProviderRegistry();
	protected RPURI serviceContextRPURI = new RPURI();
	protected String id;
	
	/**
	 * Constructs and initializes all contained SAML security policy settings to their default values.
	 */
	public SAML1Policy() {
		reset();
		
		if( log.isDebugEnabled() ) {
		}
	}

	/**
	 * Constructs and initializes all contained SAML security policy settings with the settings of the other given policy.
	 * 
	 * @param other The other given policy.
	 */
	public SAML1Policy( SAML1Policy other ) {
		super( other );
		
		// The reset runs before the null check, giving each sub-policy a fresh default instance
		// tied to this object. A null source therefore yields a complete default policy.
		resetInternal();
		
		// other is null => used SAML-default policy.
		if( other == null ) {
			return;
		}
		
		// Each sub-policy is cloned and then given this copy as its context, whatever the clone
		// carried over. If a sub-policy is null in the source, the fresh default from
		// resetInternal is kept rather than set to null.
		if( other.audienceRestrictionPolicy != null ) {
			this.audienceRestrictionPolicy = (AudienceRestrictionPolicy)other.audienceRestrictionPolicy.clone();
			this.audienceRestrictionPolicy.setContextPolicy( this );
		}
		if( other.authorityBindingPolicy != null ) {
			this.authorityBindingPolicy = (AuthorityBindingPolicy)other.authorityBindingPolicy.clone();
			this.authorityBindingPolicy.setContextPolicy( this );
		}
		if( other.claimsPolicy != null ) {
			this.claimsPolicy = (ClaimsPolicy)other.claimsPolicy.clone();
			this.claimsPolicy.setContextPolicy( this );
		}
		if( other.expirationPolicy != null ) {
			this.expirationPolicy = (ExpirationPolicy)other.expirationPolicy.clone();
			this.expirationPolicy.setContextPolicy( this );
		}
		if( other.trustPolicy != null ) {
			this.trustPolicy = (TrustPolicy)other.trustPolicy.clone();
			this.trustPolicy.setContextPolicy( this );
		}
		if( other.nameIdentifierPolicy != null ) {
			this.nameIdentifierPolicy = (NameIdentifierPolicy)other.nameIdentifierPolicy.clone();
			this.nameIdentifierPolicy.setContextPolicy( this );
		}
		if( other.subjectConfirmationPolicy != null ) {
			this.subjectConfirmationPolicy = (SubjectConfirmationPolicy)other.subjectConfirmationPolicy.clone();
			this.subjectConfirmationPolicy.setContextPolicy( this );
		}
		// The registry and the RPURI have no back-reference to set. If either is null in the
		// source, the fresh defaults stay, including the default JKS provider.
		if( other.keystoreProviderRegistry != null ) {
			this.keystoreProviderRegistry = (KeystoreProviderRegistry)other.keystoreProviderRegistry.clone();
		}
		if( other.serviceContextRPURI != null ) {
			this.serviceContextRPURI = (RPURI)other.serviceContextRPURI.clone();
		}
		// The ID string is shared, not copied.
		this.id = other.id;
	}

	/**
	 * Constructs and initializes all contained SAML security policy settings to their default values,
	 * registers the given keystore provider and sets the given service-context URI.
	 * 
	 * @param keystoreProvider The keystore provider to register, may be null.
	 * @param serviceContextRPURI The service-context web URI for the SSO service.
	 */
	public SAML1Policy( KeystoreProvider keystoreProvider, RPURI serviceContextRPURI ) {
		// reset registers the default JKS provider first; the given provider is then put into that
		// same registry.
		reset();
		
		if( keystoreProvider != null ) {
			keystoreProviderRegistry.put( keystoreProvider );
		}
		// The given RPURI replaces the fresh one by reference. It may be null, in which case
		// getServiceContextRPURI returns null.
		this.serviceContextRPURI = serviceContextRPURI;
	}

	/**
	 * Resets all SAML policy settings to their default values.
	 */
	@Override
	public void reset() {
		super.reset();
		
		resetInternal();
	}
	
	/**
	 * Resets all SAML policy settings to their default values.
	 */
	private void resetInternal() {
		// Each reset builds new sub-policy instances rather than resetting the old ones. Instances
		// that callers still hold keep their settings but are no longer the ones this policy uses.
		audienceRestrictionPolicy = new AudienceRestrictionPolicy( this );
		authorityBindingPolicy = new AuthorityBindingPolicy( this );
		claimsPolicy	= new ClaimsPolicy( this );
		expirationPolicy = new ExpirationPolicy( this );
		trustPolicy		= new TrustPolicy( this );
		nameIdentifierPolicy	= new NameIdentifierPolicy( this );
		subjectConfirmationPolicy	= new SubjectConfirmationPolicy( this );
		
		this.id = null;

		this.serviceContextRPURI = new RPURI();
		this.keystoreProviderRegistry = new KeystoreProviderRegistry(); 
		// A fresh registry is built and the default JKS provider is put into it, so providers
		// registered before a reset are dropped.
		this.keystoreProviderRegistry.put( new KeystoreProvider( KEYSTORE_TYPE_DEFAULT, KEYSTORE_LOCATION_DEFAULT, KEYSTORE_PASSWORD_DEFAULT ) );
	}
	
	/**
	 * Gets the registry for cryptographic keystore providers.
	 * 
	 * @return The registry for cryptographic keystore providers.
	 */
	public KeystoreProviderRegistry getKeystoreProviderRegistry() {
		return keystoreProviderRegistry;
	}

	/**
	 * Sets the registry for cryptographic keystore providers.
	 * 
	 * @param keystoreProviderRegistry The registry for cryptographic keystore providers.
	 */
	public void setKeystoreProviderRegistry( KeystoreProviderRegistry keystoreProviderRegistry ) {
		// The registry is stored by reference and may be null.
		this.keystoreProviderRegistry = keystoreProviderRegistry;
	}

	/**
	 * Gets the service-context web URI for the SSO service, 
	 * which is used by parties for which the local protected (web) resources are secured by the SSO service.
	 * 
	 * @return The service-context web URI for the SSO service.
	 */
	public RPURI getServiceContextRPURI() {
		if( serviceContextRPURI != null ) {
			return serviceContextRPURI;
		}
		return null;
	}

	/**
	 * Sets the service-context web URI for the SSO service, 
	 * which is used by parties for which the local protected (web) resources are secured by the SSO service.
	 * 
	 * @param rpuri The service-context web URI for the SSO service.
	 */
	public void setServiceContextRPURI( RPURI rpuri ) {
		serviceContextRPURI = rpuri;
	}

	/**
	 * Gets the ID of this SAML policy object.
	 * <p>
	 * Multiple SAML policy objects may match against one service context. 
	 * To distinguish between one of those policy objects this ID is used. 
	 * Intended to be unique across multiple service-contexts. 
	 * <p>
	 * If the ID is not specified, e.g. does not exists or null, 
	 * request calls use the next matching SAML policy object. 
	 * 
	 * @return The ID of this SAML policy object.
	 */
	public String getId() {
		return this.id;
	}

	/**
	 * Sets the ID of this SAML policy object.
	 * <p>
	 * Multiple SAML policy objects may match against one service context. 
	 * To distinguish between one of those policy objects this ID is used. 
	 * Intended to be unique across multiple service-contexts. 
	 * <p>
	 * If the ID is not specified, e.g. does not exists or null, 
	 * request calls use the next matching SAML policy object. 
	 * 
	 * @param id The ID of this SAML policy object.
	 */
	public void setId( String id ) {
		this.id = id;
	}
	
	/**
	 * Gets the SAML audience-restriction policy.
	 * 
	 * @return The SAML audience-restriction policy.
	 */
	public AudienceRestrictionPolicy getAudienceRestrictionPolicy() {
		return audienceRestrictionPolicy;
	}
	
	/**
	 * Sets the SAML audience-restriction policy.
	 * 
	 * @param audienceRestrictionPolicy The SAML audience-restriction policy.
	 */
	public void setAudienceRestrictionPolicy( AudienceRestrictionPolicy audienceRestrictionPolicy ) {
		// Each setter makes this object the given sub-policy's context. Null clears the slot and
		// no default is substituted. A sub-policy handed to two SAML1Policy objects ends up with
		// whichever set it last as its context.
		this.audienceRestrictionPolicy = audienceRestrictionPolicy;
		
		if( this.audienceRestrictionPolicy != null ) {
			this.audienceRestrictionPolicy.setContextPolicy( this );
		}
	}
	
	/**
	 * Gets the SAML authority-binding policy.
	 * 
	 * @return The SAML authority-binding policy.
	 */
	public AuthorityBindingPolicy getAuthorityBindingPolicy() {
		return authorityBindingPolicy;
	}
	
	/**
	 * Sets the SAML authority-binding policy.
	 * 
	 * @param authorityBindingPolicy The SAML authority-binding policy.
	 */ 
	public void setAuthorityBindingPolicy( AuthorityBindingPolicy authorityBindingPolicy ) {
		this.authorityBindingPolicy = authorityBindingPolicy;

		if( this.authorityBindingPolicy != null ) {
			this.authorityBindingPolicy.setContextPolicy( this );
		}
	}
	
	/**
	 * Gets the SAML claim policy.
	 * 
	 * @return The SAML claim policy.
	 */
	public ClaimsPolicy getClaimsPolicy() {
		return claimsPolicy;
	}
	
	/**
	 * Sets the SAML claim policy.
	 * 
	 * @param claimsPolicy The SAML claim policy.
	 */ 
	public void setClaimsPolicy( ClaimsPolicy claimsPolicy ) {
		this.claimsPolicy = claimsPolicy;

		if( this.claimsPolicy != null ) {
			this.claimsPolicy.setContextPolicy( this );
		}
	}
	
	/**
	 * Gets the SAML expiration policy.
	 * 
	 * @return The SAML expiration policy.
	 */
	public ExpirationPolicy getExpirationPolicy() {
		return expirationPolicy;
	}
	
	/**
	 * Sets the SAML expiration policy.
	 * 
	 * @param expirationPolicy The SAML expiration policy.
	 */ 
	public void setExpirationPolicy( ExpirationPolicy expirationPolicy ) {
		this.expirationPolicy = expirationPolicy;

		if( this.expirationPolicy != null ) {
			this.expirationPolicy.setContextPolicy( this );
		}
	}
	
	/**
	 * Gets the SAML trust policy.
	 * 
	 * @return The SAML trust policy.
	 */
	public TrustPolicy getTrustPolicy() {
		return trustPolicy;
	}
	
	/**
	 * Sets the SAML trust policy.
	 * 
	 * @param trustPolicy The SAML trust policy.
	 */
	public void setTrustPolicy( TrustPolicy trustPolicy ) {
		this.trustPolicy = trustPolicy;

		if( this.trustPolicy != null ) {
			this.trustPolicy.setContextPolicy( this );
		}
	}
	
	/**
	 * Gets the SAML name-identifier policy.
	 * 
	 * @return The SAML name-identifier policy.
	 */
	public NameIdentifierPolicy getNameIdentifierPolicy() {
		return nameIdentifierPolicy;
	}
	
	/**
	 * Sets the SAML name-identifier policy.
	 * 
	 * @param nameIdentifierPolicy The SAML name-identifier policy.
	 */
	public void setNameIdentifierPolicy( NameIdentifierPolicy nameIdentifierPolicy ) {
		this.nameIdentifierPolicy = nameIdentifierPolicy;

		if( this.nameIdentifierPolicy != null ) {
			this.nameIdentifierPolicy.setContextPolicy( this );
		}
	}
	
	/**
	 * Gets the SAML subject-confirmation policy.
	 * 
	 * @return The SAML subject-confirmation policy.
	 */
	public SubjectConfirmationPolicy getSubjectConfirmationPolicy() {
		return subjectConfirmationPolicy;
	}
	
	/**
	 * Sets the SAML subject-confirmation policy.
	 * 
	 * @param subjectConfirmationPolicy The SAML subject-confirmation policy.
	 */
	public void setSubjectConfirmationPolicy( SubjectConfirmationPolicy subjectConfirmationPolicy ) {
		this.subjectConfirmationPolicy = subjectConfirmationPolicy;

		if( this.subjectConfirmationPolicy != null ) {
			this.subjectConfirmationPolicy.setContextPolicy( this );
		}
	}
	
	/**
	 * Clones the SAML1Policy with all containing settings.
	 * 
	 * @return The cloned SAML1Policy instance.
	 */
	@Override
	public Object clone() {
		// Cloning goes through the copy constructor, so every sub-policy is cloned and attached to
		// the new object.
		SAML1Policy cloned = new SAML1Policy( this );

		return cloned;
	}
}
