package org.eclipse.alf.security.sso.common.ws.federation.passive;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.alf.security.sso.common.util.EscapeCharHelper;
import org.eclipse.alf.security.sso.common.util.SSOHelper;
import org.eclipse.alf.security.sso.common.util.StringHelper;

/**
 * WSFed utility functions
 *
 * This class encapsulates helper functions that process a bunch of
 * WSFed non-standard, but commonly used and useful, parameters.
 *
 */
public class WSFedParamHelper {

	/**
	 *	Read  logoutPageOverwrite param from request.
	 */
	public static String getOverwriteLogoutPageFromRequestParams(
				HttpServletRequest httpRequest) {

		String overwriteLogoutPageParam = httpRequest
				.getParameter(
						"logoutPageOverwrite");

		if (StringHelper.isBlank(overwriteLogoutPageParam))
			return null;

		overwriteLogoutPageParam = EscapeCharHelper
				.fromURL(overwriteLogoutPageParam);

		// Maximum accepted length
		if (overwriteLogoutPageParam.length() > 8096)
			return null;

		return overwriteLogoutPageParam;
	}

	/**
	 * Read xid param from request parameters.
	 *
	 * Valid only if at most 128 characters long and letters, digits,
	 * '-' and '_' only, or null if missing or invalid
	 */
	public static String getXIDFromRequestParams(
				HttpServletRequest httpRequest) {

		String xid = httpRequest.getParameter(
				"xid");

		if (StringHelper.isBlank(xid))
			return null;

		xid = EscapeCharHelper.fromURL(xid);

		if (xid.length() > 128)
			return null;

		for (int i = 0; i < xid.length(); i++) {
			Character c = xid.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '-' && c != '_')
				return null;
		}

		return xid.trim();
	}

	/**
	 * Read the fsid param out of the provided request.
	 *
	 * Valid only if it's at most 128 characters long and
	 * letters and digits only, or null if the param.
	 * is missing or invalid
	 */
	public static String getFSIDFromRequestParams(
			HttpServletRequest httpRequest) {

		String fsid = httpRequest
			.getParameter("fsid");

		if (StringHelper.isBlank(fsid))
			return null;

		fsid = EscapeCharHelper.fromURL(fsid);

		if(fsid.length() > 128)
			return null;

		for (int i = 0; i < fsid.length(); i++) {
			Character c = fsid.charAt(i);
			if (!Character.isLetterOrDigit(c))
				return null;
		}

		return fsid.trim();
	}

	/**
	 * Read the gsid param out of the provided request.
	 *
	 * Valid only if it's at most 128 characters long and
	 * letters and digits only, or null if the param.
	 * is missing or invalid
	 */
	public static String getGSIDFromRequestParams(
			HttpServletRequest httpRequest) {

		String gsid = httpRequest
			.getParameter("gsid");

		if (StringHelper.isBlank(gsid))
			return null;

		gsid = EscapeCharHelper.fromURL(gsid);

		if(gsid.length() > 128)
			return null;

		for (int i = 0; i < gsid.length(); i++) {
			Character c = gsid.charAt(i);
			if (!Character.isLetterOrDigit(c))
				return null;
		}

		return gsid.trim();
	}

	/**
	 *	Read continue URL from request parameters.
	 * 
	 * Valid only if it's a valid URL, or null
	 * if missing or invalid 
	 */
	public static String getContinueURLFromRequestParams(
			HttpServletRequest httpRequest) {
		
		String continueURLString = httpRequest
			.getParameter("continue");
		
		if (StringHelper.isBlank(continueURLString))
			return null;

		continueURLString = EscapeCharHelper.fromURL(continueURLString);

		if (!SSOHelper.isURLValid(continueURLString))
			return null;
				
		return continueURLString;
	}



	/**
	 *	Read deframe flag from request.
	 */
	public static Boolean getDeframeFlagFromRequestParams(
			HttpServletRequest httpRequest) {

		Boolean deframe = null;
		
		String deframeString = httpRequest
			.getParameter("df");

		if (StringHelper.isNotBlank(deframeString)) {
			deframe = new Boolean(SSOHelper.toBoolean(deframeString, true));
		}
		return deframe;
	}

	/**
	 *	Read useRefererHeader flag from request.
	 */
	public static Boolean getUseRefererHeaderFlagFromRequestParams(
			HttpServletRequest httpRequest) {

		Boolean useRefererHeader = null;
		
		String useRefererHeaderString = httpRequest
			.getParameter("ur");

		if (StringHelper.isNotBlank(useRefererHeaderString)) {
			useRefererHeader = new Boolean(SSOHelper.toBoolean(useRefererHeaderString, true));
		}
		return useRefererHeader;
	}

	/**
	 *	Read forceLoginForm flag from request.
	 */
	public static Boolean getForceLoginFormFlagFromRequestParams(
			HttpServletRequest httpRequest) {

		Boolean forceLoginForm = null;
		
		String forceLoginFormString = httpRequest
			.getParameter("fl");

		if (StringHelper.isNotBlank(forceLoginFormString)) {
			forceLoginForm = new Boolean(SSOHelper.toBoolean(forceLoginFormString, true));
		}

		return forceLoginForm;
	}
	
	/**
	 *	Read language parameter from request.
	 */
	public static String getLangFromRequestParams(
			HttpServletRequest httpRequest) {
		
		String langString = httpRequest
			.getParameter("lang");
		
		if (StringHelper.isBlank(langString))
			return null;

		langString = EscapeCharHelper.fromURL(langString);

		return langString;
	}
	
	/**
	 *	Read msg parameter from request.
	 */
	public static String getMsgFromRequestParams(
			HttpServletRequest httpRequest) {
		
		String msgString = httpRequest
			.getParameter("msg");
		
		if (StringHelper.isBlank(msgString))
			return null;

		msgString = EscapeCharHelper.fromURL(msgString);

		return msgString;
	}
	
	/**
	 *	Read msgid parameter from request.
	 */
	public static String getMsgIDFromRequestParams(
			HttpServletRequest httpRequest) {
		
		String msgIdString = httpRequest
			.getParameter("msgid");
		
		if (StringHelper.isBlank(msgIdString))
			return null;

		msgIdString = EscapeCharHelper.fromURL(msgIdString);

		return msgIdString;
	}
	
	/**
	 *	Reads msg params from request
	 */
	public static Object [] getMsgParamsFromRequestParams(
			HttpServletRequest httpRequest) {
		
		ArrayList<String> msgParams = new ArrayList<String>();
		int i = 0;
		
		while (true) {

			String targetParamName = "msgp"+i;
			
			String targetParamValue = null;
			
			boolean found = false;
			
			Enumeration<String> paramEn = httpRequest.getParameterNames();
			
		    if(paramEn != null)
		        while(paramEn.hasMoreElements()) {
		        	String paramNameFromURL = paramEn.nextElement();
		        	
		        	if (paramNameFromURL.equals(targetParamName))
		        	{
		        		targetParamValue = httpRequest.getParameter(targetParamName);
		        		
		        		if (StringHelper.isBlank(targetParamValue))
		        			targetParamValue = "";

		        		targetParamValue = EscapeCharHelper.fromURL(targetParamValue);
		        		
		        		found = true;
		        		
						msgParams.add(targetParamValue);
						
		        		break;
		        	}
		        }
			
			if (!found)
				break;
			
			i++;
		}
		
		if (msgParams.size() > 0)
			return msgParams.toArray();
		
		return null;
	}

	/**
	 * Returns a map of all HTTP parameters (first value of each) excluding
	 * those that are WS-Federation-specific.
	 */
	public static LinkedHashMap<String, String> getNonSSOHttpParams(
			HttpServletRequest httpRequest) {

		LinkedHashMap<String, String> retVal = new LinkedHashMap<String, String>();
		
		Enumeration<String> paramEn = httpRequest.getParameterNames();
		
		if (paramEn != null)
			while(paramEn.hasMoreElements()) {
				String paramNameFromURL = paramEn.nextElement();
				
				if (!isReservedParam(paramNameFromURL)) {
					String [] paramValues = httpRequest.getParameterValues(paramNameFromURL);
					retVal.put(paramNameFromURL, paramValues[0]);
				}
			}
		
		return retVal;
	}

	/**
	 * Return true if the paramName argument is a WS-Federation-specific
	 * parameter name.
	 */
	public static boolean isReservedParam(
			String paramName) {

		return WSFedConstants.WSFedParametersAll
			.contains(paramName);
	}
	
	/**
	 * Strip reserved params from the query
	 */
	public static String stripReservedParams(
			String urlQuery,
			Set<String> reservedParams) {

		if (StringHelper.isBlank(urlQuery))
			return urlQuery;

		if (reservedParams == null
		||	reservedParams.size() == 0)
			return urlQuery;

		StringBuilder sb = new StringBuilder();

		StringTokenizer st = new  StringTokenizer(urlQuery, "&");

		if (!st.hasMoreTokens())
			return urlQuery;

		String result = "";

		while (st.hasMoreTokens()) {

			String pair = st.nextToken();

			if (StringHelper.isBlank(pair))
				continue;

			String paramName;

			int pos = pair.indexOf('=');

			if (pos == -1) {
				paramName = pair;
			} else {
				paramName = SSOHelper.unescapeURLQueryParamString(
						pair.substring(0, pos), sb);
			}

			if (!reservedParams.contains(paramName)) {

				result += pair;

				if (st.hasMoreTokens())
					result += "&";
			}
		}

		if (result.length() > 0
		&&	result.charAt(result.length() - 1) == '&')
			result = result.substring(0, result.length() - 1);

		return result;
	}
}
