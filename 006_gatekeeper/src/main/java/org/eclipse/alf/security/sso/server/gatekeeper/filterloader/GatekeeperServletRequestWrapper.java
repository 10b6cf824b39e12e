/*
 * Wraps an incoming servlet request so a filter can attach an authenticated principal, add extra
 * headers, and expose SSO token headers that are computed from that principal. Once
 * setUserPrincipal has been given a non-null principal, getRemoteUser, getUserPrincipal and
 * getAuthType answer from it instead of from the wrapped request. A header lookup checks, in this
 * order, the fixed unencoded-token name, the configured outbound token name, the headers added
 * through addHeader, and finally the wrapped request. All name matching ignores case. The
 * configured inbound token header name is hidden from getHeaderNames, while the outbound name is
 * always listed there.
 */
package org.eclipse.alf.security.sso.server.gatekeeper.filterloader;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.log4j.Logger;

public class GatekeeperServletRequestWrapper extends HttpServletRequestWrapper {
	final static Logger log = Logger.getLogger(GatekeeperServletRequestWrapper.class);
	
	/**
	 * Auth type reported whenever a principal is set, whatever the wrapped request reports.
	 */
	private static final String  ALFSSO_AUTH_TYPE = "ALF-SSO";
	private Principal principal = null;
	
	/**
	 * Added headers are keyed by the spelling used on first add. A later name that differs only in
	 * case appends to that key's list, so adding "X-A" and then "x-a" gives one key "X-A" with two
	 * values.
	 */
	private Map<String, List<String>> additionalRequestHeaders = new HashMap<String, List<String>>();
	private String outboundSSOTokenHeaderName = null;
	private String inboundSSOTokenHeaderName = null;
	
	public GatekeeperServletRequestWrapper(HttpServletRequest httpRequest) {
		super(httpRequest);
	}
	
	/**
	 * Linear case-insensitive scan that uses up the iterator, so every caller passes a fresh one.
	 * An empty key set gives false.
	 */
	private boolean headerExists(Iterator<String>it, String name) {
		String current = null;

		while (it.hasNext()){
			current = it.next();
			if (current.equalsIgnoreCase(name)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the stored list of the first key that matches ignoring case, or null when none
	 * matches. Because the list is not copied, adding to it changes the map.
	 */
	private List<String> getHeaderValues(Map<String, List<String>> headerMap, String name) {
		if (!headerExists(headerMap.keySet().iterator(), name)){
			return null;
		}
		
		List<String> valueList = null;

		for (Iterator<String> it = headerMap.keySet().iterator(); it.hasNext(); ){
			String current = it.next();
			if (current.equalsIgnoreCase(name)){
				valueList = headerMap.get(current);
				break;
			}
		}
		
		return valueList;
	}
	
	@Override
	public String getRemoteUser() {
		if (null != principal) {
			return principal.getName();
		}
		return super.getRemoteUser();
	}

	@Override
	public Principal getUserPrincipal() {
		if (null != principal) {
			return principal;
		}
		return super.getUserPrincipal();
	}
	
	/**
	 * Passing null makes the user, principal and auth type come from the wrapped request again.
	 */
	public void setUserPrincipal(Principal ssoPrincipal) {
		this.principal = ssoPrincipal;
	}
	
	@Override
	public String getAuthType() {
		if (null != principal) {
			return ALFSSO_AUTH_TYPE;
		}
        
        return super.getAuthType();
	}
	
	public void setOutboundSSOTokenHeaderName(String name){
		outboundSSOTokenHeaderName = name;
	}

	public void setInboundSSOTokenHeaderName(String name){
		inboundSSOTokenHeaderName = name;
	}
	
	public void addHeader(String name, String value) {
		// The outbound token header cannot be added, because its value is always derived from the
		// principal in getHeader and getHeaders.
		if ((outboundSSOTokenHeaderName != null) && (outboundSSOTokenHeaderName.length() > 0) &&
			outboundSSOTokenHeaderName.equalsIgnoreCase(name)){
			return;
		}
		
		// A null value is stored as an empty string, so the header still appears with one value.
		if (value == null){
			value = "";
		}
		
		// Null or empty names are dropped without any error.
		if ((name != null) && (name.length() > 0)){
			if (additionalRequestHeaders == null){
				additionalRequestHeaders = new HashMap<String, List<String>>();
			}
			
			// An existing name in any case has the value appended, which keeps insertion order so
			// getHeader returns the value added first.
			if (headerExists(additionalRequestHeaders.keySet().iterator(), name)){
				List<String> valueList = getHeaderValues(additionalRequestHeaders, name);
				valueList.add(value);
			} else {
				List<String> valueList = new ArrayList<String>();
				valueList.add(value);
				additionalRequestHeaders.put(name, valueList);
			}
		}
	}
	
	@Override
	public String getHeader(String name){
		if ((name == null) || (name.length() == 0)){
			return super.getHeader(name);
		} else if ("ALFSSOAuthNToken-NOENC".equalsIgnoreCase(name)) {
			GatekeeperPrincipal gp = null;
			if ((principal == null) || !(principal instanceof GatekeeperPrincipal)){
				return null;
			}
			gp = (GatekeeperPrincipal)principal;

			String ssoTokenString = gp.getSSOToken();
			if ((ssoTokenString != null) && (ssoTokenString.length() > 0)){
				return ssoTokenString;
			}
			
			return null;
		} else if ((outboundSSOTokenHeaderName != null) && (outboundSSOTokenHeaderName.length() > 0) &&
			outboundSSOTokenHeaderName.equalsIgnoreCase(name)){
			// The outbound name returns the token Base64-encoded. When the principal has no token,
			// null is returned; the wrapped request's value is never returned.
			GatekeeperPrincipal gp = null;
			
			if ((principal == null) || !(principal instanceof GatekeeperPrincipal)){
				return null;
			}
			gp = (GatekeeperPrincipal)principal;
			
			String ssoTokenString = gp.getSSOToken();
			if ((ssoTokenString != null) && (ssoTokenString.length() > 0)){
				return GatekeeperFilterLoaderHelper.B64Encode(ssoTokenString);
			}
			return null;
		}
		
		// Added headers shadow a wrapped header of the same name, and only the first added value
		// is returned.
		if ((additionalRequestHeaders != null) && (headerExists(additionalRequestHeaders.keySet().iterator(), name))){
			List<String> valueList = getHeaderValues(additionalRequestHeaders, name);
			if ((valueList != null) && (valueList.size() > 0)){
				return valueList.get(0);
			}
			return null;
		}
		
		return super.getHeader(name);
	}
	
	@Override
	public Enumeration<String> getHeaderNames(){
		Vector<String> v = new Vector<String>();
		Enumeration<String> headerNames = null;

		// Wrapped header names come first, minus any name equal to the inbound token header name
		// when that name is set.
		headerNames = super.getHeaderNames();
		if (headerNames != null){
			while (headerNames.hasMoreElements()){
				String headerName = headerNames.nextElement();
				if ((inboundSSOTokenHeaderName != null) && (inboundSSOTokenHeaderName.length() > 0)){
					if (headerName.equalsIgnoreCase(inboundSSOTokenHeaderName)){
						continue;
					}
				}
				v.add(headerName);
			}
		}
		
		if (additionalRequestHeaders != null){
			Iterator<String> it = additionalRequestHeaders.keySet().iterator();
			if (it != null){
				while (it.hasNext()){
					String headerName = it.next();
					// Added names join without case-insensitive duplicates, so a wrapped "Accept"
					// and an added "accept" are listed once.
					if (!headerExists(v.iterator(), headerName)){
						v.add(headerName);
					}
				}
			}
		}
		// The outbound name is listed whenever it is configured, even when the principal has no
		// token and getHeader would return null.
		if ((outboundSSOTokenHeaderName != null) && (outboundSSOTokenHeaderName.length() > 0)){
			if (!headerExists(v.iterator(), outboundSSOTokenHeaderName)){
				v.add(outboundSSOTokenHeaderName);
			}
		}
		return v.elements();
	}
	
	@Override
	public Enumeration<String> getHeaders(String name){
		Vector<String> v = new Vector<String>();

		// A null or empty name goes straight to the wrapped request.
		if ((name == null) || (name.length() == 0)){
			return super.getHeaders(name);
		} else if ((outboundSSOTokenHeaderName != null) && (outboundSSOTokenHeaderName.length() > 0) &&
				outboundSSOTokenHeaderName.equalsIgnoreCase(name)){
			GatekeeperPrincipal gp = null;
			
			if ((principal == null) || !(principal instanceof GatekeeperPrincipal)){
				// Returns an empty enumeration rather than null when there is no
				// GatekeeperPrincipal or no token.
				return new Vector<String>().elements();
			}
			gp = (GatekeeperPrincipal)principal;
				
			String ssoTokenString = gp.getSSOToken();
			if ((ssoTokenString != null) && (ssoTokenString.length() > 0)){
				v.add(GatekeeperFilterLoaderHelper.B64Encode(ssoTokenString));
				return v.elements();
			}
			return new Vector<String>().elements();
		}
		
		// Added values replace the wrapped request's values for the same name rather than joining
		// them, and all added values are returned in insertion order.
		if ((additionalRequestHeaders != null) && (headerExists(additionalRequestHeaders.keySet().iterator(), name))){
			List<String> valueList = getHeaderValues(additionalRequestHeaders, name);
			if ((valueList != null)){
				for (String value: valueList){
					v.add(value);
				}
				return v.elements();
			}
			return new Vector<String>().elements();
		}
		

		Enumeration<String> wrappedValues = super.getHeaders(name);
		while (wrappedValues.hasMoreElements()){
			String current = wrappedValues.nextElement();
			if ((outboundSSOTokenHeaderName != null) && (outboundSSOTokenHeaderName.length() > 0)){
				if (outboundSSOTokenHeaderName.equalsIgnoreCase(current)){
					continue;
				}
			}
			v.add(current);
		}
		return v.elements();
	}
}
