/*
 * Resolves where the gatekeeper's files live and builds its configuration when a servlet filter
 * starts. load resolves a fixed chain of locations in order: servlet context path, then root dir,
 * then lib dir, then the config file and its directory. It then initializes the XML security and
 * SAML libraries and log4j, and parses the file with GatekeeperConfigBuilder. Finally it pushes
 * the resolved directories into every service's CoreConfig. Each setting is read first from the
 * filter's init parameters and then from JVM system properties. Resolved paths are kept in fields
 * and shared across calls, and load is synchronized because it both reads and writes them.
 */
package org.eclipse.alf.security.sso.server.gatekeeper.config;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.xml.security.Init;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfig;
import org.eclipse.alf.security.sso.common.logging.Log4JRepositorySelector;
import org.eclipse.alf.security.sso.common.util.FileIOHelper;
import org.eclipse.alf.security.sso.common.util.SSOHelper;
import org.eclipse.alf.security.sso.common.util.StringHelper;
import org.eclipse.alf.security.sso.server.gatekeeper.config.builder.GatekeeperConfigBuilder;
import org.eclipse.alf.security.sso.server.gatekeeper.filterloader.GatekeeperFilterLoaderHelper;
import org.opensaml.SAMLConfig;

public class GatekeeperConfigLoader {
	
	private static final Logger log = Logger.getLogger(GatekeeperConfigLoader.class);
	
	/**
	 * Re-derived on every load call; it starts at true and only an explicit "off"-style value
	 * clears it.
	 */
	private boolean gatekeeperEnabled = true;
	/**
	 * Absolute directory with a trailing "/" once resolved, or null. load only resolves it while
	 * it is null, so a value set through the setter or kept from an earlier call is reused as is.
	 */
	private String gatekeeperRootDir = null;
	/**
	 * Like the root dir, it is only resolved while null; it is also the third fallback location
	 * for the log4j properties file.
	 */
	private String gatekeeperLibDir = null;
	/**
	 * Canonical parent directory of the resolved config file, with a trailing "/". It is
	 * overwritten on every load and handed to GatekeeperConfigBuilder.
	 */
	private String gatekeeperConfigDir = null;
	/**
	 * Holds the full path of the resolved config file, not just its name, because
	 * resolveGatekeeperConfigFilename stores the path it probed.
	 */
	private String gatekeeperConfigFilename = null;
	/**
	 * Directory taken from the servlet context or the ROOT_PATH init parameter. It seeds the root
	 * dir and is resolved only while null.
	 */
	private String servletContextRealPath = null;

	/**
	 * Tries each name in turn, with full filter-then-system lookup, and returns the first non-null
	 * value. For {"gatekeeper.enabled", "GatekeeperEnabled"}, a system property gatekeeper.enabled
	 * therefore wins over an init parameter GatekeeperEnabled. Returns null for a null or empty
	 * name list.
	 */
	private String getConfigProperty(FilterConfig filterConfig, String propnames[]) {
		if (propnames == null || propnames.length == 0) {
			return null;
		}

		for (String propname : propnames) {
			String result = getConfigProperty(filterConfig, propname);
			if (result != null) {
				return result;
			}
		}

		return null;
	}
	
	/**
	 * Filter init parameters take precedence over system properties. The winning value then has
	 * system property references expanded through SSOHelper. A null filterConfig means only system
	 * properties are consulted.
	 */
	private String getConfigProperty(FilterConfig filterConfig, String propname) {
		String result = null;

		if (filterConfig != null) {
			result = filterConfig.getInitParameter(propname);
			if (result != null && log.isTraceEnabled()) {
				log.trace("Extracted " + propname + "=" + result + " from FilterConfig object");
			}
		}

		if (result == null) {
			Properties systemProperties = System.getProperties();
			// A property key may be present while getProperty still yields null, for example a
			// non-String value put into the Properties map, so both checks are made before
			// accepting it.
			if (systemProperties.containsKey(propname) && System.getProperty(propname) != null) {
				result = System.getProperty(propname);
				if (log.isTraceEnabled()) {
					log.trace("Extracted " + propname + "=" + result + " from system properties");
				}
			}
		}
		
		if (result != null) {
			result = SSOHelper.expandSystemProperties(result);
		}

		if (log.isTraceEnabled()) {
			log.trace("Extracted " + propname + "=" + result + " from configuration");
		}
		
		return result;
	}

	/**
	 * Any failure is logged as fatal and rethrown as ServletException, so load stops before the
	 * config file is parsed.
	 */
	private void initDepenencies() throws ServletException {
		// init Apache Santuario
		try {
			Init.init();
			if (log.isDebugEnabled()) {
				log.debug("Initialized Apache XML-Security");
			}
		} catch (Exception e) {
			String message = "Error initializing Apache XML-Security: " + e.getMessage();
			log.fatal(message, e);
			throw new ServletException(message, e);
		}

		// Init OpenSAML
		try {
			SAMLConfig.instance();
			if (log.isDebugEnabled()) {
				log.debug("Initialized OpenSAML 1.1");
			}
		} catch (Exception e) {
			String message = "Error initializing OpenSAML 1.1: " + e.getMessage();
			log.fatal(message, e);
			throw new ServletException(message, e);
		}
	}
	
	/**
	 * Resolves everything from system properties alone, since no FilterConfig or log4j repository
	 * map is passed. The built config is not returned, but the resolved paths remain readable
	 * through the getters.
	 */
	public void load() throws ServletException {
		load(null, null);
	}
	
	/**
	 * Returns a non-null config or throws ServletException; every step is wrapped so no other
	 * exception type escapes.
	 */
	public synchronized GatekeeperConfig load(FilterConfig filterConfig, Map<ClassLoader, LoggerRepository> log4jRepositoryMap)
			throws ServletException {
		GatekeeperConfig gatekeeperConfig = null;

		if (log.isDebugEnabled()) {
			log.debug("Loading Gatekeeper configuration");
		}

		try {
			// Must run before the root dir is resolved, because resolveGatekeeperRootDir starts
			// from servletContextRealPath.
			if (this.servletContextRealPath == null) {
				resolveServletContextRealPath(filterConfig);
			}
			
			// Re-read on each call, unlike the cached paths. Its result is not consulted here;
			// callers read it through isGatekeeperEnabled.
			resolveGatkeeperEnabledSetting(filterConfig);

			if (this.gatekeeperRootDir == null) {
				resolveGatekeeperRootDir(filterConfig);
			}
			
			// Comes after the root dir, because the default lib locations are built under it.
			if (this.gatekeeperLibDir == null) {
				resolveGatekeeperLibDir(filterConfig);
			}

			// Throws if no config file is found. It sets both gatekeeperConfigFilename and
			// gatekeeperConfigDir, which the builder and the log4j lookup below rely on.
			resolveGatekeeperConfigFilename(filterConfig);

			initDepenencies();

			// Runs after the config file is located, so the log4j search can fall back to the
			// config dir.
			initLog4J(filterConfig, log4jRepositoryMap);

			// The builder receives the config directory, and build receives the full file path
			// resolved above.
			GatekeeperConfigBuilder gatekeeperConfigBuilder = new GatekeeperConfigBuilder(this.gatekeeperConfigDir);

			try {
				gatekeeperConfig = gatekeeperConfigBuilder.build(this.gatekeeperConfigFilename);
			} catch (Throwable e) {
				String fullpath = FileIOHelper.normalizePath(this.gatekeeperConfigDir + "/" + this.gatekeeperConfigFilename);
				String errorMessage = "Failed to load configuration from \"" + fullpath + "\": " + e.getMessage();
				log.fatal(errorMessage, e);
				throw new ServletException(errorMessage, e);
			}

			// A builder that returns null without throwing is treated the same as a parse failure.
			if (gatekeeperConfig == null) {
				String fullpath = FileIOHelper.normalizePath(this.gatekeeperConfigDir + "/" + this.gatekeeperConfigFilename);
				String errorMessage = "Failed to load configuration from \"" + fullpath + "\"";
				log.fatal(errorMessage);
				throw new ServletException(errorMessage);
			}

			Iterator<GatekeeperServiceConfig> it = gatekeeperConfig.getServiceConfigIterator();
			if (it != null) {
				while (it.hasNext()) {
					GatekeeperServiceConfig serviceConfig = it.next();
					for (CoreConfig coreConfig : serviceConfig.getAllCoreConfigs()) {
						// The variables are registered before expandSubstitutionVariables runs, so
						// references such as ${CONFIG_DIR} in a service's settings resolve to the
						// directories found above. ${DEP_DIR} may be null when no lib dir was
						// found.
						coreConfig.setProperty("ApplicationRootAbsolutePath", this.gatekeeperRootDir);
						coreConfig.setProperty("ConfigBaseAbsolutePath", this.gatekeeperConfigDir);
						coreConfig.registerSubstitutionVariable("${APPROOT_DIR}", this.gatekeeperRootDir);
						coreConfig.registerSubstitutionVariable("${CONFIG_DIR}", this.gatekeeperConfigDir);
						coreConfig.registerSubstitutionVariable("${DEP_DIR}", this.gatekeeperLibDir);
						// Substitution variables are expanded before system property references,
						// and both are done before the JSSE properties and WS-Trust client are set
						// up from the expanded values.
						coreConfig.expandSubstitutionVariables();
						coreConfig.expandSystemPropertyVariables();
						coreConfig.setJSSEProperties();
						coreConfig.initWSTrustClient();
					}
				}
			}

		} catch (Throwable e) {
			// Catches ServletExceptions from the inner steps too, so the caller sees them wrapped
			// once more under this message.
			String errorMessage = "Error while initializing gatekeeper: " + e.getMessage();
			log.fatal(errorMessage, e);
			throw new ServletException(errorMessage, e);
		}

		return gatekeeperConfig;
	}
	
	/**
	 * Only the values false, off, 0 and disabled, compared without case, turn the gatekeeper off.
	 * For example "OFF" disables it, while "no" or any unknown text leaves it enabled.
	 */
	private void resolveGatkeeperEnabledSetting(FilterConfig filterConfig) throws ServletException {
		// Check if the gatekeeper is off
		this.gatekeeperEnabled = true;
		String gatekeeperEnabledString = getConfigProperty(filterConfig, new String[] { "gatekeeper.enabled", "GatekeeperEnabled" });
		if (gatekeeperEnabledString != null) {
			if ("false".equalsIgnoreCase(gatekeeperEnabledString) || "off".equalsIgnoreCase(gatekeeperEnabledString)
					|| "0".equalsIgnoreCase(gatekeeperEnabledString) || "disabled".equalsIgnoreCase(gatekeeperEnabledString)) {
				this.gatekeeperEnabled = false;
				return;
			}
		}
	}

	/**
	 * Does nothing when filterConfig is null. servletContextRealPath stays unset unless an
	 * existing directory is found.
	 */
	private void resolveServletContextRealPath(FilterConfig filterConfig) throws ServletException {
		// Try to extract servlet context run-time path
		if (filterConfig != null) {
			// The path must be non-blank and name an existing directory after normalizing with a
			// trailing "/", or it is discarded.
			String realPath = filterConfig.getServletContext().getRealPath("");
			// Check to see if the directory exists!
			if (realPath == null || realPath.trim().length() == 0) {
				realPath = null;
			} else {
				realPath = realPath.trim();
				realPath = GatekeeperFilterLoaderHelper.normalizePath(realPath + "/");
				File f = new File(realPath);
				if (!f.isDirectory()) {
					realPath = null;
				}
			}
			
			// A ROOT_PATH init parameter overrides the container path, but only if it names an
			// existing directory; otherwise the container path is kept.
			String appRealPath = filterConfig.getInitParameter("ROOT_PATH");
			if (appRealPath != null) {
				appRealPath = appRealPath.trim();
			}
			if (appRealPath == null || appRealPath.length() == 0) {
				// do nothing
			} else {
				appRealPath = GatekeeperFilterLoaderHelper.normalizePath(appRealPath + "/");
				File f = new File(appRealPath);
				if (!f.isDirectory()) {
					// don't provide filter config root path
				} else {
					realPath = appRealPath;
				}
			}
			if (realPath != null) {
				this.servletContextRealPath = realPath;
				if (log.isDebugEnabled()) {
					log.debug("Gatekeeper root dir extracted from FilterConfig object: \"" + this.servletContextRealPath + "\"");
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Gatekeeper root dir not found on FilterConfig object");
				}
			}
		}
	}

	/**
	 * Later sources override earlier ones: the servlet context path first, then a filter init
	 * parameter that names an existing directory, then system properties only if nothing was found
	 * yet. The survivor is checked for existence and canonicalized with a trailing "/".
	 */
	private void resolveGatekeeperRootDir(FilterConfig filterConfig) {
		// Figure out the gatekeeper root directory
		this.gatekeeperRootDir = null;

		// Attempt to resolve the root dir from the servlet context path
		if (this.servletContextRealPath != null) {
			this.gatekeeperRootDir = this.servletContextRealPath;
			if (log.isTraceEnabled()) {
				log.trace("Gatekeeper root dir extracted from servlet context real path : \"" + this.gatekeeperRootDir + "\"");
			}
		}

		// extract from FilterConfig object
		if (filterConfig != null) {
			String propNameRootDir = null;
			// Try to root dir path with SSO prefix from filter config
			if (filterConfig.getInitParameter("gatekeeper.root.dir") != null) {
				propNameRootDir = "gatekeeper.root.dir";
			} else {
				// Root dir property with SWA prefix
				propNameRootDir = "GATEKEEPER_ROOT_PATH";
			}
			String filterConfigRootDir = filterConfig.getInitParameter(propNameRootDir);
			// Check to see if the directory exists!
			if (filterConfigRootDir == null || filterConfigRootDir.trim().length() == 0) {
				filterConfigRootDir = null;
			} else {
				filterConfigRootDir = filterConfigRootDir.trim();
				filterConfigRootDir = GatekeeperFilterLoaderHelper.normalizePath(filterConfigRootDir + "/");
				File f = new File(filterConfigRootDir);
				if (!f.isDirectory()) {
					// don't provide filter config root path
					filterConfigRootDir = null;
				}
			}
			if (filterConfigRootDir != null) {
				this.gatekeeperRootDir = filterConfigRootDir;
				if (log.isTraceEnabled()) {
					log.trace("Gatekeeper root dir extracted from FilterConfig object: \"" + this.gatekeeperRootDir + "\"");
				}
			}
		}

		// extract from system properties - only root dir path property needs to be
		// there!
		if (this.gatekeeperRootDir == null) {
			// Same name preference as for the filter config: gatekeeper.root.dir if the key
			// exists, otherwise GATEKEEPER_ROOT_PATH.
			Properties systemProperties = System.getProperties();
			String propNameRootDir = null;

			// Try to root dir path with SSO prefix from system properties
			if (systemProperties.containsKey("gatekeeper.root.dir")) {
				propNameRootDir = "gatekeeper.root.dir";
			} else {
				// Root dir property with SWA prefix
				propNameRootDir = "GATEKEEPER_ROOT_PATH";
			}

			if (systemProperties.containsKey(propNameRootDir)) {
				String systemGatekeeperRootDir = null;
				systemGatekeeperRootDir = systemProperties.getProperty(propNameRootDir);

				if (systemGatekeeperRootDir != null) {
					systemGatekeeperRootDir = systemGatekeeperRootDir.trim();
				}

				if (systemGatekeeperRootDir != null && systemGatekeeperRootDir.length() == 0) {
					systemGatekeeperRootDir = null;
				}

				// A blank value was turned to null above, so only a non-empty path reaches the
				// directory check; a missing directory is logged and ignored.
				if (systemGatekeeperRootDir != null) {
					systemGatekeeperRootDir = FileIOHelper.normalizePath(systemGatekeeperRootDir);
					File f = new File(systemGatekeeperRootDir);
					if (!f.isDirectory()) {
						log.warn("Gatekeeper root dir \"" + systemGatekeeperRootDir
								+ "\" does not physically exist. Ignoring it.");
						systemGatekeeperRootDir = null;
					}
					// Canonicalizes the path, falling back to the absolute path if
					// canonicalization throws IOException. Either way a trailing "/" is appended.
					if (systemGatekeeperRootDir != null && f != null) {
						try {
							systemGatekeeperRootDir = FileIOHelper.normalizePath(f.getCanonicalPath()) + "/";
						} catch (IOException e) {
							systemGatekeeperRootDir = FileIOHelper.normalizePath(f.getAbsolutePath()) + "/";
						}
					}
					if (systemGatekeeperRootDir != null) {
						this.gatekeeperRootDir = systemGatekeeperRootDir;
					}
					if (log.isTraceEnabled()) {
						log.trace("Gatekeeper root dir extracted from system properties: \"" + this.gatekeeperRootDir + "\"");
					}
				}
			}
		}

		// Check to see if it physically exists. Otherwise ignore it.
		if (this.gatekeeperRootDir != null) {
			// Final check applied to whichever source won, so a servlet context path that has
			// since vanished is also dropped. A null root dir disables every root-relative lookup
			// that follows.
			File f = new File(this.gatekeeperRootDir);
			if (!f.isDirectory()) {
				log.warn("Gatekeeper root dir \"" + this.gatekeeperRootDir
						+ "\" does not physically exist. Ignoring it.");
				this.gatekeeperRootDir = null;
			}
			if (this.gatekeeperRootDir != null && f != null) {
				try {
					this.gatekeeperRootDir = FileIOHelper.normalizePath(f.getCanonicalPath()) + "/";
				} catch (IOException e) {
					this.gatekeeperRootDir = FileIOHelper.normalizePath(f.getAbsolutePath()) + "/";
				}
			}
		}

		if (this.gatekeeperRootDir != null) {
			if (log.isDebugEnabled()) {
				log.debug("Using \"" + this.gatekeeperRootDir + "\" as gatekeeper root dir");
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Failed to resolve gatekeeper root dir - relative paths in further config elements will not be enabled");
			}
		}
	}

	/**
	 * A configured name is accepted only if it is an existing regular file. Otherwise the
	 * configured name is dropped and the default name is probed under the root dir,
	 * root/WEB-INF/alfssogatekeeper/conf and root/conf, in that order. Example: a missing
	 * configured "my.xml" leads to a probe of root/gatekeeper-services-config.xml, not
	 * root/my.xml.
	 */
	private void resolveGatekeeperConfigFilename(FilterConfig filterConfig) throws ServletException {
		// Configuration file resolution.
		boolean gatekeeperConfigFileFound = false;
		File gatekeeperConfigFile = null;
		
		String gatekeeperConfigFilename = getConfigProperty(filterConfig, new String[] { "gatekeeper.config.filename", "GatekeeperConfigFile" });
		if (StringHelper.isNotBlank(gatekeeperConfigFilename)) {
			gatekeeperConfigFilename = FileIOHelper.normalizePath(gatekeeperConfigFilename);
			gatekeeperConfigFile = new File(gatekeeperConfigFilename);
			gatekeeperConfigFileFound = gatekeeperConfigFile.exists() && gatekeeperConfigFile.isFile();
		}

		if (!gatekeeperConfigFileFound) {
			gatekeeperConfigFilename = "gatekeeper-services-config.xml";
		}

		if (!gatekeeperConfigFileFound) {
			// Try to resolve the location of configuration file
			// relative to the gatekeeper root dir

			if (this.gatekeeperRootDir != null) {
				// These probes run only when a root dir was resolved. Without one, the search ends
				// here and the method throws below.
				String gatekeeperConfigFilenameNew = FileIOHelper.normalizePath(this.gatekeeperRootDir + '/' + gatekeeperConfigFilename);
				if (log.isDebugEnabled()) {
					log.debug("Trying \"" + gatekeeperConfigFilenameNew + "\"");
				}
				gatekeeperConfigFile = new File(gatekeeperConfigFilenameNew);
				gatekeeperConfigFileFound = gatekeeperConfigFile.exists() && gatekeeperConfigFile.isFile();
				if (gatekeeperConfigFileFound) {
					gatekeeperConfigFilename = gatekeeperConfigFilenameNew;
				}

				if (!gatekeeperConfigFileFound) {
					// Look inside the WEB-INF conf folder under the gk root
					gatekeeperConfigFilenameNew = FileIOHelper.normalizePath(this.gatekeeperRootDir + '/'
							+ "/WEB-INF/alfssogatekeeper/conf"
							+ '/' + gatekeeperConfigFilename);
					if (log.isDebugEnabled()) {
						log.debug("Configuration file \"" + gatekeeperConfigFilename + "\" not found. Trying \""
								+ gatekeeperConfigFilenameNew + "\"");
					}
					gatekeeperConfigFile = new File(gatekeeperConfigFilenameNew);
					gatekeeperConfigFileFound = gatekeeperConfigFile.isFile();
					if (gatekeeperConfigFileFound) {
						gatekeeperConfigFilename = gatekeeperConfigFilenameNew;
					}
				}

				if (!gatekeeperConfigFileFound) {
					// Look inside conf folder under the gk root
					gatekeeperConfigFilenameNew = FileIOHelper.normalizePath(this.gatekeeperRootDir + '/'
							+ "/conf" + '/' + gatekeeperConfigFilename);
					if (log.isDebugEnabled()) {
						log.debug("Configuration file \"" + gatekeeperConfigFilename + "\" not found. Trying \"" + gatekeeperConfigFilenameNew + "\"");
					}
					gatekeeperConfigFile = new File(gatekeeperConfigFilenameNew);
					gatekeeperConfigFileFound = gatekeeperConfigFile.isFile();
					if (gatekeeperConfigFileFound) {
						gatekeeperConfigFilename = gatekeeperConfigFilenameNew;
					}
				}
			}
		} else { 
			if (log.isTraceEnabled()) {
				log.trace("Using configuration file \"" + gatekeeperConfigFilename + "\"");
			}
		}

		// Failing to find any config file is fatal for the whole load.
		if (!gatekeeperConfigFileFound) {
			// Notify the user/throw exception
			String errorMessage = "Configuration file: \"" + gatekeeperConfigFilename + "\" does not exist";
			log.fatal(errorMessage);
			throw new ServletException(errorMessage);
		}

		this.gatekeeperConfigFilename = gatekeeperConfigFilename;

		if (log.isDebugEnabled()) {
			log.debug("Loading configuration from \"" + gatekeeperConfigFilename + "\"");
		}

		// store config base directory (absolute path, normalized and with trailing '/')
		try {
			// The parent directory is taken from the absolute file, so a relative file name still
			// yields an absolute directory. The canonical form is preferred, with the absolute
			// form used if canonicalization throws.
			this.gatekeeperConfigDir = FileIOHelper.normalizePath(gatekeeperConfigFile.getAbsoluteFile().getParentFile().getCanonicalPath() + "/");
		} catch (IOException e) {
			this.gatekeeperConfigDir = FileIOHelper.normalizePath(gatekeeperConfigFile.getAbsoluteFile().getParentFile().getAbsolutePath() + "/");
		}

		gatekeeperConfigFilename = gatekeeperConfigFile.getName();
	}

	/**
	 * A configured path that is not an existing directory is retried in order: as root+path, then
	 * root/WEB-INF/alfssogatekeeper/lib, then root/lib. With no configured path, only the last two
	 * are tried. A null result is allowed and only logged; it leaves ${DEP_DIR} unset.
	 */
	private void resolveGatekeeperLibDir(FilterConfig filterConfig) {
		// Resolve dependencies location
		gatekeeperLibDir = getConfigProperty(filterConfig, new String[] { "gatekeeper.lib.dir",
				"GatekeeperDependenciesDir" });

		// Trimming and blank-to-null make an empty gatekeeper.lib.dir behave like an unset one, so
		// the root-based defaults are tried instead.
		if (gatekeeperLibDir != null) {
			gatekeeperLibDir = gatekeeperLibDir.trim();
		}

		if (gatekeeperLibDir != null && gatekeeperLibDir.length() == 0) {
			gatekeeperLibDir = null;
		}

		if (gatekeeperLibDir != null) {
			if (log.isDebugEnabled()) {
				log.debug("Extracted binaries location \"" + gatekeeperLibDir + "\" from configuration");
			}
		} else if (gatekeeperLibDir == null && this.gatekeeperRootDir != null) {
			// Try to use gatekeeper root dir as base for deriving in the following order:
			// - WEB-INF/alfssogatekeeper/lib
			// - lib
			gatekeeperLibDir = this.gatekeeperRootDir + '/' + "/WEB-INF/alfssogatekeeper/lib";
			// The WEB-INF/alfssogatekeeper/lib default is preferred over root/lib, and a default
			// is kept only if it exists as a directory.
			gatekeeperLibDir = GatekeeperFilterLoaderHelper.normalizePath(gatekeeperLibDir);
			File f = new File(gatekeeperLibDir);
			if (!f.exists() || !f.isDirectory()) {
				gatekeeperLibDir = this.gatekeeperRootDir + '/' + "/lib";
				gatekeeperLibDir = GatekeeperFilterLoaderHelper.normalizePath(gatekeeperLibDir);
				f = new File(gatekeeperLibDir);
				if (!f.exists() || !f.isDirectory()) {
					gatekeeperLibDir = null;
				}
			}
			if (log.isTraceEnabled() && gatekeeperLibDir != null) {
				log.trace("Library dir is not specified, using gatekeeper root dir to try default location: \""
						+ gatekeeperLibDir + "\"");
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Library dir not specified and cannot try defaults");
			}
		}

		if (gatekeeperLibDir == null) {
			log.warn("Failed to resolve bin directory. Cannot continue loading SSO gatekeeper");
		}

		// Runs for both configured and default paths. A default that was already verified passes
		// straight to canonicalization.
		if (gatekeeperLibDir != null) {
			File f = null;
			f = new File(gatekeeperLibDir);
			if (!f.exists() || !f.isDirectory()) {

				// If path was not specified as absolute, treat it as relative
				if (this.gatekeeperRootDir != null) {
					// Treats the configured value as relative to the root dir before falling back
					// to the two standard subdirectories.
					log.warn("Library dir not found: \"" + gatekeeperLibDir + "\"");
					if (log.isDebugEnabled()) {
						log.debug("Using gatekeeper root dir \"" + this.gatekeeperRootDir + "\" and \""
								+ gatekeeperLibDir + "\" as relative path: \""
								+ FileIOHelper.normalizePath(this.gatekeeperRootDir + "/" + gatekeeperLibDir + "/")
								+ "\"");
					}
					gatekeeperLibDir = FileIOHelper.normalizePath(this.gatekeeperRootDir + "/" + gatekeeperLibDir
							+ "/");
					f = new File(gatekeeperLibDir);
					if (!f.exists() || !f.isDirectory()) {
						log.warn("Library dir not found: \"" + gatekeeperLibDir + "\"");
						if (log.isDebugEnabled()) {
							log.debug("Using gatekeeper root dir \""
									+ this.gatekeeperRootDir
									+ "\" and \""
									+ "/WEB-INF/alfssogatekeeper/lib"
									+ "\" as relative path: \""
									+ FileIOHelper.normalizePath(this.gatekeeperRootDir + "/"
											+ "/WEB-INF/alfssogatekeeper/lib" + "/")
									+ "\"");
						}
						gatekeeperLibDir = FileIOHelper.normalizePath(this.gatekeeperRootDir
								+ "/"
								+ "/WEB-INF/alfssogatekeeper/lib"
								+ "/");
						f = new File(gatekeeperLibDir);
						if (!f.exists() || !f.isDirectory()) {
							log.warn("Library dir not found: \"" + gatekeeperLibDir + "\"");
							if (log.isDebugEnabled()) {
								log.debug("Using gatekeeper root dir \"" + this.gatekeeperRootDir + "\" and \"" + "/lib" + "\" as relative path: \"" + FileIOHelper.normalizePath(this.gatekeeperRootDir + "/" + "/lib" + "/") + "\"");
							}
							// Last candidate; if root/lib is missing too, both the path and the
							// file are cleared, so nothing is canonicalized.
							gatekeeperLibDir = FileIOHelper.normalizePath(this.gatekeeperRootDir + "/" + "/lib" + "/");
							f = new File(gatekeeperLibDir);
							if (!f.exists() || !f.isDirectory()) {
								log.warn("Library dir not found: \"" + gatekeeperLibDir + "\"");
								gatekeeperLibDir = null;
								f = null;
							}
						}
					}
				}
			}

			// Produces a canonical path with a trailing "/", or the absolute path if
			// canonicalization throws IOException.
			if (f != null) {
				try {
					gatekeeperLibDir = FileIOHelper.normalizePath(f.getCanonicalPath()) + "/";
				} catch (IOException e) {
					gatekeeperLibDir = FileIOHelper.normalizePath(f.getAbsolutePath()) + "/";
				}
			}
		}

		if (gatekeeperLibDir != null) {
			if (log.isDebugEnabled()) {
				log.debug("Using gatkeeper lib dir: \"" + gatekeeperLibDir + "\"");
			}
		} else {
			log.warn("Failed to resolve gatekeeper lib directory. Gatekeeper will be loaded from default classpath");
		}
	}

	/**
	 * Skips everything when use-repo-selector is false. Otherwise it looks for the properties file
	 * at the given path, then under the root dir, the config dir and the lib dir. If none is a
	 * file, it loads "log4j.properties" from the classpath instead.
	 */
	private void initLog4J(FilterConfig filterConfig, Map<ClassLoader, LoggerRepository> log4jRepositoryMap) throws SSOException {
		String log4jUseRepoSelectorString = getConfigProperty(filterConfig, "gatekeeper.log4j.use-repo-selector");
		// true is passed as the default, so an absent property keeps the repository selector on.
		boolean log4jUseRepoSelector = SSOHelper.toBoolean(log4jUseRepoSelectorString, true);

		if (log.isDebugEnabled()) {
			log.debug("Configuration property resolved: gatekeeper.log4j.use-repo-selector="
					+ log4jUseRepoSelector);
		}

		if (!log4jUseRepoSelector) {
			// do nothing else
			return;
		}

		String log4jCreateNewRepoString = getConfigProperty(filterConfig, "gatekeeper.log4j.create-new-repo");
		// Also passed with true as its default; it is forwarded to the selector as its
		// create-new-repo flag.
		boolean log4jCreateNewRepo = SSOHelper.toBoolean(log4jCreateNewRepoString, true);

		if (log.isTraceEnabled()) {
			log.trace("Configuration property resolved: gatekeeper.log4j.create-new-repo=" + log4jCreateNewRepo);
		}

		String log4jPropertiesFile = getConfigProperty(filterConfig, "gatekeeper.log4j.properties.filename");
		if (log.isTraceEnabled()) {
			log.trace("Configuration property resolved: gatekeeper.log4j.properties.filename="
					+ log4jPropertiesFile);
		}
		if (StringHelper.isNotBlank(log4jPropertiesFile)) {
			log4jPropertiesFile = FileIOHelper.normalizePath(log4jPropertiesFile);
		}

		// When no file name is configured, the relative name log4j.properties is searched, first
		// against the working directory and then in the directories below.
		if (StringHelper.isBlank(log4jPropertiesFile)) {
			log4jPropertiesFile = "log4j.properties";
			log4jPropertiesFile = FileIOHelper.normalizePath(log4jPropertiesFile);
		}

		if (log.isDebugEnabled()) {
			log.debug("Attempting to load log4j settings from " + log4jPropertiesFile);
		}

		Log4JRepositorySelector.Location loc = Log4JRepositorySelector.Location.FILESYSTEM;

		// first check the path that was provided
		File f = new File(log4jPropertiesFile);
		// Each fallback runs only while no candidate has matched yet, so the first directory
		// holding the file wins.
		if (!f.isFile()) {
			// next attempt: gatekeeper root dir
			String alternativeFilePath = null;
			if (alternativeFilePath == null && this.gatekeeperRootDir != null) {
				alternativeFilePath = this.gatekeeperRootDir + "/" + log4jPropertiesFile;
				alternativeFilePath = FileIOHelper.normalizePath(this.gatekeeperRootDir + "/" + log4jPropertiesFile);

				if (log.isDebugEnabled()) {
					log.debug("Attempting to load log4j settings from " + alternativeFilePath);
				}

				f = new File(alternativeFilePath);
				if (!f.isFile()) {
					alternativeFilePath = null;
				}
			}

			// try looking at the gatekeeper config dir
			if (alternativeFilePath == null && this.gatekeeperConfigDir != null) {
				// The config dir is known at this point because initLog4J runs after
				// resolveGatekeeperConfigFilename in load.
				alternativeFilePath = this.gatekeeperConfigDir + "/" + log4jPropertiesFile;
				alternativeFilePath = FileIOHelper.normalizePath(this.gatekeeperConfigDir + "/"
						+ log4jPropertiesFile);

				if (log.isDebugEnabled()) {
					log.debug("Attempting to load log4j settings from " + alternativeFilePath);
				}

				f = new File(alternativeFilePath);
				if (!f.isFile()) {
					alternativeFilePath = null;
				}
			}

			// try the gk lib dir
			if (alternativeFilePath == null && gatekeeperLibDir != null) {
				// gatekeeperLibDir may be null when no lib directory was found, in which case this
				// last fallback is skipped.
				alternativeFilePath = gatekeeperLibDir + "/" + log4jPropertiesFile;
				alternativeFilePath = FileIOHelper.normalizePath(gatekeeperLibDir + "/" + log4jPropertiesFile);

				if (log.isDebugEnabled()) {
					log.debug("Attempting to load log4j settings from " + alternativeFilePath);
				}

				f = new File(alternativeFilePath);
				if (!f.isFile()) {
					alternativeFilePath = null;
				}
			}

			// A null here means every file system candidate failed, and that switches the lookup
			// to the classpath below.
			if (alternativeFilePath != null) {
				log4jPropertiesFile = alternativeFilePath;
			} else {
				log4jPropertiesFile = null;
			}
		}

		// Covers only the case where no file was found; loc stays FILESYSTEM whenever a real file
		// matched.
		if (StringHelper.isBlank(log4jPropertiesFile)) {
			if (log.isDebugEnabled()) {
				log.debug("log4j config file not specified found. Will try loading the default log4j.properties from classpath.");
			}
			loc = Log4JRepositorySelector.Location.CLASSPATH;
			log4jPropertiesFile = "log4j.properties";
		}

		if (log.isDebugEnabled()) {
			log.debug("Initilizing log4j: file=" + log4jPropertiesFile + "; loc=" + (loc == Log4JRepositorySelector.Location.CLASSPATH ? "classpath; " : "file system; ") + "create new repo=" + log4jCreateNewRepo);
		}

		// The caller's repository map is passed through to the shared selector instance; it is
		// null when called through the no-argument load.
		try {
			Log4JRepositorySelector log4JRepositorySelector = Log4JRepositorySelector.getInstance();
			log4JRepositorySelector.init(log4jRepositoryMap, log4jPropertiesFile, loc, log4jCreateNewRepo);
		} catch (Exception e) {
			// Raised as SSOException, which load's outer handler turns into a ServletException.
			String errorMessage = "Error initalizing log4j: " + e.getMessage();
			log.error(errorMessage);
			throw new SSOException(errorMessage, e);
		}
	}
	
	/**
	 * Reflects only the most recent load call; it is true before any load.
	 */
	public boolean isGatekeeperEnabled() {
		return this.gatekeeperEnabled;
	}
	
	/**
	 * A non-null value set before load is used as is, skipping resolution and the directory check
	 * that resolveGatekeeperRootDir applies.
	 */
	public void setGatekeeperRootDir(String gatekeeperRootDir) {
		this.gatekeeperRootDir = gatekeeperRootDir;
	}
	
	public String getGatekeeperRootDir() {
		return gatekeeperRootDir;
	}
	
	/**
	 * A non-null value set before load bypasses lib dir resolution entirely.
	 */
	public void setGatekeeperLibDir(String gatekeeperLibDir) {
		this.gatekeeperLibDir = gatekeeperLibDir;
	}
	
	public String getGatekeeperLibDir() {
		return gatekeeperLibDir;
	}
	
	/**
	 * Overwritten by the next load, which always resolves the config file again.
	 */
	public void setGatekeeperConfigDir(String gatekeeperConfigDir) {
		this.gatekeeperConfigDir = gatekeeperConfigDir;
	}
	
	public String getGatekeeperConfigDir() {
		return gatekeeperConfigDir;
	}
	
	/**
	 * Also overwritten by the next load; it holds the full file path rather than a bare name.
	 */
	public void setGatekeeperConfigFilename(String gatekeeperConfigFilename) {
		this.gatekeeperConfigFilename = gatekeeperConfigFilename;
	}
	
	public String getGatekeeperConfigFilename() {
		return gatekeeperConfigFilename;
	}
	
	/**
	 * A non-null value set before load stops the servlet context and ROOT_PATH lookup, and it
	 * becomes the starting point for the root dir.
	 */
	public void setServletContextRealPath(String servletContextRealPath) {
		this.servletContextRealPath = servletContextRealPath;
	}
	
	public String getServletContextRealPath() {
		return servletContextRealPath;
	}
}
