package org.eclipse.alf.security.sso.common.token.sa.policy;

/**
 * Holds the clock-skew leeway, in seconds, that widens an SA token's validity window at both ends.
 */
public class ExpirationPolicy extends BasePolicy implements Cloneable {

	public static final long EXPIRATION_LEEWAY_DEFAULT = 60;

	protected long expirationLeewayInSec = EXPIRATION_LEEWAY_DEFAULT;

	public ExpirationPolicy() {
	}

	/**
	 * @param other The policy to copy; null gives the defaults.
	 */
	public ExpirationPolicy( ExpirationPolicy other ) {
		super( other );
		if( other != null ) {
			this.expirationLeewayInSec = other.expirationLeewayInSec;
		}
	}

	public long getExpirationLeeway() {
		return expirationLeewayInSec;
	}

	public void setExpirationLeeway( long expirationLeewayInSec ) {
		this.expirationLeewayInSec = expirationLeewayInSec;
	}

	@Override
	public Object clone() {
		return new ExpirationPolicy( this );
	}
}
