package org.eclipse.alf.security.sso.common.token.saml.policy;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.alf.security.sso.common.http.configuration.matcher.SimpleStringMatcher;
import org.eclipse.alf.security.sso.common.util.SSOHelper;

/**
 * Holds the audiences a token may name besides the service-context RPURI of the SAML policy that
 * holds this policy. A token passes when one of its audiences is that RPURI or matches one of
 * these matchers.
 */
public class AudienceRestrictionPolicy extends BasePolicy implements Cloneable {

	// Encapsulated policy settings

	protected Set<SimpleStringMatcher> allowedAudienceMatchers;

	/**
	 * Constructs the policy with the settings of the other given policy.
	 * 
	 * @param other The other given policy.
	 */
	@SuppressWarnings("unchecked")
	public AudienceRestrictionPolicy( AudienceRestrictionPolicy other ) {
		super( other );

		resetInternal();

		if( other == null ) {
			return;
		}
		allowedAudienceMatchers = SSOHelper.cloneSetShallow( other.allowedAudienceMatchers );
	}

	/**
	 * Constructs the policy with default settings and sets the given context policy.
	 * 
	 * @param contextPolicy The SAML policy that holds this policy.
	 */
	public AudienceRestrictionPolicy( SAML1Policy contextPolicy ) {
		super( contextPolicy );

		resetInternal();
	}

	@Override
	public void reset() {
		super.reset();

		resetInternal();
	}

	private void resetInternal() {
		// Default: only the service-context RPURI is allowed.
		this.allowedAudienceMatchers = new HashSet<SimpleStringMatcher>();
	}

	/**
	 * Gets the matchers for audiences allowed besides the service-context RPURI.
	 * 
	 * @return The live set of matchers.
	 */
	public Set<SimpleStringMatcher> getAllowedAudienceMatchers() {
		return allowedAudienceMatchers;
	}

	/**
	 * Adds a matcher for an audience allowed besides the service-context RPURI.
	 * 
	 * @param audienceMatcher The matcher to add.
	 */
	public void addAllowedAudienceMatcher( SimpleStringMatcher audienceMatcher ) {
		this.allowedAudienceMatchers.add( audienceMatcher );
	}

	@Override
	public Object clone() {
		return new AudienceRestrictionPolicy( this );
	}
}
