package org.eclipse.alf.security.sso.server.gatekeeper.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfig;
import org.eclipse.alf.security.sso.common.http.configuration.PKIConfig;
import org.eclipse.alf.security.sso.common.http.configuration.matcher.URIMatcher;
import org.eclipse.alf.security.sso.server.gatekeeper.GatekeeperGlobalContext;
import org.eclipse.alf.security.sso.server.gatekeeper.filterloader.GatekeeperFilterLoader;

/**
 * The whole gatekeeper configuration: the global core and PKI configuration, the protected and
 * non-protected URI lists and the services. GatekeeperServiceConfig holds each service.
 */
public class GatekeeperConfig {

	private static final Logger log = Logger.getLogger(GatekeeperConfig.class);

	private CoreConfig globalCoreConfig = null;
	private PKIConfig pkiConfig = null;
	private List<URIMatcher> protectedURIs = new ArrayList<URIMatcher>();
	private List<URIMatcher> nonProtectedURIs = new ArrayList<URIMatcher>();
	private List<GatekeeperServiceConfig> serviceConfigs = new ArrayList<GatekeeperServiceConfig>();
	private GatekeeperFilterLoader gatekeeperFilterLoader = null;

	public GatekeeperConfig() {
	}

	public CoreConfig getGlobalCoreConfig() {
		return globalCoreConfig;
	}

	public void setGlobalCoreConfig(CoreConfig globalCoreConfig) {
		this.globalCoreConfig = globalCoreConfig;
	}

	public PKIConfig getPkiConfig() {
		return pkiConfig;
	}

	public void setPkiConfig(PKIConfig pkiConfig) {
		this.pkiConfig = pkiConfig;
	}

	public void addProtectedURI(URIMatcher uriMatcher) {
		protectedURIs.add(uriMatcher);
	}

	public void addNonProtectedURI(URIMatcher uriMatcher) {
		nonProtectedURIs.add(uriMatcher);
	}

	/**
	 * A URI on the non-protected list is never protected. Otherwise it is protected when it is on
	 * the protected list, or when that list is empty.
	 */
	public boolean isProtectedURI(String requestURI, Map<String, String[]> httpParams) {
		for (URIMatcher matcher : nonProtectedURIs) {
			if (matcher.matches(requestURI, httpParams)) {
				return false;
			}
		}
		if (protectedURIs.isEmpty()) {
			return true;
		}
		for (URIMatcher matcher : protectedURIs) {
			if (matcher.matches(requestURI, httpParams)) {
				return true;
			}
		}
		return false;
	}

	public void addServiceConfig(GatekeeperServiceConfig serviceConfig) {
		serviceConfigs.add(serviceConfig);
	}

	public Iterator<GatekeeperServiceConfig> getServiceConfigIterator() {
		return serviceConfigs.iterator();
	}

	/**
	 * The service marked default="true", else the service named "default".
	 */
	public GatekeeperServiceConfig getDefaultServiceConfig() {
		for (GatekeeperServiceConfig serviceConfig : serviceConfigs) {
			if (serviceConfig.getIsDefault()) {
				return serviceConfig;
			}
		}
		return getServiceConfigByName(GatekeeperServiceConfig.SERVICE_NAME_DEFAULT);
	}

	public GatekeeperServiceConfig getServiceConfigByName(String name) {
		for (GatekeeperServiceConfig serviceConfig : serviceConfigs) {
			if (name != null && name.equals(serviceConfig.getName())) {
				return serviceConfig;
			}
		}
		return null;
	}

	public GatekeeperServiceConfig getServiceConfigByRPURI(String rpuri) {
		for (GatekeeperServiceConfig serviceConfig : serviceConfigs) {
			if (rpuri != null && serviceConfig.getRpuri() != null
					&& rpuri.equals(serviceConfig.getRpuri().toString())) {
				return serviceConfig;
			}
		}
		return null;
	}

	/**
	 * The service whose browser, SOAP or browser DMZ entry points match the URI best, or null. The
	 * answer is kept in the URI resolver cache when that cache is enabled.
	 */
	public GatekeeperServiceConfig getServiceConfigByURI(String uri, Map<String, String[]> httpParams) {
		if (httpParams == null) {
			httpParams = new HashMap<String, String[]>();
		}
		URIResolverCache uriResolverCache = GatekeeperGlobalContext.getURIResolverCache();
		String urikey = URIMatcher.getMatchExpressionAsString(uri, httpParams);
		GatekeeperServiceConfig result = uriResolverCache.getServiceConfig(urikey);
		if (result != null) {
			return result;
		}

		URIMatcher resultMatcher = null;
		long resultScore = -1L;
		for (GatekeeperServiceConfig serviceConfig : serviceConfigs) {
			URIMatcher matcher = serviceConfig.matchBrowserRequestURI(uri, httpParams, false, false);
			if (matcher == null) {
				matcher = serviceConfig.matchSOAPRequest(uri, httpParams, null, false, false);
			}
			if (matcher == null) {
				matcher = serviceConfig.matchDMZBrowserRequestURI(uri, httpParams, false);
			}
			if (matcher == null) {
				continue;
			}
			// REGEX matchers keep no score; they count as the weakest match.
			long score = matcher.getMatchScore() == null ? 1L : matcher.getMatchScore().longValue();
			if (score > resultScore) {
				result = serviceConfig;
				resultMatcher = matcher;
				resultScore = score;
			}
		}

		if (result != null) {
			uriResolverCache.setServiceConfig(urikey, resultMatcher, result);
			if (log.isDebugEnabled()) {
				log.debug("Resolved service \"" + result.getName() + "\" for " + urikey);
			}
		}
		return result;
	}

	public GatekeeperFilterLoader getGatekeeperFilterLoader() {
		return gatekeeperFilterLoader;
	}

	public void setGatekeeperFilterLoader(GatekeeperFilterLoader gatekeeperFilterLoader) {
		this.gatekeeperFilterLoader = gatekeeperFilterLoader;
	}
}
