package org.eclipse.alf.security.sso.common.ws.federation.passive;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.ExtendedResult;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.util.EscapeCharHelper;
import org.eclipse.alf.security.sso.common.util.SSOHelper;
import org.eclipse.alf.security.sso.common.util.StringHelper;

public class WSFedHelper {

	private static final Logger log =
		Logger.getLogger(WSFedHelper.class);

	/**
	 * Returns a WSFedData containing assigned values.
	 *
	 * Reads WSFedData out of provided HttpServletRequest parameters.
	 * HttpServletRequest parameters are standard HTTP parameters presented
	 * in URL and/or Form-Post.
	 */
	public static WSFedData getWSFDataFromRequestParameters(
			HttpServletRequest httpRequest) {

		WSFedData wsfData =
			WSFedDataObjectFactory.createWSFedData();

		Iterator<String> reqParams = wsfData.getParamNames();

		while (reqParams != null
				&& reqParams.hasNext()) {

			String paramName = reqParams.next();
			String paramValue = httpRequest.getParameter(paramName);

			wsfData.set(paramName, paramValue);
		}

		return wsfData;
	}
	
	/**
	 * Returns a WSFedData containing assigned values.
	 *
	 * Reads WSFedData out of provided HttpServletRequest attributes.
	 */
	public static WSFedData getWSFDataFromRequestAttributes(
			HttpServletRequest httpRequest) {
	
		
		WSFedData wsfData =
				WSFedDataObjectFactory.createWSFedData();

		Iterator<String> reqParams = wsfData.getParamNames();
		
		while (reqParams != null
			&&	reqParams.hasNext()) {

			String paramName = reqParams.next();
			String paramValue = (String)httpRequest.getAttribute(paramName);

			wsfData.set(paramName, paramValue);
		}

		return wsfData;
	}

	/**
	 * Sets WSFData request and response parameters that have non blank
	 * values as request attributes.
	 *
	 * Returns true on success, false otherwise.
	 */
	public static boolean setWSFDataAsAttributes(
			HttpServletRequest httpRequest, WSFedData wsfData) {

		if (wsfData == null
		||	wsfData.isEmpty()) {
			log.error("Invalid arguments: WSFData cannot be null or empty");
			return false;
		}

		List<String> reqParams = wsfData.getRequestParamNames();
		
		for (String paramName : reqParams) {

			String paramValue = wsfData.get(paramName);
			
			if (StringHelper.isNotBlank(paramValue))
				httpRequest.setAttribute(paramName, paramValue);
		}
		
		List<String> respParams = wsfData.getResponseParamNames();
		
		for (String paramName : respParams) {

			String paramValue = wsfData.get(paramName);
			
			if (StringHelper.isNotBlank(paramValue))
				httpRequest.setAttribute(paramName, paramValue);
		}
		
		return true;
	}

	/**
	 * Writes wsf data to the specified writer as HTML form inputs.
	 *
	 * Parameters with blank values are omitted.
	 */
	public static void printHTMLFormInputs(WSFedData wsfData,
				PrintWriter writer) {

		if (wsfData == null)
			return;

		if (StringHelper.isNotBlank(wsfData.getWa()))
			writer.println(
					"<input type=\"hidden\" name=\"wa\" value=\"" +
					EscapeCharHelper.forHTML(wsfData.getWa())+ "\" />");

		if (StringHelper.isNotBlank(wsfData.getWattr()))
			writer.println("<input type=\"hidden\" name=\"wattr\" value=\"" +
					EscapeCharHelper.forHTML(wsfData.getWattr())+ "\"/>");

		if (StringHelper.isNotBlank(wsfData.getWct()))
			writer.println("<input type=\"hidden\" name=\"wct\" value=\"" +
					EscapeCharHelper.forHTML(wsfData.getWct())+ "\"/>");

		if (StringHelper.isNotBlank(wsfData.getWctx()))
			writer.println("<input type=\"hidden\" name=\"wctx\" value=\"" +
					EscapeCharHelper.forHTML(wsfData.getWctx())+ "\"/>");

		if (StringHelper.isNotBlank(wsfData.getWp()))
			writer.println("<input type=\"hidden\" name=\"wp\" value=\"" +
					EscapeCharHelper.forHTML(wsfData.getWp())+ "\" />");

		if (StringHelper.isNotBlank(wsfData.getWpseudo()))
			writer.println("<input type=\"hidden\" name=\"wpseudo\" value=\"" +
					EscapeCharHelper.forHTML(wsfData.getWpseudo())+ "\" />");

		if (StringHelper.isNotBlank(wsfData.getWreply()))
			writer.println("<input type=\"hidden\" name=\"wreply\" value=\"" +
					EscapeCharHelper.forHTML(wsfData.getWreply())+ "\"/>");

		if (StringHelper.isNotBlank(wsfData.getWreq()))
			writer.println("<input type=\"hidden\" name=\"wreq\" value=\"" +
					EscapeCharHelper.forHTML(wsfData.getWreq())+ "\"/>");

		if (StringHelper.isNotBlank(wsfData.getWreqptr()))
			writer.println("<input type=\"hidden\" name=\"wreqptr\" value=\"" +
					EscapeCharHelper.forHTML(wsfData.getWreqptr())+ "\"/>");

		if (StringHelper.isNotBlank(wsfData.getWres()))
			writer.println("<input type=\"hidden\" name=\"wres\" value=\"" +
					EscapeCharHelper.forHTML(wsfData.getWres())+ "\"/>");

		if (StringHelper.isNotBlank(wsfData.getWresult()))
			writer.println("<input type=\"hidden\" name=\"wresult\" value=\"" +
					EscapeCharHelper.forHTML(wsfData.getWresult())+ "\"/>");

		if (StringHelper.isNotBlank(wsfData.getWresultptr()))
			writer.println("<input type=\"hidden\" name=\"wresultptr\" value=\"" +
					EscapeCharHelper.forHTML(wsfData.getWresultptr())+ "\"/>");

		if (StringHelper.isNotBlank(wsfData.getWtrealm()))
			writer.println("<input type=\"hidden\" name=\"wtrealm\" value=\"" +
					EscapeCharHelper.forHTML(wsfData.getWtrealm())+ "\"/>");
	}

	/**
	 * Returns a URL containing request data from the wsf data
	 * argument.
	 *
	 * Parameters with null values are omitted. Returns null if the URL
	 * cannot be generated.
	 */
	public static String generateRedirectURL(
			String targetURL, WSFedData wsfData) {

		return abstractGenerateRedirectURL(targetURL,
												wsfData,
												wsfData.getRequestParamNames());
	}

	/**
	 * Returns a URL containing response data from the wsfData argument.
	 *
	 * Parameters with null values are omitted. Returns null if the URL
	 * cannot be generated.
	 */
	public static String generateResponseRedirectURL(
			String targetURL, WSFedData wsfData) {

		return abstractGenerateRedirectURL(targetURL,
				wsfData,
				wsfData.getResponseParamNames());
	}

	/**
	 * Returns a URL containing request or response data from the wsf data
	 * argument.
	 *
	 * Parameters with null values are omitted. Returns null if the
	 * parameter list is null, no parameter has a value, or encoding fails.
	 * Throws IllegalArgumentException if wsfData or targetURL is missing.
	 */
	private static String abstractGenerateRedirectURL(
			String targetURL, WSFedData wsfData, 
			List<String> paramNames) {

		if (wsfData == null
		||	targetURL == null
		||	targetURL.trim().length() == 0)
			throw new IllegalArgumentException();

		String result = null;

		try {

			StringBuilder sb = new StringBuilder();

			if (paramNames == null) {
				log.error("wsf validation failed:" + wsfData.toString());
				return null;
			}

			for (String paramName : paramNames) {

				String paramValue = wsfData.get(paramName);
				
				if (paramValue == null)
					continue;

				try {
					paramValue = URLEncoder.encode(paramValue, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					log.error("Unsupported encoding caught", e);
					return null;
				}

				sb.append('&');
				sb.append(paramName);
				sb.append('=');
				sb.append(paramValue);
			}

			if (sb.length() == 0) {
				log.error("No response parameters");
				throw new SSOException("No response parameters");
			}

			result = targetURL + "?" + sb.toString().substring(1);

		} catch (Throwable e) {
			log.error("Generating redirect URL", e); 
		}
		return result;
	}

	/**
	 * Sets the WSFData wreqptr parameter to the request URL with the
	 * provided key appended as the wsfrdreq query parameter, and nulls
	 * the value of wreq.
	 */
	public static WSFedData convertWreqToWreqptr(
			String requestURL, String key,
			WSFedData wsfData) {

		URL url = null;

		if (requestURL == null
		||	requestURL.trim().length() == 0
		||	key == null
		||	key.trim().length() == 0
		||	wsfData == null) {
			log.error("Invalid argument");
			return null;
		}

		try {
			url = new URL(requestURL);
			if (url.getQuery() == null)
				wsfData.setWreqptr(
					new StringBuilder()
					.append(url.toString())
					.append("?")
					.append("wsfrdreq")
					.append("=")
					.append(key)
					.toString()
				);
			else
				wsfData.setWreqptr(
					new StringBuilder()
					.append(url.toString())
					.append("&")
					.append("wsfrdreq")
					.append("=")
					.append(key)
					.toString()
				);
			wsfData.setWreq(null);

			return wsfData;

		} catch (MalformedURLException e) {
			log.error("Invalid argument URL: " + requestURL);
		}

		return null;
	}
	
	/**
	 * Sets the WSFData wresultptr parameter to the request URL with the
	 * provided key appended as the wsfrdreq query parameter, and nulls
	 * the value of wresult.
	 */
	public static WSFedData convertWresultToWresultptr(
			String requestURL, String key,
			WSFedData wsfData) {

		URL url = null;

		if (StringHelper.isBlank(requestURL)
		||	StringHelper.isBlank(key)
		||	wsfData == null
		||	!SSOHelper.isURLValid(requestURL)) {
			log.error("Invalid argument");
			return null;
		}

		url = SSOHelper.toURLObject(requestURL);
		if (url.getQuery() == null)
			wsfData.setWresultptr(
				new StringBuilder()
				.append(url.toString())
				.append("?")
				.append("wsfrdreq")
				.append("=")
				.append(key)
				.toString()
			);
		else
			wsfData.setWresultptr(
				new StringBuilder()
				.append(url.toString())
				.append("&")
				.append("wsfrdreq")
				.append("=")
				.append(key)
				.toString()
			);
		wsfData.setWresult(null);

		return wsfData;
	}

	/**
	 *	Returns parameters map which are parsed from a provided URL.
	 */
	public static Map<String, String> getParamsFromURL(String url) {
		Map<String, String> params = new HashMap<String, String>();
		StringTokenizer st = new StringTokenizer(url, "?&=", true);
		String previous = null;

		while (st.hasMoreTokens()) {

			String current = st.nextToken();

			if ("?".equals(current) ||
				"&".equals(current))
				continue;

			if ("=".equals(current)) {
				String value = st.hasMoreTokens() ? st.nextToken() : "";
				if ("&".equals(value) || "?".equals(value))
					value = "";
				params.put(previous, value);
			} else
				previous = current;
		}

		return params;
	}

	/**
	 * Generates a WSF request data object used for sending a sign-out service
	 * request.
	 *
	 * The wctx is only set if it is not blank.
	 *
	 * The wct parameter is automatically set to the current Zulu time.
	 */
	public static WSFedData generateWSFSignOutRequestData(
			String replyURL,
			String wctx,
			String request,
			String realm) {

		WSFedData wsfData =
			WSFedDataObjectFactory.createWSFedData();

		wsfData.setWa("wsignout1.0");
		wsfData.setWct(SSOHelper.nowInZuluTime());
		wsfData.setWreply(replyURL);

		if (StringHelper.isNotBlank(wctx))
			wsfData.setWctx(wctx);

		wsfData.setWreq(request);
		wsfData.setWtrealm(realm);

		return wsfData;
	}

	/**
	 * Generates a WSF request data object used for sending an authentication
	 * request.
	 *
	 * The wct parameter is automatically set to the current Zulu time.
	 */
	public static WSFedData generateWSFSignInRequestData(
			String replyURL, String wctx, String request,
			String realm) {

		WSFedData wsfData =
			WSFedDataObjectFactory.createWSFedData();

		wsfData.setWa("wsignin1.0");
		wsfData.setWct(SSOHelper.nowInZuluTime());
		wsfData.setWreply(replyURL);
		wsfData.setWctx(wctx);
		wsfData.setWreq(request);
		wsfData.setWtrealm(realm);

		return wsfData;
	}
	
	/**
	 * Generates a WSF request data object used for sending an error prompt
	 * request.
	 *
	 * The wct parameter is automatically set to the current Zulu time.
	 */
	public static WSFedData generateWSFErrorPromptRequestData(
			String replyURL, String realm) {

		WSFedData wsfData =
			WSFedDataObjectFactory.createWSFedData();

		wsfData.setWa("showerror1.0");
		wsfData.setWct(SSOHelper.nowInZuluTime());
		wsfData.setWreply(replyURL);
		wsfData.setWtrealm(realm);

		return wsfData;
	}

	/**
	 * Generates a 'wctx' string based on arguments key and uuid values.
	 *
	 * The hash code of the uuid is appended to the key, separated by ':'.
	 */
	public static String generateWctx(
			String key, String uuid) {

		return key + ':' + uuid.hashCode();
	}

	/**
	 * Extracts the key (the part before ':') from the ctx argument.
	 *
	 * Returns null if ctx is null or contains no separator.
	 */
	public static String extractKeyFromWCTX(String ctx) {

		if (ctx == null)
			return null;

		int sepidx = ctx.indexOf(':');
		if (sepidx == -1)
			return null;

		return ctx.substring(0, sepidx);
	}

	/**
	 * Returns true if the hash from the wctx string argument matches the
	 * hash code of the uuid argument.
	 *
	 * The hash is expected in the format produced by
	 * 'WSFedHelper.generateWctx()'.
	 */
	public static boolean isValidContextHash(
			String wctx, String uuid)
			{

		if (uuid == null)
			return false;

		if (wctx == null)
			return false;

		int sepidx = wctx.indexOf(':');
		if (sepidx == -1)
			return false;

		String maxsize = new Long(Long.MAX_VALUE).toString();

		int len = wctx.length() - sepidx;

		if ((len < 1)
		&&	(len > maxsize.length() + 1))
			return false;

		String hashFromCtxString = wctx.substring(
			sepidx + 1, wctx.length());

		if (StringHelper.isBlank(hashFromCtxString))
			return false;

		long hash1 = 0;
		long hash2 = 0;

		hash1 = uuid.hashCode();

		try {

			hash2 = (new Long(hashFromCtxString)).longValue();

		} catch(NumberFormatException e) {

			String errorMessage = "Invalid hash value: " +
				hashFromCtxString;

			log.error(errorMessage);

			return false;
		}

		if (hash1 != hash2)
			return false;

		return true;
	}

	/**
	 * If the wreq property of the wsfData argument is empty then it
	 * implicitly means that the real request was put into the request
	 * storage, and its id is set in the wreqptr parameter. This function
	 * checks if this is the case (in which case the request is remoted,
	 * and it returns true).
	 *
	 * The method throws an exception if the argument wsfData is null.
	 */
	public static boolean isRequestDataRemoted(WSFedData wsfData) {

		if (wsfData == null)
			throw new IllegalArgumentException(
				"Input argument cannot be null");

		String wreq = wsfData.getWreq();
		String wreqptr = wsfData.getWreqptr();

		if (StringHelper.isEmpty(wreq)
		&&	StringHelper.isNotBlank (wreqptr)) {

			return true;
		}

		return false;
	}
	
	/**
	 * Validate the HTTP request as a WS-Federation request
	 * 
	 * A WS-Federation request is valid if the HTTP parameters contain
	 * WS-Federation parameters which successfully pass all validation tests. 
	 */
	public static boolean isValidWSFedRequest( 
			HttpServletRequest httpRequest,
			HttpServletResponse httpResponse) {

		WSFedData wsfData = WSFedHelper.getWSFDataFromRequestParameters(httpRequest);
		ExtendedResult wsfValidationResult =
			WSFedDataObjectFactory.createWSFedDataValidator().validateRequest(wsfData);
		if (wsfValidationResult.isSuccess()) {
			return true;
		}
		return false;
	}

}
