package org.eclipse.alf.security.sso.common.ws.federation.passive.remotedata.storage.impl;

import org.apache.axiom.om.OMElement;
import org.eclipse.alf.security.sso.common.ExpirableMap;
import org.eclipse.alf.security.sso.common.util.UIDGenerator;
import org.eclipse.alf.security.sso.common.ws.federation.passive.remotedata.storage.RemoteDataStorage;

/**
 * RemoteDataStorage kept in this process's memory, in an ExpirableMap.
 *
 * Keys are random UUIDs in hex without dashes. Expired entries are dropped when the map reaps,
 * at most once per its reap interval (one second).
 */
public class MemoryRemoteDataStorage<T> implements RemoteDataStorage<T> {

	private final ExpirableMap<String, T> map = new ExpirableMap<String, T>();

	public MemoryRemoteDataStorage() {
	}

	/**
	 * The memory storage has no settings.
	 */
	public void configure(OMElement config) {
	}

	public String put(T data, long ttlInSeconds) {
		String key = UIDGenerator.getUUID().replace("-", "");
		map.putWithTTL(key, data, ttlInSeconds);
		return key;
	}

	/**
	 * Synchronized so that two concurrent calls cannot both get the same data.
	 */
	public synchronized T getAndRemove(String key) {
		if (key == null)
			return null;
		return map.getAndRemove(key);
	}
}
