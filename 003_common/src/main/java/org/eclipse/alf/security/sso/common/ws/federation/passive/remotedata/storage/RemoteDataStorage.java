package org.eclipse.alf.security.sso.common.ws.federation.passive.remotedata.storage;

import org.apache.axiom.om.OMElement;
import org.eclipse.alf.security.sso.common.SSOException;

/**
 * Keeps data for a limited time under a generated key, for one retrieval.
 *
 * Keys are URL-safe and contain no ':', since they travel in query strings and in wctx
 * (key:hash).
 */
public interface RemoteDataStorage<T> {

	/**
	 * Configures the storage from its configuration element, which may be null.
	 */
	public void configure(OMElement config) throws SSOException;

	/**
	 * Stores the data for ttlInSeconds and returns its new key.
	 */
	public String put(T data, long ttlInSeconds);

	/**
	 * Returns the data stored under key and removes it, or null if the key is unknown, already
	 * used or expired.
	 */
	public T getAndRemove(String key);
}
