package org.eclipse.alf.security.sso.common.token.sa.policy;

/**
 * Common part of the SA token policies: whether the policy is enforced.
 */
public abstract class BasePolicy implements Cloneable {

	public static final boolean DEFAULT_ENFORCED = true;

	protected boolean enforced = DEFAULT_ENFORCED;

	public BasePolicy() {
	}

	/**
	 * Copies the enforced flag of the other policy, which may be null.
	 */
	public BasePolicy( BasePolicy other ) {
		if( other != null ) {
			this.enforced = other.enforced;
		}
	}

	public boolean getEnforced() {
		return enforced;
	}

	public void setEnforced( boolean enforced ) {
		this.enforced = enforced;
	}

	@Override
	public abstract Object clone();
}
