package org.eclipse.alf.security.sso.common.ws.federation.passive.remotedata.client;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfig;

/**
 * Cloneable lets implementations call Object.clone without CloneNotSupportedException.
 */
public interface RemoteDataClient extends Cloneable {
	/** Configures the client from the given data and configuration. */
	public boolean configure(String data,CoreConfig config) throws SSOException;
	/** Fetches the remote content for the given pointer URL and request. */
	public String getRemoteContent(String pointerURL,CoreConfig config,HttpServletRequest request) throws SSOException ;
	/**
	 * Declared public because Object.clone is protected, so callers can copy a client through this
	 * interface.
	 */
	public Object clone();
}
