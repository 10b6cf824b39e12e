package org.eclipse.alf.security.sso.common.token.saml.policy;

/**
 * Binds a token to the authority that issued it: when enforced, the assertion must carry an
 * XML signature that verifies with the key in its KeyInfo. Whether that key is trusted is the
 * trust policy's concern.
 */
public class AuthorityBindingPolicy extends BasePolicy implements Cloneable {

	/**
	 * Constructs the policy with the settings of the other given policy.
	 * 
	 * @param other The other given policy.
	 */
	public AuthorityBindingPolicy( AuthorityBindingPolicy other ) {
		super( other );
	}

	/**
	 * Constructs the policy with default settings and sets the given context policy.
	 * 
	 * @param contextPolicy The SAML policy that holds this policy.
	 */
	public AuthorityBindingPolicy( SAML1Policy contextPolicy ) {
		super( contextPolicy );
	}

	@Override
	public Object clone() {
		return new AuthorityBindingPolicy( this );
	}
}
