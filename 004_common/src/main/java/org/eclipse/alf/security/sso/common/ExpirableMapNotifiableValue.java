package org.eclipse.alf.security.sso.common;

/**
 * Values placed in the <code>ExpirableMap</code> may extend this class.
 * <code>ExpirableMap</code> will call {@link #cleanupNotify(CleanupMethod)}
 * when the value is removed or reaped.
 * <p>
 * This functionality should only be used to allow the object to cleanup any
 * remaining internal processes e.g. shutting down a thread.
 * 
 * @see ExpirableMap
 * 
 */
public abstract class ExpirableMapNotifiableValue {
	public enum CleanupMethod {
		REAPED, EXPLICIT
	}

	/**
	 * The no-argument form reports EXPLICIT.
	 */
	public void cleanupNotify() {
		cleanupNotify(CleanupMethod.EXPLICIT);
	}

	/**
	 * Does nothing by default. ExpirableMap passes REAPED when an entry expires during a sweep,
	 * and EXPLICIT for remove, getAndRemove and removeAll.
	 */
	public void cleanupNotify(CleanupMethod cleanupMethod) {
	}
}
