/*
 * Parses the gatekeeper XML configuration into a GatekeeperConfig. The build overloads narrow step
 * by step: a base path plus a file name, then a path or resource resolved against basePath, then a
 * stream parsed with Axiom's StAXOMBuilder, then the root element. The element-level build locates
 * the GatekeeperConfig element and loads the global core config, which also initializes the
 * GatekeeperGlobalContext factories. It then reads the protected and non-protected URI matchers,
 * the PKI config and each service element. basePath is instance state handed to the nested
 * builders, so file references resolve against whatever it holds when the element is processed.
 */
package org.eclipse.alf.security.sso.server.gatekeeper.config.builder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfig;
import org.eclipse.alf.security.sso.common.http.configuration.builder.CoreConfigBuilder;
import org.eclipse.alf.security.sso.common.http.configuration.builder.PKIConfigBuilder;
import org.eclipse.alf.security.sso.common.http.configuration.matcher.URIMatcher;
import org.eclipse.alf.security.sso.common.http.configuration.matcher.builder.URIMatcherBuilder;
import org.eclipse.alf.security.sso.common.util.FileIOHelper;
import org.eclipse.alf.security.sso.common.util.StringHelper;
import org.eclipse.alf.security.sso.common.util.XMLHelper;
import org.eclipse.alf.security.sso.server.gatekeeper.GatekeeperGlobalContext;
import org.eclipse.alf.security.sso.server.gatekeeper.config.GatekeeperConfig;
import org.eclipse.alf.security.sso.server.gatekeeper.config.GatekeeperServiceConfig;

/**
 * Builds services configuration
 *
 */
public class GatekeeperConfigBuilder {

	private static final Logger log = Logger.getLogger(GatekeeperConfigBuilder.class);
	public static final String SERVICES_CONFIG_LN = "GatekeeperConfig";
	public static final String GATEKEEPER_PROTECTION_CONTROL_LN = "GatekeeperProtectionControl";
	public static final String NON_PROTECTED_URIS_LN = "NonProtectedURIs";
	public static final String PROTECTED_URIS_LN = "ProtectedURIs";
	public static final String GLOBAL_CORE_CONFIG_LN = "GlobalCoreConfig";
	public static final String PKI_CONFIG_LN = "PKIConfig";
	public static final String ATTR_FILE = "file";
	/**
	 * Set by the one-argument constructor or by the basePath overload, or derived from the config
	 * file's directory when it is blank.
	 */
	protected String basePath;
	
	public GatekeeperConfigBuilder() {
		
	}

	public GatekeeperConfigBuilder(String basePath) {
		this.basePath = basePath;
	}
	
	/**
	 * Builds services configuration based on the input parameters
	 * @param basePath base directory
	 * @param configFile configuration file path or URI
	 * @throws SSOException 
	 */
	public GatekeeperConfig build(String basePath, String configFile) throws SSOException {
		return build(basePath, configFile, null);
	}
	
	/**
	 * Builds services configuration based on the input parameters
	 * @param basePath base directory
	 * @param configFile configuration file path or URI
	 * @param base optional base
	 * @throws SSOException 
	 */
	public GatekeeperConfig build(String basePath, String configFile, GatekeeperConfig base) throws SSOException {
		// Overwrites the stored basePath. The two strings are joined with no separator added:
		// "/etc/gk/" and "gk.xml" give "/etc/gk/gk.xml", so basePath must end with a separator.
		this.basePath = basePath;
		return build(basePath + configFile, base);
	}
	
	/**
	 * Builds services configuration based on the input parameters
	 * @param configFile configuration file path or URI
	 * @throws SSOException 
	 */
	public GatekeeperConfig build(String configFile) throws SSOException {
		return build(configFile, (GatekeeperConfig)null);
	}
	
	/**
	 * Builds services configuration based on the input parameters
	 * @param configFile configuration file path or URI
	 * @param base optional base
	 * @throws SSOException 
	 */
	public GatekeeperConfig build(String configFile, GatekeeperConfig base) throws SSOException {
		File f = new File(configFile);
		// Only when no basePath is set and the path names an existing file. The file's absolute
		// parent directory plus "/" is normalized and becomes the base, for example "conf/gk.xml"
		// gives "<cwd>/conf/".
		if (StringHelper.isBlank(basePath) && f.isFile()) basePath = FileIOHelper.normalizePath(f.getAbsoluteFile().getParent() + "/");
		InputStream is = FileIOHelper.loadResource(basePath, configFile);
		// A missing file is logged and yields null rather than an exception.
		if (is==null) {
			String errMsg = "Error loading validation policy from \"" + configFile + "\": file not found";
			log.error(errMsg);
			return null;
		}
		GatekeeperConfig retVal = null;
		try { retVal = build(is, base); }
		finally { if (is!=null) try { is.close(); } catch (IOException e) { log.error("Error closing input stream"); } }
		return retVal;
	}
	
	/**
	 * Builds services configuration based on the input parameters
	 * @param instream input stream
	 * @throws SSOException 
	 */
	public GatekeeperConfig build(InputStream instream) throws SSOException {
		return build(instream, null);
	}
	
	/**
	 * Builds services configuration based on the input parameters
	 * @param instream input stream
	 * @param base optional base
	 * @throws SSOException 
	 */
	public GatekeeperConfig build(InputStream instream, GatekeeperConfig base) throws SSOException {
		// XML stream errors are wrapped in SSOException, so callers see one exception type.
		StAXOMBuilder builder = null;
		OMElement el = null;
		try {
			builder = new StAXOMBuilder(instream);
			el = builder.getDocumentElement();
		} catch (XMLStreamException e) {
			String errMsg = "Error loading validation policy from stream";
			log.error(errMsg);
			throw new SSOException(errMsg, e);
		}
		return build(el, base);		
	}
	
	/**
	 * Builds services configuration based on the input parameters
	 * @param element input XML element
	 * @throws SSOException 
	 */
	public GatekeeperConfig build(OMElement element) throws SSOException {
		return build(element, null);
	}
	
	/**
	 * Builds services configuration based on the input parameters
	 * @param element input XML element
	 * @param base optional base
	 * @throws SSOException 
	 */
	public GatekeeperConfig build(OMElement element, GatekeeperConfig base)  throws SSOException {
		// A null element gives null with a warning, not an exception.
		if (element==null) {
			log.warn("ServicesConfigBuilder.build(null) called");
			return null;
		}
		OMElement el = null;
		// Accepts either the GatekeeperConfig element itself or a parent that has it as a direct
		// child; only the first such child is used.
		if (element.getLocalName().equals(SERVICES_CONFIG_LN)) el = element; 
		else el = element.getFirstChildWithName(new QName(SERVICES_CONFIG_LN));
		if (el==null) {
			log.error("ServicesConfigBuilder.build(): services config element cannot be found");
			return null;
		}
		GatekeeperConfig gatekeeperConfig = null;
		// A given base is filled in place and returned, so the results of several builds
		// accumulate in one object.
		if (base!=null) gatekeeperConfig = base;
		else gatekeeperConfig = new GatekeeperConfig();
		int serviceConfigSuccess = 0;
		int serviceConfigFailed = 0;
		GatekeeperServiceConfigBuilder serviceConfigBuilder = new GatekeeperServiceConfigBuilder();
		// The service builder always gets the base path, but it receives the gatekeeper config
		// only in the GlobalCoreConfig branch below.
		serviceConfigBuilder.setBasePath(this.basePath);
		// GatekeeperConfig/GlobalCoreConfig - global core config
		OMElement globalCoreConfigEl = el.getFirstChildWithName(new QName(GLOBAL_CORE_CONFIG_LN));
		// The optional file attribute names an external core config that is loaded before the
		// inline element is processed.
		String configFile = XMLHelper.getAttribute(globalCoreConfigEl,ATTR_FILE);
		if (globalCoreConfigEl!=null) {
			CoreConfig globalCoreConfig = null;
			// First load the file
			CoreConfigBuilder globalCoreConfigBuilder = new CoreConfigBuilder(this.basePath);
			globalCoreConfigBuilder.setInitializeCookieManager(false);
			globalCoreConfigBuilder.setInstantiateRemoteDataClient(true);
			globalCoreConfigBuilder.setLoadKeystores(true);
			globalCoreConfigBuilder.setValidateLocalName(false);
			if (StringHelper.isNotBlank(configFile)) {
				InputStream is = FileIOHelper.loadResource(this.basePath, configFile);
				if (is!=null) {
					// The core config from the file, or null if there is no file or loading fails,
					// becomes the base passed to the inline build below.
					try { globalCoreConfig = globalCoreConfigBuilder.build(is, null); }
					finally { try { is.close(); } catch (IOException e) { log.error("Error closing input stream"); } }
					if (globalCoreConfig==null) log.error("Failed to load core configuration");
				} else log.error("Failed to load CoreConfig from \"" + configFile + "\" (basePath=\"" + this.basePath + "\"");
			}
			// Now process global core config in config file, if any
			globalCoreConfig = globalCoreConfigBuilder.build(globalCoreConfigEl, globalCoreConfig);
			gatekeeperConfig.setGlobalCoreConfig(globalCoreConfig);
			// Initialize factories
			GatekeeperGlobalContext.initializeRemoteDataStorageFactory(globalCoreConfig);
			GatekeeperGlobalContext.initializeWSFedInteractionContextStorageFactory(globalCoreConfig);
			GatekeeperGlobalContext.initializeRemoteDataServerFactory(globalCoreConfig);
			GatekeeperGlobalContext.initializeCookieTokenCache(globalCoreConfig);
			GatekeeperGlobalContext.initializeURIResolverCache(globalCoreConfig);
			serviceConfigBuilder.setGatekeeperConfig(gatekeeperConfig);
		} else {
			log.warn("<GlobalCoreConfig> element is missing. Assuming defaults.");
			// With no GlobalCoreConfig, a default CoreConfig is set and none of the global
			// factories are initialized.
			gatekeeperConfig.setGlobalCoreConfig(new CoreConfig());
		}
		
		// <GatekeeperProtectionControl>
		// 		<ProtectedURIs>
		//	    	<URIMatcher>*</URIMatcher>
		//		</ProtectedURIs>
		// 		<NonProtectedURIs>
		//	   		<URIMatcher>*</URIMatcher>
		//		</NonProtectedURIs>
		// </GatekeeperProtectionControl>		
		OMElement gatekeeperProtectionControlEl = el.getFirstChildWithName(new QName(GATEKEEPER_PROTECTION_CONTROL_LN));
		// When this element is absent, neither URI list is changed here.
		if (gatekeeperProtectionControlEl!=null) {
			OMElement protectedURIsEl = gatekeeperProtectionControlEl.getFirstChildWithName(new QName(PROTECTED_URIS_LN));
			if (protectedURIsEl!=null) {
				Iterator<OMElement> uriMatcherIt = protectedURIsEl.getChildrenWithName(new QName("URIMatcher"));
				URIMatcherBuilder uriMatcherBuilder = new URIMatcherBuilder();
				while (uriMatcherIt!=null && uriMatcherIt.hasNext()) {
					OMElement uriMatcherEl = uriMatcherIt.next();
					URIMatcher uriMatcher = uriMatcherBuilder.build(uriMatcherEl);
					// Matchers the builder could not produce (null) are skipped without an error.
					if (uriMatcher!=null) gatekeeperConfig.addProtectedURI(uriMatcher);
				}
			} else {
				// A default URIMatcher is added, which the log message describes as covering every
				// incoming URI.
				gatekeeperConfig.addProtectedURI(new URIMatcher());
				if(log.isDebugEnabled()) log.debug("Missing <ProtectedURIs> element. Assuming all incoming URIs are on the protected list");
			}
			OMElement nonProtectedURIsEl = gatekeeperProtectionControlEl.getFirstChildWithName(new QName(NON_PROTECTED_URIS_LN));
			// Without this element no URI is added to the non-protected list.
			if (nonProtectedURIsEl!=null) {//>> If <NonProtectedURIs> element exists
				Iterator<OMElement> uriMatcherIt = nonProtectedURIsEl.getChildrenWithName(new QName("URIMatcher"));
				URIMatcherBuilder uriMatcherBuilder = new URIMatcherBuilder();
				while (uriMatcherIt!=null && uriMatcherIt.hasNext()) {
					OMElement uriMatcherEl = uriMatcherIt.next();
					URIMatcher uriMatcher = uriMatcherBuilder.build(uriMatcherEl);
					if (uriMatcher!=null) gatekeeperConfig.addNonProtectedURI(uriMatcher);
				}
			} else if (log.isDebugEnabled()) log.debug("Missing <" + NON_PROTECTED_URIS_LN + "> element. No URIs are unprotected");			
		} else if (log.isDebugEnabled()) log.debug("Missing <" + GATEKEEPER_PROTECTION_CONTROL_LN +"> element. Assuming all incoming URIs are on the protected list");
		
		// <PKIConfig>
		OMElement pkiConfigEl = el.getFirstChildWithName(new QName(PKI_CONFIG_LN));
		if (pkiConfigEl!=null) {
			PKIConfigBuilder pkiConfigBuilder = new PKIConfigBuilder();
			// The existing PKI config, which comes from base when one was given, is passed in as
			// the starting point.
			gatekeeperConfig.setPkiConfig(pkiConfigBuilder.build(pkiConfigEl, gatekeeperConfig.getPkiConfig()));
		} else log.warn("<" + PKI_CONFIG_LN + "> element is missing.");
		
		// List of service configurations in <GatekeeperConfig>
		Iterator<OMElement> it = el.getChildrenWithName(new QName(serviceConfigBuilder.getLocalName()));
		while (it!=null && it.hasNext()) {
			OMElement next = it.next();
			// Each service is built with no base. A failure is counted and logged but does not
			// stop the loop.
			GatekeeperServiceConfig serviceConfig = serviceConfigBuilder.build(next, null);
			if (serviceConfig!=null) {
				gatekeeperConfig.addServiceConfig(serviceConfig);
				serviceConfigSuccess++;
			} else {
				serviceConfigFailed++;
				log.error("Null service config returned from service config builder. Something went wrong");
			}
		}
		if (log.isDebugEnabled()) log.debug("Successfully loaded " + serviceConfigSuccess + " service configurations. Failed to load: " + serviceConfigFailed); 
		// Returned even if every service config failed; only the debug counts reveal the failures.
		return gatekeeperConfig;
	}
	
}
