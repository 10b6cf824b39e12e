/*
 * All state is static and every accessor is synchronized on the class, so one lock orders reads
 * and replacements across request threads. The two caches start disabled and are swapped for new
 * instances by the initialize methods, which read their settings from the global core
 * configuration. The two storages and the remote data server are created on the first get call,
 * from a class name the configuration gives, or earlier by calling the matching initialize method;
 * a later initialize replaces the existing object. The gatekeeper configuration is only stored and
 * handed back.
 */
package org.eclipse.alf.security.sso.server.gatekeeper;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.http.configuration.ConfigParameter;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfig;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfigConstants;
import org.eclipse.alf.security.sso.common.http.cookie.CookieTokenCache;
import org.eclipse.alf.security.sso.common.util.SSOHelper;
import org.eclipse.alf.security.sso.common.ws.federation.passive.remotedata.server.impl.RemoteDataServerImpl;
import org.eclipse.alf.security.sso.common.ws.federation.passive.remotedata.storage.RemoteDataStorage;
import org.eclipse.alf.security.sso.server.gatekeeper.config.GatekeeperConfig;
import org.eclipse.alf.security.sso.server.gatekeeper.config.GatekeeperConfigConstants;
import org.eclipse.alf.security.sso.server.gatekeeper.config.URIResolverCache;

/**
 * Holds what all requests of this gatekeeper (one per class loader) share: the loaded
 * configuration, the cookie token cache, the URI resolver cache, the remote data storage, the
 * WS-Federation interaction context storage and the remote data server. The storages and the
 * server are made from the global core configuration, by the class names it gives.
 */
public class GatekeeperGlobalContext {

	private static final Logger log = Logger.getLogger(GatekeeperGlobalContext.class);

	/**
	 * Stays null until setGatekeeperConfig runs; nothing here loads it.
	 */
	private static GatekeeperConfig gatekeeperConfig = null;
	// The caches are never null: until the global core configuration is read they are disabled.
	private static CookieTokenCache cookieTokenCache = new CookieTokenCache(false);
	/**
	 * The initialize methods replace the cache objects instead of changing them, so a reference
	 * fetched earlier keeps the old settings.
	 */
	private static URIResolverCache uriResolverCache = new URIResolverCache(false);
	/**
	 * Null until first needed; see the lazy getters below.
	 */
	private static RemoteDataStorage<String> remoteDataStorage = null;
	private static RemoteDataStorage<WSFedInteractionContext> wsFedInteractionContextStorage = null;
	private static RemoteDataServerImpl remoteDataServer = null;

	/**
	 * Holds static state only, so no instances are made.
	 */
	private GatekeeperGlobalContext() {
	}

	public static synchronized GatekeeperConfig getGatekeeperConfig() {
		return gatekeeperConfig;
	}

	public static synchronized void setGatekeeperConfig(GatekeeperConfig config) {
		gatekeeperConfig = config;
	}

	public static synchronized CookieTokenCache getCookieTokenCache() {
		return cookieTokenCache;
	}

	public static synchronized URIResolverCache getURIResolverCache() {
		return uriResolverCache;
	}

	/**
	 * The storage of WS-Federation request data (wreq) that the federation server fetches back.
	 */
	public static synchronized RemoteDataStorage<String> getRemoteDataStorage(CoreConfig globalCoreConfig)
			throws SSOException {
		// The configuration argument matters only when nothing was created yet; later calls return
		// the existing storage whatever configuration they pass.
		if (remoteDataStorage == null) {
			initializeRemoteDataStorageFactory(globalCoreConfig);
		}
		return remoteDataStorage;
	}

	public static synchronized RemoteDataStorage<WSFedInteractionContext> getWSFederationInteractionContextStorage(
			CoreConfig globalCoreConfig) throws SSOException {
		if (wsFedInteractionContextStorage == null) {
			initializeWSFedInteractionContextStorageFactory(globalCoreConfig);
		}
		return wsFedInteractionContextStorage;
	}

	public static synchronized RemoteDataServerImpl getRemoteDataServer(CoreConfig globalCoreConfig)
			throws SSOException {
		// Same lazy pattern: under the class lock, concurrent first calls create one server.
		if (remoteDataServer == null) {
			initializeRemoteDataServerFactory(globalCoreConfig);
		}
		return remoteDataServer;
	}

	@SuppressWarnings("unchecked")
	public static synchronized void initializeRemoteDataStorageFactory(CoreConfig globalCoreConfig)
			throws SSOException {
		// A missing parameter falls back to the library's default class name.
		String className = globalCoreConfig.getParameter(CoreConfigConstants.REMOTEDATA_STORAGE_CLASS,
				CoreConfigConstants.REMOTEDATA_STORAGE_CLASS_DEFAULT);
		// The cast checks only the raw type; the String element type is assumed.
		remoteDataStorage = (RemoteDataStorage<String>) loadObject(className);
		// The storage is configured right after creation with its XML element, or the default
		// element when no such parameter exists.
		remoteDataStorage.configure(getElementParameter(globalCoreConfig, CoreConfigConstants.REMOTEDATA_STORAGE_CONFIG,
				CoreConfigConstants.REMOTEDATA_STORAGE_CONFIG_DEFAULT));
	}

	@SuppressWarnings("unchecked")
	public static synchronized void initializeWSFedInteractionContextStorageFactory(CoreConfig globalCoreConfig)
			throws SSOException {
		String className = globalCoreConfig.getParameter(CoreConfigConstants.WSFEDINTERACTIONCTX_STORAGE_CLASS,
				CoreConfigConstants.WSFEDINTERACTIONCTX_STORAGE_CLASS_DEFAULT);
		// Same steps as the remote data storage, with the interaction context parameters.
		wsFedInteractionContextStorage = (RemoteDataStorage<WSFedInteractionContext>) loadObject(className);
		wsFedInteractionContextStorage.configure(getElementParameter(globalCoreConfig,
				CoreConfigConstants.WSFEDINTERACTIONCTX_STORAGE_CONFIG,
				CoreConfigConstants.WSFEDINTERACTIONCTX_STORAGE_CONFIG_DEFAULT));
	}

	public static synchronized void initializeRemoteDataServerFactory(CoreConfig globalCoreConfig)
			throws SSOException {
		String className = globalCoreConfig.getParameter(CoreConfigConstants.REMOTEDATA_SERVER_CLASS,
				CoreConfigConstants.REMOTEDATA_SERVER_CLASS_DEFAULT);
		// Unlike the storages, the server gets no configure call here.
		remoteDataServer = (RemoteDataServerImpl) loadObject(className);
	}

	/**
	 * "CookieCacheEnabled" (default false) and "CookieCacheEntryLifetime" in seconds (default -1:
	 * an entry lives as long as its token).
	 */
	public static synchronized void initializeCookieTokenCache(CoreConfig globalCoreConfig) {
		boolean enabled = globalCoreConfig.getBooleanParameter(CoreConfigConstants.COOKIE_CACHE_ENABLED,
				CoreConfigConstants.COOKIE_CACHE_ENABLED_DEFAULT);
		long lifetime = globalCoreConfig.getLongParameter(CoreConfigConstants.COOKIE_CACHE_ENTRY_LIFETIME,
				CoreConfigConstants.COOKIE_CACHE_ENTRY_LIFETIME_DEFAULT);
		// Seconds become milliseconds and any negative value becomes -1: 300 gives 300000, -5
		// gives -1.
		cookieTokenCache = new CookieTokenCache(enabled, lifetime < 0 ? -1L : lifetime * 1000L);
	}

	/**
	 * "URIResolverCacheEnabled" (default false), "URIResolverCacheEntryTTLInSeconds" and
	 * "URIResolverCacheMaxSize" (defaults from URIResolverCache).
	 */
	public static synchronized void initializeURIResolverCache(CoreConfig globalCoreConfig) {
		boolean enabled = globalCoreConfig.getBooleanParameter(GatekeeperConfigConstants.URI_RESOLVER_CACHE_ENABLED,
				URIResolverCache.DEFAULT_CACHE_ENABLED);
		long ttl = globalCoreConfig.getLongParameter(GatekeeperConfigConstants.URI_RESOLVER_CACHE_ENTRY_TTL_IN_SECONDS,
				URIResolverCache.DEFAULT_CACHE_ENTRY_TTL_SECONDS);
		long maxSize = globalCoreConfig.getLongParameter(GatekeeperConfigConstants.URI_RESOLVER_CACHE_MAX_SIZE,
				URIResolverCache.DEFAULT_CACHE_MAXSIZE);
		// TTL is passed on in seconds, unlike the cookie cache lifetime above.
		uriResolverCache = new URIResolverCache(enabled, ttl, maxSize);
	}

	private static OMElement getElementParameter(CoreConfig coreConfig, String name, OMElement dflt) {
		ConfigParameter parameter = coreConfig.getParameters().getParameter(name);
		// A missing parameter yields the default; a present one is read as an XML element, with
		// the default passed along.
		return parameter == null ? dflt : parameter.getOMElementValue(dflt);
	}

	private static Object loadObject(String className) throws SSOException {
		if (log.isDebugEnabled()) {
			log.debug("Instantiating \"" + className + "\"");
		}
		// Surrounding white space in the configured name is trimmed, and this class's own class
		// loader is used rather than the thread context loader.
		return SSOHelper.loadObject(GatekeeperGlobalContext.class.getClassLoader(), className.trim());
	}
}
