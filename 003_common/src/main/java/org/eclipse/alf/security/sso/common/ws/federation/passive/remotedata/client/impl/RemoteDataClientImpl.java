/*
 * Resolves a wreqptr or wresultptr by fetching the URL it holds. getRemoteContent rejects blank or
 * invalid pointers and issues an uncached GET with 60-second connect and read timeouts. It accepts
 * only status 200, reads the whole body into memory and decodes it as UTF-8. Failures surface as
 * SSOException, and the connection is disconnected on every path once it was opened.
 */
package org.eclipse.alf.security.sso.common.ws.federation.passive.remotedata.client.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfig;
import org.eclipse.alf.security.sso.common.util.SSOHelper;
import org.eclipse.alf.security.sso.common.util.StringHelper;
import org.eclipse.alf.security.sso.common.ws.federation.passive.remotedata.client.RemoteDataClient;

/**
 * Fetches remote data (the target of a wresultptr or wreqptr) with an HTTP GET.
 */
public class RemoteDataClientImpl implements RemoteDataClient {

	private static final Logger log =
		Logger.getLogger(RemoteDataClientImpl.class);

	/**
	 * 60 * 1000 = 60000 ms, applied separately to connecting and to each blocking read.
	 */
	private static final int TIMEOUT_IN_MILLIS = 60 * 1000;

	public RemoteDataClientImpl() {
	}

	/**
	 * Nothing to configure: pointers are complete URLs.
	 */
	public boolean configure(String data, CoreConfig config) throws SSOException {
		return true;
	}

	/**
	 * Returns the body (read as UTF-8) of an HTTP GET of the pointer URL (a wresultptr or
	 * wreqptr).
	 *
	 * Throws SSOException if the pointer cannot be resolved or the server does not answer 200.
	 */
	public String getRemoteContent(String pointerURL, CoreConfig config,
			HttpServletRequest request) throws SSOException {

		if (StringHelper.isBlank(pointerURL))
			throw new SSOException("Missing remote data pointer");

		// The trimmed form is what gets validated, fetched and quoted in error messages.
		String url = pointerURL.trim();

		if (!SSOHelper.isURLValid(url))
			throw new SSOException("Remote data pointer is not a URL: " + url);

		if (log.isDebugEnabled())
			log.debug("Retrieving remote data from " + url);

		HttpURLConnection connection = null;

		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(TIMEOUT_IN_MILLIS);
			connection.setReadTimeout(TIMEOUT_IN_MILLIS);
			connection.setUseCaches(false);

			// getResponseCode sends the request; any final status other than 200, such as 204 or
			// 404, ends in SSOException.
			int status = connection.getResponseCode();

			if (status != HttpURLConnection.HTTP_OK)
				throw new SSOException("Remote data retrieval from " + url
					+ " failed with HTTP status " + status);

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try {
				byte[] buf = new byte[4096];
				int count;
				while ((count = in.read(buf)) != -1)
					body.write(buf, 0, count);
			} finally {
				// Closed in finally, so a failed read still releases the stream.
				in.close();
			}

			// Any charset the response declares is ignored.
			return body.toString("UTF-8");

		} catch (IOException e) {
			throw new SSOException("Remote data retrieval from " + url
				+ " failed: " + e.getMessage(), e);
		} finally {
			// connection is still null when new URL or openConnection throws.
			if (connection != null)
				connection.disconnect();
		}
	}

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// Turns CloneNotSupportedException into an unchecked InternalError, so callers of
			// clone need not catch it.
			throw new InternalError(e.getMessage());
		}
	}
}
