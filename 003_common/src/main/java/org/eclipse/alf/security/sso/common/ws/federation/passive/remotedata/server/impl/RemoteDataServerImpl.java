package org.eclipse.alf.security.sso.common.ws.federation.passive.remotedata.server.impl;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.util.StringHelper;
import org.eclipse.alf.security.sso.common.ws.federation.passive.WSFedConstants;
import org.eclipse.alf.security.sso.common.ws.federation.passive.remotedata.storage.RemoteDataStorage;

/**
 * Serves remote data: answers GET ...?wsfrdreq=key with the data stored under key, once.
 *
 * This is the endpoint that a wreqptr or wresultptr built by WSFedHelper points at.
 */
public class RemoteDataServerImpl {

	private static final Logger log =
		Logger.getLogger(RemoteDataServerImpl.class);

	public RemoteDataServerImpl() {
	}

	/**
	 * Writes the data stored under the request's key to the response and removes it from the
	 * storage. Answers 404 and returns false if the key is missing, unknown, used or expired.
	 */
	public boolean serveRemoteData(HttpServletRequest httpRequest,
			HttpServletResponse httpResponse,
			RemoteDataStorage<String> storage) throws SSOException {

		String key = httpRequest.getParameter(WSFedConstants.REMOTE_DATA_REQUEST_PARAM);
		String data = null;

		if (StringHelper.isNotBlank(key))
			data = storage.getAndRemove(key);

		try {
			if (data == null) {
				if (log.isDebugEnabled())
					log.debug("No remote data for key " + key);
				httpResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
				return false;
			}

			httpResponse.setStatus(HttpServletResponse.SC_OK);
			httpResponse.setContentType("text/xml; charset=UTF-8");
			httpResponse.setHeader("Cache-Control", "no-store");
			PrintWriter writer = httpResponse.getWriter();
			writer.write(data);
			writer.flush();
			return true;

		} catch (IOException e) {
			throw new SSOException("Error writing remote data response", e);
		}
	}
}
