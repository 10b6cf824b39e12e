package org.eclipse.alf.security.sso.common.token.saml.policy;

import org.apache.log4j.Logger;

/**
 * Holds the clock-skew leeway, in seconds, that is applied when a SAML token's expiry is checked.
 */
public class ExpirationPolicy extends BasePolicy implements Cloneable {

	private static final Logger log = Logger.getLogger( ExpirationPolicy.class );
	
	// Default policy settings
	
	public static final boolean DEFAULT_ENFORCED = true;
	/**
	 * This is the default leeway in seconds. Per the getter's contract, a token expiring at
	 * 12:00:00 is treated as still valid until 12:01:00 by the local clock.
	 */
	public static final long EXPIRATION_LEEWAY_DEFAULT = 60;
	
	// Encapsulated policy settings
	
	protected long expirationLeewayInSec = EXPIRATION_LEEWAY_DEFAULT;

	/**
	 * Constructs and initializes all contained SAML expiration policy settings to their default values.
	 */
	public ExpirationPolicy() {
		reset();
	}
	
	/**
	 * Constructs and initializes all contained SAML expiration policy settings with the settings of the other given policy.
	 * 
	 * @param other The other given policy.
	 */
	public ExpirationPolicy( ExpirationPolicy other ) {
		super( other );
		
		// The reset runs before the null check, so a null source still yields a policy with the
		// default leeway.
		resetInternal();
		
		// other is null => used SAML-default policy.
		if( other == null ) {
			return;
		}
		
		// Only the leeway belongs to this class; state held by BasePolicy is left to super( other
		// ).
		this.expirationLeewayInSec = other.expirationLeewayInSec;
	}

	/**
	 * Constructs and initializes all contained SAML expiration policy settings to their default values and sets the given context policy.
	 * 
	 * @param contextPolicy The SAML policy that holds this policy.
	 */
	public ExpirationPolicy( SAML1Policy contextPolicy ) {
		super( contextPolicy );
		
		resetInternal();
		
		if( log.isDebugEnabled() ) {
		}
	}

	/**
	 * Resets all SAML expiration settings to their default values.
	 */
	@Override
	public void reset() {
		super.reset();
		
		resetInternal();
	}
	
	/**
	 * Resets all SAML expiration settings to their default values.
	 */
	private void resetInternal() {
		this.expirationLeewayInSec = EXPIRATION_LEEWAY_DEFAULT;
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
	 * Gets the time leeway that is used for verifying the SAMLToken expiration interval. 
	 * 
	 * The SAMLToken is fully compliant to the SAML specification, which defines a SAMLToken as "expired", if the current-time >= expired-time.
	 * In practice, time skews between the clocks of the local system and the system that issued the SAMLToken cause this check to fail.
	 * This time leeway addresses this problem by subtracting the leeway time from the SAMLToken expiration-time, hence, 
	 * the current-time >= (expired-time - SAMLToken-time-leeway) leading to a "+leeway" seconds longer token life time.
	 *  
	 * @return The time leeway that is used for verifying the SAMLToken expiration interval.
	 */
	public long getExpirationLeeway() {
		return this.expirationLeewayInSec;
	}
	
	/**
	 * Sets the time leeway that is used for verifying the SAMLToken expiration interval.
	 *
	 * The SAMLToken is fully compliant to the SAML specification, which defines a SAMLToken as "expired", if the current-time >= expired-time.
	 * In practice, time skews between the clocks of the local system and the system that issued the SAMLToken cause this check to fail.
	 * This time leeway addresses this problem by subtracting the leeway time from the SAMLToken expiration-time, hence, 
	 * the current-time >= (expiration-time - SAMLToken-time-leeway) leading to a "+leeway" seconds longer token life time.
	 *  
	 * @param expirationLeewayInSec The time leeway that is used for verifying the SAMLToken expiration interval.
	 */
	public void setExpirationLeeway( long expirationLeewayInSec ) {
		// The value is stored as given, with no range check.
		this.expirationLeewayInSec = expirationLeewayInSec;
	}
	
	/**
	 * Clones the ExpirationPolicy with all containing settings.
	 * 
	 * @return The cloned ExpirationPolicy instance.
	 */
	@Override
	public Object clone() {
		// The clone is built through the copy constructor, so Object.clone is never called.
		return new ExpirationPolicy( this );
	}
}
