package org.eclipse.alf.security.sso.server.gatekeeper;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.Constants.TokenSource;
import org.eclipse.alf.security.sso.common.ExtendedResult;
import org.eclipse.alf.security.sso.common.util.StringHelper;
import org.eclipse.alf.security.sso.server.gatekeeper.filterloader.GatekeeperPrincipal;

/**
 * Represents state and passed along through the gatekeeper filter/filterchain
 * pipeline.
 * 
 * <p>
 * One instance is created per request passed in and used through the pipeline.
 */
public class GatekeeperResponse
{
	private final static Logger log = Logger.getLogger(GatekeeperResponse.class);

	/**
	 * Property on response which will contain a Map&lt;String,Object&gt; of request
	 * attributes which will be added to the servlet request as it passes through
	 * the gatekeeper.
	 */
	public static final String PROP_FILTERCHAIN_ATTRIBUTES = "FILTERCHAIN_ATTRIBUTES";

	/**
	 * Property on response which will contain a Map&lt;String,String&gt; of HTTP
	 * request headers and values which will be added to the upstream servlet
	 * request.
	 */
	public static final String PROP_FILTERCHAIN_HEADERS = "HTTP_FILTERCHAIN_HEADERS";

	/**
	 * Each constant's toString() returns the attribute value, not name(). For example, AUTHN_TOKEN
	 * prints "token-authn", and that text is what is stored under HTTP_ATTRIBUTE.
	 */
	public enum Phase
	{
		/**
		 * Phase unknown - default.
		 */
		UNKNOWN(GatekeeperRequestAttributes.ATTRVALUE_AUTHN_REQUEST_AUTHN_PHASE__UNKNOWN),

		/**
		 * Token authentication.
		 */
		AUTHN_TOKEN(GatekeeperRequestAttributes.ATTRVALUE_AUTHN_REQUEST_AUTHN_PHASE__TOKEN),

		/**
		 * WS-Fed authentication.
		 */
		AUTHN_WSFED(GatekeeperRequestAttributes.ATTRVALUE_AUTHN_REQUEST_AUTHN_PHASE__WSFED),

		/**
		 * Redirect during login.
		 */
		LOGIN_REDIRECT(GatekeeperRequestAttributes.ATTRVALUE_AUTHN_REQUEST_AUTHN_PHASE__LOGIN_REDIRECT),

		/**
		 * Redirect during logout.
		 */
		LOGOUT_REDIRECT(GatekeeperRequestAttributes.ATTRVALUE_AUTHN_REQUEST_AUTHN_PHASE__LOGOUT_REDIRECT),

		/**
		 * Redirect to an error prompt.
		 */
		ERROR_PROMPT_REDIRECT(GatekeeperRequestAttributes.ATTRVALUE_AUTHN_REQUEST_AUTHN_PHASE__ERROR_PROMPT_REDIRECT),

		/**
		 * Return from logout.
		 */
		LOGOUT_RETURN(GatekeeperRequestAttributes.ATTRVALUE_AUTHN_REQUEST_AUTHN_PHASE__LOGOUT_RETURN),

		/**
		 * Local logout of a session.
		 */
		LOGOUT_LOCAL(GatekeeperRequestAttributes.ATTRVALUE_AUTHN_REQUEST_AUTHN_PHASE__LOGOUT_LOCAL),

		/**
		 * Cleanup after logout.
		 */
		LOGOUT_CLEANUP(GatekeeperRequestAttributes.ATTRVALUE_AUTHN_REQUEST_AUTHN_PHASE__LOGOUT_CLEANUP),

		/**
		 * The request is a remote data request.
		 */
		REMOTE_DATA_REQUEST(GatekeeperRequestAttributes.ATTRVALUE_AUTHN_REQUEST_AUTHN_PHASE__REMOTE_DATA_REQUEST);

		/**
		 * <p>
		 * The HTTP attribute name associated with this enumeration:
		 * GatekeeperRequestAttributes.ATTRNAME_AUTHN_REQUEST_AUTHN_PHASE .
		 * </p>
		 */
		public static final String HTTP_ATTRIBUTE = GatekeeperRequestAttributes.ATTRNAME_AUTHN_REQUEST_AUTHN_PHASE;

		private final String asString;

		Phase(String asString)
		{
			this.asString = asString;
		}

		@Override
		public String toString()
		{
			return asString;
		}
	}

	/**
	 * toString() gives the request-type attribute value, for example SOAP gives "soap".
	 */
	public enum RequestType
	{
		/**
		 * RequestType unknown - default.
		 */
		UNKNOWN(GatekeeperRequestAttributes.ATTRVALUE_AUTHN_REQUEST_TYPE__UNKNOWN),

		/**
		 * Request from a web browser.
		 */
		BROWSER(GatekeeperRequestAttributes.ATTRVALUE_AUTHN_REQUEST_TYPE__BROWSER),

		/**
		 * SOAP request.
		 */
		SOAP(GatekeeperRequestAttributes.ATTRVALUE_AUTHN_REQUEST_TYPE__SOAP);

		/**
		 * The HTTP attribute name associated with this enumeration.
		 */
		public static final String HTTP_ATTRIBUTE = GatekeeperRequestAttributes.ATTRNAME_AUTHN_REQUEST_TYPE;

		private final String asString;

		RequestType(String asString)
		{
			this.asString = asString;
		}

		@Override
		public String toString()
		{
			return asString;
		}
	}

	/**
	 * toString() gives the action-code attribute value. The constructors and reset() start every
	 * response at UNPROCESSED.
	 */
	public enum ActionCode
	{
		/**
		 * Default state of the GatekeeperResponse when filter hasn't done anything
		 * yet.
		 */
		UNPROCESSED(GatekeeperRequestAttributes.ATTRVALUE_AUTHN_ACTION_CODE__UNPROCESSED),

		/**
		 * Processing of the request failed.
		 */
		ERROR(GatekeeperRequestAttributes.ATTRVALUE_AUTHN_ACTION_CODE__ERROR),

		/**
		 * Request was successfully processed; permitted.
		 */
		ALLOWED(GatekeeperRequestAttributes.ATTRVALUE_AUTHN_ACTION_CODE__ALLOWED),

		/**
		 * A response has already been returned to the client.
		 */
		SERVED(GatekeeperRequestAttributes.ATTRVALUE_AUTHN_ACTION_CODE__SERVED);

		/**
		 * <p>
		 * The HTTP attribute name associated with this enumeration:
		 * GatekeeperRequestAttributes.ATTRNAME_AUTHN_ACTION_CODE .
		 * </p>
		 */
		public static final String HTTP_ATTRIBUTE = GatekeeperRequestAttributes.ATTRNAME_AUTHN_ACTION_CODE;

		private final String asString;

		ActionCode(String asString)
		{
			this.asString = asString;
		}

		@Override
		public String toString()
		{
			return asString;
		}
	}

	/**
	 * reset() replaces this map and seeds it with the two filter-chain maps.
	 */
	private Map<String, Object> properties = new HashMap<String, Object>();

	private ActionCode actionCode = ActionCode.UNPROCESSED;

	/**
	 * The field is package-private, so classes in this package can change it without calling
	 * setPrincipal.
	 */
	GatekeeperPrincipal principal = null;

	private RequestType requestType = RequestType.UNKNOWN;

	private Phase phase = Phase.UNKNOWN;

	private TokenSource requestTokenSource = TokenSource.UNKNOWN;

	private TokenSource sessionTokenSource = TokenSource.UNKNOWN;

	private ExtendedResult tokenValidationResult = null;

	// null until set
	private Boolean isDMZ = null;

	/**
	 * reset() does not touch this field or unsolicitedWSFedLogin, so they keep whatever was last
	 * set on this instance.
	 */
	private String logoutPageOverwrite = null;

	private Boolean unsolicitedWSFedLogin = null;

	/**
	 * Public instantiation is possible: The GatekeeperResponse object is not
	 * coupled to the deployment context.
	 */
	public GatekeeperResponse()
	{
		// The field initializer leaves properties empty. reset() is what creates the attribute and
		// header maps that the add methods expect to find.
		reset();

		log.isDebugEnabled();
	}

	public GatekeeperResponse(ActionCode actionCode)
	{
		reset();

		// This is assigned after reset(), which would otherwise force the code back to
		// UNPROCESSED.
		this.actionCode = actionCode;
	}

	public GatekeeperResponse(ActionCode actionCode, GatekeeperPrincipal principal)
	{
		reset();

		this.actionCode = actionCode;
		this.principal = principal;
	}

	/**
	 * Restores the defaults for all fields except logoutPageOverwrite and unsolicitedWSFedLogin.
	 */
	public void reset()
	{
		actionCode = ActionCode.UNPROCESSED;
		principal = null;
		requestType = RequestType.UNKNOWN;
		phase = Phase.UNKNOWN;
		requestTokenSource = TokenSource.UNKNOWN;
		sessionTokenSource = TokenSource.UNKNOWN;
		tokenValidationResult = null;
		isDMZ = null;

		// A fresh map is built instead of clearing the old one. Maps obtained earlier through
		// getProperty keep their entries but are no longer linked to this response.
		properties = new HashMap<String, Object>();

		{/*
		 * FILTERCHAIN_ATTRIBUTES must be Map<String,Object>
		 */
			properties.put(PROP_FILTERCHAIN_ATTRIBUTES, new HashMap<String, Object>());
		}

		{
			/*
			 * FILTERCHAIN_HEADERS must be Map<String,String>
			 */
			properties.put(PROP_FILTERCHAIN_HEADERS, new HashMap<String, String>());
		}
	}

	/**
	 * Returns null when the property is absent or stored as null. Otherwise it returns the value's
	 * toString().
	 */
	public String getStringProperty(String name)
	{
		String ret = null;

		Object value = getProperty(name);

		if (value != null)
		{
			ret = value.toString();
		}

		return ret;
	}

	/**
	 * A null name, a missing key and a key stored with a null value all return null, so they
	 * cannot be told apart.
	 */
	public Object getProperty(String name)
	{
		Object ret = null;

		if (name != null && properties.containsKey(name))
		{
			ret = properties.get(name);
		}

		return ret;
	}

	/**
	 * A null name is ignored without error. A null value is stored under the name.
	 */
	public void setProperty(String name, Object value)
	{
		if (name != null)
		{
			properties.put(name, value);
		}
	}

	/**
	 * A null name or an absent key does nothing.
	 */
	public void removeProperty(String name)
	{
		if (name != null && properties.containsKey(name))
		{
			properties.remove(name);
		}
	}

	public GatekeeperPrincipal getPrincipal()
	{
		return principal;
	}

	public void setPrincipal(GatekeeperPrincipal principal)
	{
		this.principal = principal;
	}

	public ActionCode getActionCode()
	{
		return actionCode;
	}

	public void setActionCode(ActionCode actionCode)
	{
		this.actionCode = actionCode;
	}

	/**
	 * Names that StringHelper.isBlank rejects are ignored. A null value removes the attribute. Any
	 * other value replaces the earlier value stored under the same name.
	 */
	public void addOutboundHttpRequestAttribute(String attributeName, String attributeValue)
	{
		if (StringHelper.isBlank(attributeName))
		{
			return;
		}

		// This recreates the map if it was removed through removeProperty or setProperty.
		if (getProperty(PROP_FILTERCHAIN_ATTRIBUTES) == null)
		{
			/*
			 * If no attribute map, recreate it.
			 */
			setProperty(
					PROP_FILTERCHAIN_ATTRIBUTES,
					new HashMap<String, String>());
		}

		// Generic types are erased at runtime, so this cast accepts any Map stored under the key.
		// A non-Map object there throws ClassCastException.
		Map<String, Object> attributes = (Map<String, Object>) getProperty(PROP_FILTERCHAIN_ATTRIBUTES);
		if (attributeValue == null)
		{
			/*
			 * A null value removes the attribute from the map.
			 */
			if (attributes.containsKey(attributeName))
			{
				attributes.remove(attributeName);
			}
		} else
		{
			attributes.put(attributeName, attributeValue);
		}
	}

	/**
	 * Names that StringHelper.isBlank rejects are ignored, and a null value removes the header.
	 * Keys are case-sensitive, so "Accept" and "accept" become two entries.
	 */
	public void addRequestHeader(String headerName, String headerValue)
	{
		if (StringHelper.isBlank(headerName))
		{
			return;
		}

		if (getProperty(PROP_FILTERCHAIN_HEADERS) == null)
		{
			setProperty(PROP_FILTERCHAIN_HEADERS, new HashMap<String, String>());
		}

		// If something other than a Map is stored under this key, this cast throws
		// ClassCastException.
		Map<String, String> headers = (Map<String, String>) getProperty(PROP_FILTERCHAIN_HEADERS);
		if (headerValue == null)
		{
			/*
			 * A null value removes the header from the map.
			 */
			if (headers.containsKey(headerName))
			{
				headers.remove(headerName);
			}
		} else
		{
			headers.put(headerName, headerValue);
		}
	}

	public void setRequestType(RequestType requestType)
	{
		this.requestType = requestType;
	}

	public RequestType getRequestType()
	{
		return requestType;
	}

	public void setPhase(Phase phase)
	{
		this.phase = phase;
	}

	public Phase getPhase()
	{
		return phase;
	}

	public void setRequestTokenSource(TokenSource requestTokenSource)
	{
		this.requestTokenSource = requestTokenSource;
	}

	public TokenSource getRequestTokenSource()
	{
		return requestTokenSource;
	}

	public void setSessionTokenSource(TokenSource sessionTokenSource)
	{
		this.sessionTokenSource = sessionTokenSource;
	}

	public TokenSource getSessionTokenSource()
	{
		return sessionTokenSource;
	}

	public void setTokenValidationResult(ExtendedResult tokenValidationResult)
	{
		this.tokenValidationResult = tokenValidationResult;
	}

	public ExtendedResult getTokenValidationResult()
	{
		return tokenValidationResult;
	}

	/**
	 * The argument is a primitive, so once this is called isDMZ() stays non-null until reset().
	 */
	public void setDMZ(boolean isDMZ)
	{
		this.isDMZ = isDMZ;
	}

	/**
	 * Returns null until setDMZ is called. Unboxing that null into a boolean throws
	 * NullPointerException.
	 */
	public Boolean isDMZ()
	{
		return isDMZ;
	}

	/**
	 * Get logout page URL if it's overridden.
	 * 
	 * @return logout URL, or null
	 */
	public String getLogoutPageOverwrite()
	{
		return logoutPageOverwrite;
	}

	/**
	 * Set new logout page URL
	 * 
	 * @param logoutPageOverwrite logout URL
	 */
	public void setLogoutPageOverwrite(String logoutPageOverwrite)
	{
		this.logoutPageOverwrite = logoutPageOverwrite;
	}

	/**
	 * Returns null until set, and reset() does not clear it.
	 */
	public Boolean getUnsolicitedWSFedLogin()
	{
		return this.unsolicitedWSFedLogin;
	}

	public void setUnsolicitedWSFedLogin(Boolean unsolicitedWSFedLogin)
	{
		this.unsolicitedWSFedLogin = unsolicitedWSFedLogin;
	}
}
