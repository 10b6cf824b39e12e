/*
 * Holds the state of one gatekeeper request: a map of properties keyed by name, plus fields for
 * the context, federation-server and X IDs, the servlet request and response, an event manager and
 * a GatekeeperResponse. Most typed accessors wrap the map using the PROP_ constants, and storing
 * null removes the key. Setting the service config also derives the core config, so the gatekeeper
 * config, and ideally the HTTP request, should be set before it. The locale is looked up in this
 * order: an explicit locale property, then a core config parameter, then the request locale, then
 * the JVM default.
 */
package org.eclipse.alf.security.sso.server.gatekeeper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.IRequestContext;
import org.eclipse.alf.security.sso.common.MessageBuilder;
import org.eclipse.alf.security.sso.common.RPURI;
import org.eclipse.alf.security.sso.common.credentials.AuthnCredentialsFactory;
import org.eclipse.alf.security.sso.common.credentials.IAuthnCredentials;
import org.eclipse.alf.security.sso.common.credentials.UsernamePasswordCredentials;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfig;
import org.eclipse.alf.security.sso.common.http.cookie.CookieData;
import org.eclipse.alf.security.sso.common.util.StringHelper;
import org.eclipse.alf.security.sso.common.util.UIDGenerator;
import org.eclipse.alf.security.sso.common.ws.federation.passive.WSFedData;
import org.eclipse.alf.security.sso.server.gatekeeper.config.GatekeeperConfig;
import org.eclipse.alf.security.sso.server.gatekeeper.config.GatekeeperConfigConstants;
import org.eclipse.alf.security.sso.server.gatekeeper.config.GatekeeperServiceConfig;
import org.eclipse.alf.security.sso.server.gatekeeper.events.GatekeeperEventManager;
import org.eclipse.alf.security.sso.server.gatekeeper.events.impl.GatekeeperEventManagerImpl;

/**
 * Only the three ID setters take a lock; the property map and the other fields are read and
 * written without locking.
 */
public class RequestContext implements IRequestContext {

	private static final Logger log = Logger.getLogger(RequestContext.class);
	
	/**
	 * Names used as keys in the properties map, by the typed accessors below and by callers of
	 * getProperty/setProperty.
	 */
	public static final String PROP_FILTERCHAIN_HTTP_REQUEST = "FILTERCHAIN_HTTP_REQUEST";
	public static final String PROP_FILTERCHAIN_PRINCIPAL = "FILTERCHAIN_PRINCIPAL";
	public static final String PROP_GATEKEEPER_CONFIG = "GATEKEEPER_CONFIG";
	public static final String PROP_GATEKEEPER_SERVICE_CONFIG = "GATEKEEPER_SERVICE_CONFIG";
	public static final String PROP_GATEKEEPER_CORE_CONFIG = "GATEKEEPER_CORE_CONFIG";
	public static final String PROP_INBOUND_WSFDATA = "INBOUND_WSFDATA";
	public static final String PROP_OUTBOUND_WSFDATA = "OUTBOUND_WSFDATA";
	public static final String PROP_INBOUND_SOAP_ENVELOPE = "INBOUND_SOAP_ENVELOPE";
	public static final String PROP_AUTHN_CREDENTIALS = "AUTHN_CREDENTIALS";
	public static final String PROP_COOKIE_DATA = "COOKIE_DATA";
	public static final String PROP_AUTHN_SSOTOKEN = "AUTHN_SSOTOKEN";
	public static final String PROP_REQUEST_TYPE = "REQUEST_TYPE";
	public static final String PROP_OUTBOUND_TOKEN_HEADER_NAME = "OUTBOUND_TOKEN_HEADER_NAME";
	public static final String PROP_APP_ERROR_MSG = "APP_ERROR_MSG";
	public static final String PROP_APP_ERROR_DETAIL_MSG = "APP_ERROR_DETAIL_MSG";
	public static final String PROP_FED_SERVER_LANG = "FED_SERVER_LANG";
	public static final String PROP_LOCALE = "LOCALE";
	public static final String PROP_MSG = "MSG";
	public static final String PROP_MSG_ID = "MSG_ID";
	public static final String PROP_MSG_PARAMS = "MSG_PARAMS";
	public static final String PROP_REQUEST_PRINCIPAL_AUTHN_ATTEMPTED = "REQUEST_PRINCIPAL_AUTHN_ATTEMPTED";
	public static final String PROP_WSFED_INTERACTION_CONTEXT = "WSFED_INTERACTION_CONTEXT";
	public static final String PROP_LOGOUT_PAGE_OVERWRITE = "LOGOUT_PAGE_OVERWRITE";
	public static final String PROP_UNSOLICITED_LOGIN = "UNSOLICITED_LOGIN";

	/**
	 * contextID is assigned in each constructor; reset clears fsContextID but leaves contextID and
	 * xid unchanged.
	 */
	private String contextID = null;
	private String fsContextID = null;
	private String xid = null;
	private HttpServletRequest httpRequest = null;
	private HttpServletResponse httpResponse = null;

	/**
	 * reset replaces gatekeeperResponse and the properties map but keeps this eventManager.
	 */
	private GatekeeperEventManager eventManager = new GatekeeperEventManagerImpl();
	private GatekeeperResponse gatekeeperResponse = new GatekeeperResponse();
	private Map<String, Object> properties = new HashMap<String, Object>();

	/**
	 * reset must run first so the credentials property exists before any username or password
	 * accessor is called.
	 */
	public RequestContext() {
		reset();
		contextID = generateContextID();
		if (log.isDebugEnabled()) {
			log.debug("Created request context with ID=" + contextID);
		}
	}

	/**
	 * reset first stores blank username/password credentials; these are then replaced by
	 * credentials built from the given username and password.
	 */
	public RequestContext(String authnUsername, String authnPassword) {
		reset();
		contextID = generateContextID();
		IAuthnCredentials credentials = AuthnCredentialsFactory.getInstance().createUsernamePasswordCredentials(authnUsername, authnPassword);
		setProperty(PROP_AUTHN_CREDENTIALS, credentials);
	}

	/**
	 * Discards every property, including configs, locale and WS-Federation data, by swapping in a
	 * new map. It then stores fresh empty credentials so that the credential accessors find an
	 * object.
	 */
	public void reset() {
		properties = new HashMap<String, Object>();
		httpRequest = null;
		httpResponse = null;
		fsContextID = null;
		setProperty(PROP_AUTHN_CREDENTIALS, AuthnCredentialsFactory.getInstance().createUsernamePasswordCredentials());
		setGatekeeperResponse(new GatekeeperResponse());
	}

	/**
	 * A non-blank system property named after this class plus ".simpleUID" selects the simple UID
	 * form. For example, passing -D with that name and the value true gives a simple UID; leaving
	 * it unset gives a UUID.
	 */
	private String generateContextID() {
		boolean useSimpleUID = StringHelper.isNotBlank(System.getProperty(RequestContext.class.getName() + ".simpleUID"));
		if (useSimpleUID) {
			return UIDGenerator.getSimpleUID();
		}
		return UIDGenerator.getUUID();
	}

	public String getContextID() {
		return contextID;
	}

	public void setContextID(String contextID) {
		// Only the write is synchronized; getContextID reads the field without a lock.
		synchronized (this) {
			this.contextID = contextID;
		}

		if (log.isTraceEnabled()) {
			log.trace("Context ID set \"" + contextID + "\"");
		}
	}

	public String getFSContextID() {
		return fsContextID;
	}

	public void setFSContextID(String fsContextID) {
		synchronized (this) {
			this.fsContextID = fsContextID;
		}

		if (log.isTraceEnabled()) {
			log.trace("Federation Server context ID set \"" + fsContextID + "\"");
		}
	}

	public String getXID() {
		return xid;
	}

	public void setXID(String xid) {
		synchronized (this) {
			this.xid = xid;
		}

		if (log.isTraceEnabled()) {
			log.trace("XID set \"" + xid + "\"");
		}
	}

	public GatekeeperEventManager getEventManager() {
		return eventManager;
	}

	public void setEventManager(GatekeeperEventManager eventManager) {
		this.eventManager = eventManager;
	}

	/**
	 * Throws NullPointerException if the credentials property was removed or set to null after
	 * reset.
	 */
	public String getAuthnUsername() {
		IAuthnCredentials authnCredentials = (IAuthnCredentials) getProperty(PROP_AUTHN_CREDENTIALS);
		return authnCredentials.getSubjectName();
	}

	public void setAuthnUsername(String authnUsername) {
		IAuthnCredentials authnCredentials = (IAuthnCredentials) getProperty(PROP_AUTHN_CREDENTIALS);
		// Credentials of any other type are left unchanged without notice; the same check guards
		// the password setter and getter.
		if (authnCredentials.getType().equals("UsernamePassword")) {
			((UsernamePasswordCredentials) authnCredentials).setUsername(authnUsername);
		}
	}

	public void setAuthnPassword(String authnPassword) {
		IAuthnCredentials authnCredentials = (IAuthnCredentials) getProperty(PROP_AUTHN_CREDENTIALS);
		if (authnCredentials.getType().equals("UsernamePassword")) {
			((UsernamePasswordCredentials) authnCredentials).setPassword(authnPassword);
		}
	}

	/**
	 * Returns null for credential types other than UsernamePassword.
	 */
	public String getAuthnPassword() {
		IAuthnCredentials authnCredentials = (IAuthnCredentials) getProperty(PROP_AUTHN_CREDENTIALS);
		if (authnCredentials.getType().equals("UsernamePassword")) {
			return ((UsernamePasswordCredentials) authnCredentials).getPassword();
		}
		return null;
	}

	public WSFedData getInboundWsfData() {
		return (WSFedData) getProperty(PROP_INBOUND_WSFDATA);
	}

	public void setInboundWsfData(WSFedData inboundWsfData) {
		setProperty(PROP_INBOUND_WSFDATA, inboundWsfData);
	}

	public WSFedData getOutboundWsfData() {
		return (WSFedData) getProperty(PROP_OUTBOUND_WSFDATA);
	}

	public void setOutboundWsfData(WSFedData outboundWsfData) {
		setProperty(PROP_OUTBOUND_WSFDATA, outboundWsfData);
	}

	public CookieData getCookieData() {
		return (CookieData) getProperty(PROP_COOKIE_DATA);
	}

	public void setCookieData(CookieData cookieData) {
		setProperty(PROP_COOKIE_DATA, cookieData);
	}

	@Override
	public CoreConfig getCoreConfig() {
		return (CoreConfig) getProperty(PROP_GATEKEEPER_CORE_CONFIG);
	}

	/**
	 * With no service config set, a fresh RPURI from createRPURI is returned instead of null.
	 */
	public RPURI getRPURI() {
		GatekeeperServiceConfig serviceConfig = getServiceConfig();
		if (serviceConfig != null) {
			return serviceConfig.getRpuri();
		}
		return RPURI.createRPURI();
	}

	public GatekeeperServiceConfig getServiceConfig() {
		return (GatekeeperServiceConfig) getProperty(PROP_GATEKEEPER_SERVICE_CONFIG);
	}

	/**
	 * Stores the relying-party config and recomputes the core config from it, so the two
	 * properties stay paired.
	 */
	public void setServiceConfig(GatekeeperServiceConfig serviceConfig) {
		setProperty(PROP_GATEKEEPER_SERVICE_CONFIG, serviceConfig);

		if (log.isTraceEnabled()) {
			if (serviceConfig != null) {
				log.trace("Set relying party configuration for " + serviceConfig.getRpuri().toString());
			} else {
				log.trace("Cleared relying party configuration");
			}
		}

		CoreConfig coreConfig = null;
		if (serviceConfig != null) {
			// A non-null service config needs the gatekeeper config to be set already; otherwise
			// this call throws NullPointerException.
			CoreConfig globalCoreConfig = getGatekeeperConfig().getGlobalCoreConfig();
			HttpServletRequest httpRequst = getHttpRequest();
			// Without an HTTP request the service's default core config is used. With one, the
			// service chooses a core config for that request using the global core parameters.
			if (httpRequst == null) {
				coreConfig = serviceConfig.getDefaultCoreConfig();
			} else {
				coreConfig = serviceConfig.getCoreConfig(httpRequst, globalCoreConfig.getParameters());
			}
		}

		// A null service config clears the core config. getMessageBuilder, and getLocale when no
		// locale property is set, then fail because they dereference it without a null check.
		setProperty(PROP_GATEKEEPER_CORE_CONFIG, coreConfig);

		if (log.isTraceEnabled()) {
			if (coreConfig != null) {
				log.trace("Set core configuration");
			} else {
				log.trace("Cleared core configuration");
			}
		}
	}

	public void setGatekeeperConfig(GatekeeperConfig gatekeeperConfig) {
		setProperty(PROP_GATEKEEPER_CONFIG, gatekeeperConfig);
	}

	public GatekeeperConfig getGatekeeperConfig() {
		return (GatekeeperConfig) getProperty(PROP_GATEKEEPER_CONFIG);
	}

	public HttpServletRequest getHttpRequest() {
		return httpRequest;
	}

	public void setHttpRequest(HttpServletRequest httpRequest) {
		this.httpRequest = httpRequest;
	}

	public HttpServletResponse getHttpResponse() {
		return httpResponse;
	}

	public void setHttpResponse(HttpServletResponse httpResponse) {
		this.httpResponse = httpResponse;
	}

	public GatekeeperResponse getGatekeeperResponse() {
		return gatekeeperResponse;
	}

	public void setGatekeeperResponse(GatekeeperResponse gatekeeperResponse) {
		this.gatekeeperResponse = gatekeeperResponse;
	}

	/**
	 * The stored locale property is reported as coming from the URL; any other result is computed
	 * on each call and is not cached.
	 */
	public Locale getLocale() {
		Locale locale = (Locale) getProperty(PROP_LOCALE);
		if (locale == null) {
			// Get the locale from the core config
			String localeString = getCoreConfig().getParameter("GatekeeperLocale",
			        GatekeeperConfigConstants.GATEKEEPER_LOCALE_DEFAULT);
			// An unparsable or unavailable locale string yields null here, so lookup falls through
			// to the request or the JVM default.
			if (StringHelper.isNotBlank(localeString)) {
				locale = getLocale(localeString);
			}

			if (locale == null) {
				// If not set, get the locale from the core HTTP request
				HttpServletRequest httpRequest = getHttpRequest();
				if (httpRequest != null) {
					locale = httpRequest.getLocale();
					if (log.isTraceEnabled()) {
						log.trace("Locale from core HTTP request");
					}
				} else {
					// If not set, get the default locale
					locale = Locale.getDefault();
					if (log.isTraceEnabled()) {
						log.trace("Locale from default locale");
					}
				}
			} else {
				if (log.isTraceEnabled()) {
					log.trace("Locale from core config");
				}
			}
		} else {
			if (log.isTraceEnabled()) {
				log.trace("Locale from URL");
			}
		}

		return locale;
	}

	/**
	 * Parses "language[_country]", with '-' also accepted as a separator. Each part must be two
	 * letters and match the ISO lists, ignoring case, and the result must be one of the JVM's
	 * available locales; any failure returns null. For example, "en-us" gives language en and
	 * country us, checked as en_US.
	 */
	public Locale getLocale(String localeString) {
		if (StringHelper.isBlank(localeString)) {
			log.error("Invalid locale string: " + localeString);
			return null;
		}

		// StringTokenizer skips empty tokens, so "_en" gives "en", while a string made only of
		// separators gives no tokens at all.
		StringTokenizer tok = new StringTokenizer(localeString, "_-");
		if (!tok.hasMoreTokens()) {
			log.error("Invalid locale string: " + localeString);
			return null;
		}

		Locale locale = null;
		String language = tok.nextToken();
		if (language.length() != 2) {
			log.error("Invalid locale string: " + localeString + ". Language must be 2 letters");
			return null;
		} else {
			boolean languageMatch = false;
			for (String isoLang : Locale.getISOLanguages()) {
				if (language.equalsIgnoreCase(isoLang)) {
					languageMatch = true;
					break;
				}
			}
			if (!languageMatch) {
				log.error("Invalid locale string: " + localeString
				        + ". Language not found in the list of ISO639 defined language abbreviations");
				return null;
			}
		}

		// Only one further token is read, so in "en_US_POSIX" the trailing part is ignored.
		if (tok.hasMoreTokens()) {
			String country = tok.nextToken();
			if (country.length() != 2) {
				log.error("Invalid locale string: " + localeString + ". Country must be 2 letters");
				return null;
			} else {
				boolean countryMatch = false;
				for (String isoCountry : Locale.getISOCountries()) {
					if (country.equalsIgnoreCase(isoCountry)) {
						countryMatch = true;
						break;
					}
				}
				if (!countryMatch) {
					log.error("Invalid locale string: " + localeString
					        + ". Country not found in the list of ISO3166 defined country abbreviations");
					return null;
				}
			}

			locale = new Locale(language, country);
		} else {
			locale = new Locale(language);
		}

		// A pair that passes the ISO checks but is not installed in the JVM still returns null.
		Locale[] availableLocales = Locale.getAvailableLocales();
		for(Locale l:availableLocales){
			if(locale.equals(l)){
				if (log.isTraceEnabled()) {
					log.trace("Locale instantiated " + localeString);
				}
				return locale;
			}
		}
		if (log.isInfoEnabled()) {
			log.info("Locale not instantiated: " + localeString + ". Locale not in the list of available locales");
		}
		
		return null;
		
	}

	/**
	 * An invalid or unavailable string leaves any previously stored locale in place.
	 */
	public void setLocale(String localeString) {
		Locale locale = getLocale(localeString);
		if (locale != null) {
			setProperty(PROP_LOCALE, locale);
			if (log.isTraceEnabled()) {
				log.trace("Locale set: " + localeString);
			}
		} else {
			if (log.isInfoEnabled()) {
				log.info("Locale not set: " + localeString + ". Locale not in the list of available locales");
			}
		}
	}

	/**
	 * A blank configured bundle name falls back to "gatekeeper-messages", as does a missing one
	 * via the getParameter default.
	 */
	public MessageBuilder getMessageBuilder() {
		CoreConfig coreConfig = getCoreConfig();
		String resourceBundle = coreConfig.getParameter("GatekeeperMessagesResourceBundle",
		        "gatekeeper-messages");
		if (StringHelper.isBlank(resourceBundle)) {
			resourceBundle = "gatekeeper-messages";
		}

		Locale locale = getLocale();
		return new MessageBuilder(resourceBundle, locale);
	}

	/**
	 * A null locale uses the JVM default directly, skipping the config and request lookup that
	 * getLocale() performs.
	 */
	public MessageBuilder getMessageBuilder(Locale locale) {
		CoreConfig coreConfig = getCoreConfig();
		String resourceBundle = coreConfig.getParameter("GatekeeperMessagesResourceBundle",
		        "gatekeeper-messages");
		if (StringHelper.isBlank(resourceBundle)) {
			resourceBundle = "gatekeeper-messages";
		}
		
		if(locale!=null)
			return new MessageBuilder(resourceBundle, locale);
		else 
			return new MessageBuilder(resourceBundle, Locale.getDefault());
	}

	/**
	 * Uses the stored object's toString, so it works for any property type, not only strings.
	 */
	public String getStringProperty(String name) {
		Object value = getProperty(name);
		if (value != null) {
			return value.toString();
		}
		return null;
	}

	/**
	 * Blank names, absent keys and stored nulls all give null, and the last case cannot happen
	 * because setProperty never stores null.
	 */
	public Object getProperty(String name) {
		if (StringHelper.isBlank(name)) {
			return null;
		}

		if (!properties.containsKey(name)) {
			return null;
		}

		return properties.get(name);
	}

	/**
	 * Blank names are ignored, and a null value removes the key, which keeps the map free of null
	 * values.
	 */
	public void setProperty(String name, Object value) {
		if (StringHelper.isBlank(name)) {
			return;
		}

		if (value == null) {
			if (properties.containsKey(name)) {
				properties.remove(name);
			}
		} else {
			properties.put(name, value);
		}
	}

	/**
	 * Unlike setProperty, only null is rejected here; a blank name is looked up as given, and
	 * since blank keys are never stored, nothing is removed.
	 */
	public void removeProperty(String name) {
		if (name == null) {
			return;
		}

		if (properties.containsKey(name)) {
			properties.remove(name);
		}
	}

}
