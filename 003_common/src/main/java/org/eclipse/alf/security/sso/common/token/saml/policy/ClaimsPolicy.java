package org.eclipse.alf.security.sso.common.token.saml.policy;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.alf.security.sso.common.token.SSOClaim;

/**
 * Holds the claims (SAML attributes) a token must carry. A required claim with values accepts a
 * token claim that has at least one of them; one without values accepts any value.
 */
public class ClaimsPolicy extends BasePolicy implements Cloneable {

	// Encapsulated policy settings

	protected List<SSOClaim> requiredClaims;

	/**
	 * Constructs the policy with the settings of the other given policy.
	 * 
	 * @param other The other given policy.
	 */
	public ClaimsPolicy( ClaimsPolicy other ) {
		super( other );

		resetInternal();

		if( other == null ) {
			return;
		}
		for( SSOClaim claim : other.requiredClaims ) {
			this.requiredClaims.add( (SSOClaim)claim.clone() );
		}
	}

	/**
	 * Constructs the policy with default settings and sets the given context policy.
	 * 
	 * @param contextPolicy The SAML policy that holds this policy.
	 */
	public ClaimsPolicy( SAML1Policy contextPolicy ) {
		super( contextPolicy );

		resetInternal();
	}

	@Override
	public void reset() {
		super.reset();

		resetInternal();
	}

	private void resetInternal() {
		// Default: no claim is required.
		this.requiredClaims = new ArrayList<SSOClaim>();
	}

	/**
	 * Gets the claims a token must carry.
	 * 
	 * @return The live list of required claims.
	 */
	public List<SSOClaim> getRequiredClaims() {
		return requiredClaims;
	}

	/**
	 * Adds a claim a token must carry.
	 * 
	 * @param claim The required claim, with the accepted values or none.
	 */
	public void addRequiredClaim( SSOClaim claim ) {
		this.requiredClaims.add( claim );
	}

	@Override
	public Object clone() {
		return new ClaimsPolicy( this );
	}
}
