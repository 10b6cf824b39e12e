package org.eclipse.alf.security.sso.common.token.saml.policy;

/**
 * Common part of the SAML policies: whether the policy is enforced and, for a sub-policy, the
 * SAML1Policy that holds it.
 */
public abstract class BasePolicy implements Cloneable {

	public static final boolean DEFAULT_ENFORCED = true;

	protected boolean enforced = DEFAULT_ENFORCED;

	protected SAML1Policy contextPolicy;

	public BasePolicy() {
	}

	/**
	 * Copies the enforced flag and the context policy of the other policy, which may be null.
	 */
	public BasePolicy( BasePolicy other ) {
		if( other != null ) {
			this.enforced = other.enforced;
			this.contextPolicy = other.contextPolicy;
		}
	}

	/**
	 * Sets the SAML policy that holds this policy. SAML1Policy's copy constructor also lands here,
	 * because its super( other ) picks this more specific overload: a SAML1Policy therefore takes
	 * the other policy's enforced flag instead of a context.
	 */
	public BasePolicy( SAML1Policy contextPolicy ) {
		if( this instanceof SAML1Policy ) {
			if( contextPolicy != null ) {
				this.enforced = contextPolicy.enforced;
			}
		} else {
			this.contextPolicy = contextPolicy;
		}
	}

	/**
	 * Resets the enforced flag; the context policy is kept.
	 */
	public void reset() {
		this.enforced = DEFAULT_ENFORCED;
	}

	public boolean getEnforced() {
		return enforced;
	}

	public void setEnforced( boolean enforced ) {
		this.enforced = enforced;
	}

	public SAML1Policy getContextPolicy() {
		return contextPolicy;
	}

	public void setContextPolicy( SAML1Policy contextPolicy ) {
		this.contextPolicy = contextPolicy;
	}

	@Override
	public abstract Object clone();
}
