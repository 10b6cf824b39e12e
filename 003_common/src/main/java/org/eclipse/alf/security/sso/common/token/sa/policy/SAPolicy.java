package org.eclipse.alf.security.sso.common.token.sa.policy;

import org.eclipse.alf.security.sso.common.RPURI;
import org.eclipse.alf.security.sso.common.keystore.KeystoreProviderRegistry;
import org.eclipse.alf.security.sso.common.token.ITokenPolicy;

/**
 * Validation policy of SA tokens: an expiration policy, the keystores that hold the token key and
 * the service-context RPURI of the service that uses it.
 */
public class SAPolicy extends BasePolicy implements ITokenPolicy, Cloneable {

	protected ExpirationPolicy expirationPolicy;
	protected KeystoreProviderRegistry keystoreProviderRegistry;
	protected RPURI serviceContextRPURI;

	public SAPolicy() {
		resetInternal();
	}

	/**
	 * @param other The policy to copy; null gives the defaults. The expiration policy, registry and
	 *            RPURI are cloned.
	 */
	public SAPolicy( SAPolicy other ) {
		super( other );
		resetInternal();
		if( other == null ) {
			return;
		}
		this.expirationPolicy = ( other.expirationPolicy != null ) ? (ExpirationPolicy)other.expirationPolicy.clone() : null;
		if( other.keystoreProviderRegistry != null ) {
			this.keystoreProviderRegistry = (KeystoreProviderRegistry)other.keystoreProviderRegistry.clone();
		}
		this.serviceContextRPURI = ( other.serviceContextRPURI != null ) ? (RPURI)other.serviceContextRPURI.clone() : null;
	}

	private void resetInternal() {
		this.expirationPolicy = new ExpirationPolicy();
		this.keystoreProviderRegistry = new KeystoreProviderRegistry();
		this.serviceContextRPURI = new RPURI();
	}

	public ExpirationPolicy getExpirationPolicy() {
		return expirationPolicy;
	}

	public KeystoreProviderRegistry getKeystoreProviderRegistry() {
		return keystoreProviderRegistry;
	}

	public void setKeystoreProviderRegistry( KeystoreProviderRegistry keystoreProviderRegistry ) {
		this.keystoreProviderRegistry = keystoreProviderRegistry;
	}

	public void setServiceContextRPURI( RPURI serviceContextRPURI ) {
		this.serviceContextRPURI = serviceContextRPURI;
	}

	@Override
	public Object clone() {
		return new SAPolicy( this );
	}
}
