/*
 * Loads a gatekeeper filter implementation by class name through a separate class loader built
 * from a library directory, and forwards servlet filter calls to it. Initialization resolves
 * settings in a fixed order: application real path, enabled switch, root directory, library
 * directory, class loader, instance creation and init, and finally the SPI switch. Each resolved
 * value is kept in an instance field that later steps read, so this order must be kept. Every call
 * into the implementation temporarily makes its class loader the thread context class loader and
 * then restores the caller's loader. After initialization the loader registers itself in
 * GatekeeperFilterLoaderRegistry, keyed by the application real path for container init or by null
 * for API init.
 */
package org.eclipse.alf.security.sso.server.gatekeeper.filterloader;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.server.gatekeeper.GatekeeperFilter;

/**
 * Servlet filter that loads the GatekeeperFilterImpl implementation through a dedicated class loader
 * and delegates the filtering to it.
 */
public class GatekeeperFilterLoader implements Filter
{
    /** Log object */
    private static final Logger log = Logger.getLogger(GatekeeperFilterLoader.class);

    /** Enablement setting */
    private static final String PROPNAME_ENABLED = "gatekeeper.enabled";
    /**
     * Legacy name for the enabled switch. It is consulted only when the new name yields null.
     */
    private static final String PROPNAME_ENABLED_OLD = "GatekeperEnabled";
    
    /** Libraries dir relative nsetting */
    private static final String PROPNAME_LIB_DIR = "gatekeeper.lib.dir";
    /**
     * Legacy name for the library directory. It is consulted only when gatekeeper.lib.dir yields
     * null.
     */
    private static final String PROPNAME_LIB_DIR_OLD = "GatekeeperDependenciesDir";
    /**
     * First default library location. It is tried under the root directory when no library
     * directory is configured, and again as the last fallback when a configured one cannot be
     * found.
     */
    private static final String DEFAULT_LIBDIR_RELPATH1 = "/WEB-INF/alfssogatekeeper/lib";
    /**
     * Second default library location under the root directory. It is tried only when the first
     * default is not an existing directory.
     */
    private static final String DEFAULT_LIBDIR_RELPATH2 = "/lib";
    
    /** Gatekeeper root path - resolved in the servlet init or system properties ONLY */
    private static final String PROPNAME_ROOT_DIR = "gatekeeper.root.dir";
    /**
     * Legacy name for the root directory. Unlike the other settings, the root directory is read
     * directly from init parameters or system properties, not through getConfigProperty, so it
     * gets no system-property expansion.
     */
    private static final String PROPNAME_ROOT_DIR_OLD = "GATEKEEPER_ROOT_PATH";
    
    /** Reference to application root path (within servlet context) */
    private static final String APPLICATION_ROOT_PATH = "ROOT_PATH";
    
    /** SPI factory configuration switch */
    private static final String PROPNAME_SPI_ENABLED = "gatekeeper.spi.enabled";
    
    /** Filter implementation class name to be loaded from a custom class loader */
    private static final String GATEKEEPER_FILTER_CLASSNAME = "org.eclipse.alf.security.sso.server.gatekeeper.GatekeeperFilterImpl";
    
    /**
     * Gatekeper filter init source identifier.
     */
    public static enum InitSource
    {
        /** Unknown source */
        UNKNOWN,
        
        /** Servlet container */
        SERVLET_CONTAINER,
        
        /** API */
        API
    }

    /** General enabled-disabled switch */
    private boolean gatekeeperEnabled = true;
    
    /** Reference to the actual SSO filter implementation loaded by the classloader */
    private GatekeeperFilter gatekeeperFilter = null;
    
    /** Classload to load and execute the implementation */
    private ClassLoader gatekeeperClassLoader = null;
    
    /** Gerkeeper root dir */
    private String gatekeeperRootDir = null;
    
    /** Libraries dir location */
    private String gatekeeperLibDir = null;
    
    /** Servlet context real path */
    private String servletContextRealPath = null;
    
    /** Filter init source */
    private InitSource initSource = InitSource.UNKNOWN;
    
    /** SPI factory enabled switch */
    private boolean spiFactoryEnabled = true;
    
    /**
     * Reset all settings to their defaults
     */
    public void reset()
    {
        // Only clears the fields and does not shut anything down. initInternal calls destroy()
        // first, so the old implementation is shut down through its own class loader before its
        // references are dropped here.
        gatekeeperEnabled = true;
        gatekeeperFilter = null;
        gatekeeperClassLoader = null;
        gatekeeperRootDir = null;
        gatekeeperLibDir = null;
        servletContextRealPath = null;
        initSource = InitSource.UNKNOWN;
        spiFactoryEnabled = true;
    }
    
    /* (non-Javadoc)
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {
        // The whole guarded block runs only when debug logging is on, so message building costs
        // nothing otherwise.
        if (log.isDebugEnabled() == true)
        {
            log.debug("Initializing SSO Gatekeeper. Initialization routine called from servlet container");
        }
        
        // resolve servlet context real path
        String realPath = null;
        
        // A null FilterConfig leaves realPath null, which leads to the ServletException below.
        // Container initialization therefore needs a config that resolves to an existing
        // directory.
        if (filterConfig != null)
        {
            realPath = filterConfig.getServletContext().getRealPath(""); //$NON-NLS-1$
            
            if (realPath == null || realPath.trim().length() == 0)
            {
                realPath = null;
            }
            else
            {
                realPath = realPath.trim();
                // A trailing slash is appended before normalizing, so the registry key has the
                // same shape as servletContextRealPath computed in resolveServletContextRealPath.
                realPath = GatekeeperFilterLoaderHelper.normalizePath(realPath + "/"); //$NON-NLS-1$
                
                if (new File(realPath).isDirectory() == false)
                {
                    realPath = null;
                }
            }
            
            // An explicit ROOT_PATH init parameter wins over the container's real path, but only
            // when it names an existing directory. For example, ROOT_PATH=/srv/app is used only if
            // /srv/app is a directory, otherwise the container path stays.
            String appRealPath = filterConfig.getInitParameter(APPLICATION_ROOT_PATH);
            
            if (appRealPath != null)
            {
                appRealPath = appRealPath.trim();
            }
            
            if (appRealPath != null && appRealPath.length() > 0)
            {
                appRealPath = GatekeeperFilterLoaderHelper.normalizePath(appRealPath + "/"); //$NON-NLS-1$
                
                if (new File(appRealPath).isDirectory() == true)
                {
                    realPath = appRealPath;
                }
            }
        }
        
        // Fails before any implementation is loaded, so a container without a resolvable path
        // never gets a gatekeeper instance or a registry entry.
        if (realPath == null)
        {
            String errorMessage = "Failed to resolve application real path";
            log.fatal(errorMessage);
            throw new ServletException(errorMessage);
        }
        
        if (log.isDebugEnabled() == true)
        {
            log.debug("Using application real path \"" + realPath + "\"");
        }
        
        // do init
        initInternal(filterConfig, InitSource.SERVLET_CONTAINER);
        
        // attach the created filter instance to the registry
        GatekeeperFilterLoaderRegistry gatekeeperFilterLoaderRegistry = GatekeeperFilterLoaderRegistry.getInstance();
        // Registration happens only after initInternal returns. If initialization throws, no
        // registry entry is added for this path.
        gatekeeperFilterLoaderRegistry.put(realPath, this);
    }
    
    /**
     * Gatekeper initialization without FilterConfig object.<br/>
     * When used, the filter configuration is loaded from system properties.
     * @throws ServletException 
     */
    public void init() throws ServletException
    {
        if (log.isDebugEnabled() == true)
        {
            log.debug("Initializing SSO Gatekeeper. Initialization routine called from API");
        }
        
        // do init
        initInternal(null, InitSource.API);
        
        // attach the created filter instance to the registry
        GatekeeperFilterLoaderRegistry gatekeeperFilterLoaderRegistry = GatekeeperFilterLoaderRegistry.getInstance();
        // API initialization registers under a null key, separate from any container instance
        // registered under its real path.
        gatekeeperFilterLoaderRegistry.put(null, this);
    }
    
    /**
     * Shared initialization for both entry points. Repeating an API init on an API-initialized
     * instance returns early. A container init after an API init first destroys and resets the old
     * state. Any other earlier state is not destroyed here; its fields are simply overwritten by
     * the steps below.
     */
    private void initInternal(FilterConfig filterConfig, InitSource initSource) throws ServletException
    {
        // check args
        if (initSource == InitSource.UNKNOWN)
        {
            String errorMessage = "Invalid init source specified";
            log.fatal(errorMessage);
            throw new IllegalArgumentException(errorMessage);
        }
        
        // If necessary - destroy any previous initialization. The destroying of the old SSO Gatekeeper
        // instance is done from the same classloader that was used for its creation/initialization
        if (getInitSource() == InitSource.API)
        {
            // newly initalized from API - this will overwrite the old instance - there is no reason to
            // perform initialization procedure at all
            if (initSource == InitSource.API)
            {
                // The fields from the earlier API init stay untouched, but the caller still
                // re-registers this instance afterwards.
                return;
            }
            
            // destroy old instance and reload all config data
            destroy();
            // destroy() must run before reset(), because destroy needs the old gatekeeperFilter
            // and gatekeeperClassLoader references that reset clears.
            reset();
        }
        
        // resolve servlet context real path
        resolveServletContextRealPath(filterConfig);

        // SSO Gatekeeper enablement
        resolveGatkeeperEnabledSetting(filterConfig);
        
        // resolve root directory
        resolveGatekeeperRootDir(filterConfig);
        
        // resolve lib directory
        resolveGatekeeperLibDir(filterConfig);
        
        // create SSO Gatekeeper class loader
        createGatekeeperClassLoader();
        
        // load, create and initialize SSO Gatekper
        createGatekeeperInstance();
        // Requires the class loader and instance created just above. The SPI switch is resolved
        // only after this call, so during the implementation's init, isSPIFactoryEnabled still
        // returns the value left from the field initializer or reset().
        initGatekeeper(filterConfig);
        
        // SPI factory enablement
        resolveGatkeeperSPIEnabledSetting(filterConfig);
        
        // set initialization source
        this.initSource = initSource;
        
        // output log message
        if (log.isInfoEnabled() == true)
        {
            // For example, a container init with real path /app/ and the gatekeeper enabled
            // produces: Created SSO Gatekeeper for "/app/" (filter,enabled).
            StringBuilder sb = new StringBuilder();
            sb.append("Created SSO Gatekeeper");
            
            if (servletContextRealPath != null)
            {
                sb.append(" for \"").append(servletContextRealPath).append("\"");
            }
            else
            {
                sb.append(" with no servlet path specified");
            }
            
            sb.append(" (");
            
            if (initSource == InitSource.API)
            {
                sb.append("API,");
            }
            else if (initSource == InitSource.SERVLET_CONTAINER)
            {
                sb.append("filter,");
            }
            else if (initSource == InitSource.UNKNOWN)
            {
                sb.append("unknown,");
            }
            else
            {
                sb.append("?,");
            }
            
            if (isGatekeeperEnabled() == true)
            {
                sb.append("enabled)");
            }
            else
            {
                sb.append("disabled)");
            }
            
            // Container initialization is reported at info level and API initialization only at
            // debug level. Both sit inside the info-enabled check above.
            if (initSource == InitSource.SERVLET_CONTAINER)
            {
                log.info(sb.toString());
            }
            else
            {
                log.debug(sb.toString());
            }
        }
    }
    
    /**
     * doFilter() with an explicit request type, delegated to the SSO Gatekeeper implementation
     * @param request
     * @param response
     * @param chain
     * @param requestType
     * @throws IOException
     * @throws ServletException
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain,
            GatekeeperFilter.RequestType requestType) throws IOException, ServletException
    {
        // Even when disabled, an implementation instance was created during init. This switch only
        // decides whether requests reach it.
        if (gatekeeperEnabled == true)
        {
            // switch to gatekeeper classloader
            final ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
            // The implementation runs with its own loader as context loader. The caller's original
            // loader is passed along as the last argument so the implementation can still reach
            // it.
            Thread.currentThread().setContextClassLoader(gatekeeperClassLoader);
            
            // The finally block restores the caller's context loader even when the implementation
            // throws, so container threads are not left pointing at the gatekeeper loader.
            try
            {
                // delegate to gatekeeper
                gatekeeperFilter.doFilter(request, response, chain, requestType, contextClassLoader);
            }
            finally
            {
                // switch back to original classloader
                Thread.currentThread().setContextClassLoader(contextClassLoader);
            }
        }
        else
        {
            // gatekeeper disabled - pass the request on unchanged
            chain.doFilter(request, response);
        }
    }
    
    /**
     * doFilter() to perform request authentication.
     * @param request
     * @param response
     * @param chain
     * @throws IOException
     * @throws ServletException
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException
    {
        // Same delegation as the overload above, but without an explicit request type, so the
        // implementation's four-argument doFilter is used.
        if (gatekeeperEnabled == true)
        {
            // switch to gatekeeper classloader
            final ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(gatekeeperClassLoader);
            
            try
            {
                // delegate to gatekeeper
                gatekeeperFilter.doFilter(request, response, chain, contextClassLoader);
            }
            finally
            {
                // switch back to original classloader
                Thread.currentThread().setContextClassLoader(contextClassLoader);
            }
        }
        else
        {
            // gatekeeper disabled - pass the request on unchanged
            chain.doFilter(request, response);
        }
    }
    
    /* (non-Javadoc)
     * @see javax.servlet.Filter#destroy()
     */
    public void destroy()
    {
        // Delegation happens whenever both the loader and the instance exist, whether or not the
        // gatekeeper is enabled. Otherwise this method does nothing.
        if (gatekeeperFilter != null)
        {
            // Delegation happens only when both references exist. An instance that never completed
            // class loader and instance creation is therefore left alone.
            if (gatekeeperClassLoader != null)
            {
                if (gatekeeperFilter != null)
                {
                    if (log.isInfoEnabled() == true)
                    {
                        StringBuilder sb = new StringBuilder();
                        sb.append("SSO Gatekeeper");
                        
                        if (servletContextRealPath != null)
                        {
                            sb.append(" for \"").append(servletContextRealPath).append("\"");
                        }
                        
                        sb.append(" is shutting down");
                        log.info(sb.toString());
                    }
                    
                    // switch to gatekeeper classloader
                    final ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
                    // The implementation is shut down under the same loader that created and
                    // initialized it. The caller's loader is restored straight after the call.
                    Thread.currentThread().setContextClassLoader(gatekeeperClassLoader);
                    
                    // delegate to gatekeeper
                    gatekeeperFilter.destroy();
                    
                    // switch back to original classloader
                    Thread.currentThread().setContextClassLoader(contextClassLoader);
                }
            }
        }
    }
    
    /**
     * Get property from filter config or System properties. The names will be checked in the order specified.
     * @param filterConfig
     * @param propnames
     * @return the property value
     */
    private String getConfigProperty(FilterConfig filterConfig, String[] propnames)
    {
        // A null or empty name list yields null, which callers treat as "not configured".
        if (propnames == null || propnames.length == 0)
        {
            return null;
        }
        
        // Names are tried in array order and the first non-null value wins. For example, if
        // gatekeeper.enabled is set even to an empty string, GatekeperEnabled is never consulted.
        for (String propname : propnames)
        {
            String result = getConfigProperty(filterConfig, propname);
            
            if (result != null)
            {
                return result;
            }
        }
        
        return null;
    }
    
    /**
     * Get property from filter config or System properties.
     * @param filterConfig
     * @param propname
     * @return the property value, system properties taking precedence
     */
    private String getConfigProperty(FilterConfig filterConfig, String propname)
    {
        String result = null;
        
        // With a null FilterConfig, as in API initialization, only system properties can supply
        // the value.
        if (filterConfig != null)
        {
            result = filterConfig.getInitParameter(propname);
            
            if (result != null && log.isTraceEnabled() == true)
            {
                log.trace("Extracted " + propname + "=" + result + " from FilterConfig object");
            }
        }
        
        Properties systemProperties = System.getProperties();
        
        // A system property overrides an init parameter of the same name. For example, init
        // parameter gatekeeper.spi.enabled=true combined with -Dgatekeeper.spi.enabled=off yields
        // off.
        if (systemProperties.containsKey(propname) == true && System.getProperty(propname) != null)
        {
            result = System.getProperty(propname);
            
            if (log.isTraceEnabled() == true)
            {
                log.trace("Extracted " + propname + "=" + result + " from system properties");
            }
        }
        
        if (result != null)
        {
            // Expansion is applied only to non-null values, after choosing between the init
            // parameter and the system property.
            result = GatekeeperFilterLoaderHelper.expandSystemProperties(result);
        }
        
        if (log.isTraceEnabled() == true)
        {
            log.trace("Extracted " + propname + "=" + result + " from configuration");
        }
        
        return result;
    }
    
    /**
     * Resolve the SSO Gatekeeper enabled-disabled setting.
     * @param filterConfig
     * @return The gatekeper enabled-disabled setting
     * @throws ServletException
     */
    private boolean resolveGatkeeperEnabledSetting(FilterConfig filterConfig) throws ServletException
    {
        // Resets to enabled before reading, so each initialization starts from the default rather
        // than from a previous run's value.
        gatekeeperEnabled = true;
        
        String gatekeeperEnabledString = getConfigProperty(filterConfig,
            new String[]{PROPNAME_ENABLED, PROPNAME_ENABLED_OLD});

        // Only false, off, 0 and disabled, compared ignoring case, turn the gatekeeper off. For
        // example, "OFF" disables it, while "no" or "" leave it enabled.
        if (gatekeeperEnabledString != null &&
                ("false".equalsIgnoreCase(gatekeeperEnabledString) == true ||
                        "off".equalsIgnoreCase(gatekeeperEnabledString) == true ||
                        "0".equalsIgnoreCase(gatekeeperEnabledString) == true ||
                        "disabled".equalsIgnoreCase(gatekeeperEnabledString) == true))
        {
            gatekeeperEnabled = false;
        }
        
        return gatekeeperEnabled;
    }
    
    /**
     * Resolve the SPI factory enabled-disabled setting.
     * @param filterConfig
     * @throws ServletException
     */
    private void resolveGatkeeperSPIEnabledSetting(FilterConfig filterConfig) throws ServletException
    {
        // Reads only the one property name, with no legacy alternative.
        String spiFactoryEnabledString = getConfigProperty(filterConfig, PROPNAME_SPI_ENABLED);

        if (spiFactoryEnabledString != null &&
                ("false".equalsIgnoreCase(spiFactoryEnabledString) == true ||
                        "off".equalsIgnoreCase(spiFactoryEnabledString) == true ||
                        "0".equalsIgnoreCase(spiFactoryEnabledString) == true ||
                        "disabled".equalsIgnoreCase(spiFactoryEnabledString) == true))
        {
            // This method only ever sets the flag to false. It never sets it back to true, so
            // re-enabling depends on reset() or the field initializer.
            spiFactoryEnabled = false;
        }
    }
    
    /**
     * Resolve the servlet context real path
     * @param filterConfig
     * @throws ServletException
     */
    private void resolveServletContextRealPath(FilterConfig filterConfig) throws ServletException
    {
        // With a null FilterConfig, servletContextRealPath keeps its current value: null after
        // reset(), or whatever an earlier run set.
        if (filterConfig != null)
        {
            String realPath = filterConfig.getServletContext().getRealPath(""); //$NON-NLS-1$
            
            if (realPath == null || realPath.trim().length() == 0)
            {
                realPath = null;
            }
            else
            {
                realPath = realPath.trim();
                realPath = GatekeeperFilterLoaderHelper.normalizePath(realPath + "/"); //$NON-NLS-1$
                
                if (new File(realPath).isDirectory() == false)
                {
                    realPath = null;
                }
            }
            
            // Same override rule as in init(FilterConfig): a ROOT_PATH init parameter naming an
            // existing directory replaces the container's real path.
            String appRealPath = filterConfig.getInitParameter(APPLICATION_ROOT_PATH);
            
            if (appRealPath != null)
            {
                appRealPath = appRealPath.trim();
            }
            
            if (appRealPath != null && appRealPath.length() > 0)
            {
                appRealPath = GatekeeperFilterLoaderHelper.normalizePath(appRealPath + "/"); //$NON-NLS-1$
                
                if (new File(appRealPath).isDirectory() == true)
                {
                    realPath = appRealPath;
                }
            }
            
            // The field is assigned only on success. A failed resolution does not clear a value
            // set earlier.
            if (realPath != null)
            {
                servletContextRealPath = realPath;
                
                if (log.isDebugEnabled() == true)
                {
                    log.debug("Gatekeeper root dir extracted from FilterConfig object: \"" + servletContextRealPath + "\"");
                }
            }
            else
            {
                if (log.isDebugEnabled() == true)
                {
                    log.debug("Gatekeeper root dir not found on FilterConfig object");
                }
            }
        }
    }
    
    /**
     * Resolve SSO Gatekeper root directory.
     * @param filterConfig
     * @throws ServletException 
     */
    private void resolveGatekeeperRootDir(FilterConfig filterConfig) throws ServletException
    {
        // get the root dir name and search for it under multiple locations
        if (servletContextRealPath != null)
        {
            // The application real path is the lowest-priority root directory. The filter config
            // and the system properties below may each override it.
            gatekeeperRootDir = servletContextRealPath;
            
            if (log.isTraceEnabled() == true)
            {
                log.trace("Gatekeeper root dir extracted from servlet context real path : \"" + gatekeeperRootDir + "\"");
            }
        }
        
        // try from filter config
        if (filterConfig != null)
        {
            String propNameRootDir = null;
            
            // The new init parameter name is preferred whenever it is present at all. If it is
            // present but blank, the legacy name is not consulted and this source is skipped.
            if (filterConfig.getInitParameter(PROPNAME_ROOT_DIR) != null)
            {
                propNameRootDir = PROPNAME_ROOT_DIR;
            }
            else
            {
                propNameRootDir = PROPNAME_ROOT_DIR_OLD;
            }
            
            String filterConfigRootDir = filterConfig.getInitParameter(propNameRootDir);
            
            // A blank or non-directory value is discarded, so it does not replace a root found
            // from the real path.
            if (filterConfigRootDir != null && filterConfigRootDir.trim().length() > 0)
            {
                filterConfigRootDir = filterConfigRootDir.trim();
                filterConfigRootDir = GatekeeperFilterLoaderHelper.normalizePath(filterConfigRootDir + "/"); //$NON-NLS-1$
                
                if (new File(filterConfigRootDir).isDirectory() == false)
                {
                    filterConfigRootDir = null;
                }
            }
            else
            {
                filterConfigRootDir = null;
            }
            
            if (filterConfigRootDir != null)
            {
                gatekeeperRootDir = filterConfigRootDir;
                
                if (log.isTraceEnabled() == true)
                {
                    log.trace("Gatekeeper root dir extracted from FilterConfig object: \"" + gatekeeperRootDir + "\"");
                }
            }
        }
        
        // try from system properties
        Properties systemProperties = System.getProperties();
        String propNameRootDir = null;
        
        // Same preference rule for system properties: the legacy name is looked at only when
        // gatekeeper.root.dir is absent entirely.
        if (systemProperties.containsKey(PROPNAME_ROOT_DIR) == true)
        {
            propNameRootDir = PROPNAME_ROOT_DIR;
        }
        else
        {
            propNameRootDir = PROPNAME_ROOT_DIR_OLD;
        }
        
        // System properties have the highest priority. For example, a real path /app/ together
        // with -Dgatekeeper.root.dir=/opt/gk, where /opt/gk exists, gives a root of /opt/gk/ in
        // canonical form.
        if (systemProperties.containsKey(propNameRootDir) == true)
        {
            String systemGatekeeperRootDir = null;
            systemGatekeeperRootDir = systemProperties.getProperty(propNameRootDir);
            
            if (systemGatekeeperRootDir != null)
            {
                systemGatekeeperRootDir = systemGatekeeperRootDir.trim();
            }
            
            if (systemGatekeeperRootDir != null && systemGatekeeperRootDir.length() == 0)
            {
                systemGatekeeperRootDir = null;
            }
            
            if (systemGatekeeperRootDir != null)
            {
                // No trailing slash is appended before normalizing here. The slash is added after
                // canonicalization below.
                systemGatekeeperRootDir = GatekeeperFilterLoaderHelper.normalizePath(systemGatekeeperRootDir);
                File f = new File(systemGatekeeperRootDir);
                
                if (f.isDirectory() == false)
                {
                    log.warn("Gatekeeper root dir \"" + systemGatekeeperRootDir + "\" does not physically exist. Ignoring it.");
                    systemGatekeeperRootDir = null;
                }
                
                if (systemGatekeeperRootDir != null && f != null)
                {
                    try
                    {
                        // Canonicalizing resolves relative segments and links. If that throws an
                        // IOException, the absolute path is used instead. Either way a trailing
                        // slash is appended.
                        systemGatekeeperRootDir = GatekeeperFilterLoaderHelper.normalizePath(f.getCanonicalPath()) + "/";
                    }
                    catch (IOException e)
                    {
                        systemGatekeeperRootDir = GatekeeperFilterLoaderHelper.normalizePath(f.getAbsolutePath()) + "/";
                    }
                }
                
                if (systemGatekeeperRootDir != null)
                {
                    gatekeeperRootDir = systemGatekeeperRootDir;
                }
                
                if (log.isTraceEnabled() == true)
                {
                    log.trace("Gatekeeper root dir extracted from system properties: \"" + gatekeeperRootDir + "\"");
                }
            }
        }
        
        // Whichever source supplied the root is checked once more against the file system and
        // brought to canonical form with a trailing slash. A root that is not a directory ends up
        // null.
        if (gatekeeperRootDir != null)
        {
            File gatekeeperRootDirFile =  new File(gatekeeperRootDir);
            
            if (gatekeeperRootDirFile.isDirectory() == false)
            {
                log.warn("Gatekeeper root dir \"" + gatekeeperRootDir + "\" does not physically exist. Ignoring it.");
                gatekeeperRootDir = null;
            }
            
            if (gatekeeperRootDir != null && gatekeeperRootDirFile != null)
            {
                try
                {
                    // Canonicalization is repeated for every source, including values already
                    // canonicalized from system properties, so the stored root always ends with a
                    // slash.
                    gatekeeperRootDir = GatekeeperFilterLoaderHelper.normalizePath(gatekeeperRootDirFile.getCanonicalPath()) + "/";
                }
                catch (IOException e)
                {
                    gatekeeperRootDir = GatekeeperFilterLoaderHelper.normalizePath(gatekeeperRootDirFile.getAbsolutePath()) + "/";
                }
            }
        }
        
        // check if found
        if (gatekeeperRootDir != null)
        {
            if (log.isDebugEnabled() == true)
            {
                log.debug("Using \"" + gatekeeperRootDir + "\" as gatekeeper root dir");
            }
        }
        else
        {
            if (log.isDebugEnabled() == true)
            {
                log.debug("Failed to resolve gatekeeper root dir - relative paths in further config elements will not be enabled");
            }
        }
    }
    
    /**
     * Resolve gatekepper libraries dir
     * @param filterConfig
     */
    private void resolveGatekeeperLibDir(FilterConfig filterConfig)
    {
        // check if libraries dir is explicitly specified
        gatekeeperLibDir = getConfigProperty(filterConfig,
            new String[]{PROPNAME_LIB_DIR, PROPNAME_LIB_DIR_OLD});
        
        // An explicit library directory is trimmed, and a blank value counts as not configured.
        if (gatekeeperLibDir != null)
        {
            gatekeeperLibDir = gatekeeperLibDir.trim();
        }
        
        if (gatekeeperLibDir != null && gatekeeperLibDir.length() == 0)
        {
            gatekeeperLibDir = null;
        }
        
        if (gatekeeperLibDir != null)
        {
            if (log.isTraceEnabled() == true)
            {
                log.trace("Extracted library location \"" + gatekeeperLibDir + "\" from configuration settings");
            }
        }
        else if (gatekeeperLibDir == null && gatekeeperRootDir != null)
        {
            // The defaults can be tried only when a root directory was resolved. For example, a
            // root of /app/ tries /app/WEB-INF/alfssogatekeeper/lib first and then /app/lib, each
            // after normalizePath.
            gatekeeperLibDir = gatekeeperRootDir + '/' + DEFAULT_LIBDIR_RELPATH1;
            gatekeeperLibDir = GatekeeperFilterLoaderHelper.normalizePath(gatekeeperLibDir);
            File f = new File(gatekeeperLibDir);
            
            if (f.exists() == false || f.isDirectory() == false)
            {
                // Reached only when the first default is missing or not a directory. If the second
                // default also fails, the library directory becomes null.
                gatekeeperLibDir = gatekeeperRootDir + '/' + DEFAULT_LIBDIR_RELPATH2;
                gatekeeperLibDir = GatekeeperFilterLoaderHelper.normalizePath(gatekeeperLibDir);
                f = new File(gatekeeperLibDir);
                
                if (f.exists() == false || f.isDirectory() == false)
                {
                    gatekeeperLibDir = null;
                }
            }
            
            if (log.isTraceEnabled() == true)
            {
                if (gatekeeperLibDir != null)
                {
                    log.trace("Library dir is not specified, using gatekeeper root dir to try default location: \"" + gatekeeperLibDir + "\"");
                }
            }
        }
        else if (log.isDebugEnabled() == true)
        {
            log.debug("Library dir not specified and cannot try defaults");
        }
        
        // check if exists
        if (gatekeeperLibDir != null)
        {
            File f = null;
            f = new File(gatekeeperLibDir);
            
            // A configured value that is not an existing directory is retried as a path relative
            // to the root directory. For example, lib/ext with a root of /app/ is tried as
            // /app/lib/ext/.
            if (f.isDirectory() == false && gatekeeperRootDir != null)
            {
                log.warn("Library dir not found: \"" + gatekeeperLibDir + "\"");
                
                if (log.isTraceEnabled() == true)
                {
                    log.trace("Using gatekeeper root dir \"" + gatekeeperRootDir + "\" and \"" + gatekeeperLibDir + "\" as relative path: \"" +
                            GatekeeperFilterLoaderHelper.normalizePath(gatekeeperRootDir + "/" + gatekeeperLibDir + "/") + "\"");
                }
                
                // This overwrites the configured value, so the following check and the log
                // messages refer to the root-relative form.
                gatekeeperLibDir = GatekeeperFilterLoaderHelper.normalizePath(gatekeeperRootDir + "/" + gatekeeperLibDir + "/");
                f = new File(gatekeeperLibDir);
                
                if (f.isDirectory() == false)
                {
                    log.warn("Library dir not found: \"" + gatekeeperLibDir + "\"");
                    
                    if (log.isTraceEnabled() == true)
                    {
                        log.trace("Using gatekeeper root dir \"" + gatekeeperRootDir + "\" and \"" + DEFAULT_LIBDIR_RELPATH1 + "\" as relative path: \"" +
                                GatekeeperFilterLoaderHelper.normalizePath(gatekeeperRootDir + "/" + DEFAULT_LIBDIR_RELPATH1 + "/") + "\"");
                    }
                    
                    // Last fallback for a configured value: the first default location under the
                    // root. If this also fails, the library directory is cleared and f is nulled
                    // so no canonicalization runs.
                    gatekeeperLibDir = GatekeeperFilterLoaderHelper.normalizePath(gatekeeperRootDir + "/" + DEFAULT_LIBDIR_RELPATH1 + "/");
                    f = new File(gatekeeperLibDir);
                    
                    if (f.isDirectory() == false)
                    {
                        if (log.isTraceEnabled() == true)
                        {
                            log.trace("Library dir not found: \"" + gatekeeperLibDir + "\"");
                        }
                        
                        gatekeeperLibDir = null;
                        f = null;
                    }
                }
            }
            
            // A surviving library directory is stored in canonical form with a trailing slash,
            // falling back to the absolute path on IOException.
            if (f != null)
            {
                try
                {
                    gatekeeperLibDir = GatekeeperFilterLoaderHelper.normalizePath(f.getCanonicalPath()) + "/";
                }
                catch (IOException e)
                {
                    gatekeeperLibDir = GatekeeperFilterLoaderHelper.normalizePath(f.getAbsolutePath()) + "/";
                }
            }
        }
        
        // check if found
        if (gatekeeperLibDir == null)
        {
            // A null library directory is not an error. createGatekeeperClassLoader then loads the
            // implementation from this class's own loader.
            log.warn("Failed to resolve library directory. Gatekeeper will be loaded from default classpath");
        }
        else
        {
            if (log.isDebugEnabled() == true)
            {
                log.debug("Using Gatekeeper library directory \"" + gatekeeperLibDir + "\"");
            }
        }
    }
    
    private ClassLoader createGatekeeperClassLoader() throws ServletException
    {
        if (log.isDebugEnabled() == true)
        {
            log.debug("Creating SSO Gatekeeper classloader");
        }
        
        // Starts from the loader that loaded this class. It is replaced only when a library
        // directory is available.
        ClassLoader loader = this.getClass().getClassLoader();
        
        if (gatekeeperLibDir != null && gatekeeperLibDir.length() > 0)
        {
            File gatekeeperLibDirFile = new File(gatekeeperLibDir);
            
            try
            {
                ClassLoader filterLoaderClassLoader = this.getClass().getClassLoader();
                
                // The parent falls back from this class's loader to the thread context loader and
                // then to the system loader, so a non-null parent is always passed on.
                if (filterLoaderClassLoader == null)
                {
                    filterLoaderClassLoader = Thread.currentThread().getContextClassLoader();
                }
                
                if (filterLoaderClassLoader == null)
                {
                    filterLoaderClassLoader = ClassLoader.getSystemClassLoader();
                }
                
                if (log.isDebugEnabled() == true)
                {
                    log.debug("Creating SSO Gatekeeper classloader from \"" + gatekeeperLibDir + "\" with parent=" + filterLoaderClassLoader);
                }
                
                // The parent matters for the GatekeeperFilter cast in createGatekeeperInstance:
                // under normal class loading, the interface seen by the implementation must be the
                // same Class object as the one seen here.
                loader = GatekeeperClassLoader.createClassLoader(gatekeeperLibDirFile, filterLoaderClassLoader);
            }
            catch (IOException e)
            {
                String errorMessage = "Failed to create SSO Gatekeeper classloader: " + e.getMessage();
                log.error(errorMessage, e);
                throw new ServletException(errorMessage, e);
            }
        }
        else
        {
            log.warn("Library location not specified. Using the thread context classloader");
            // Without a library directory, the implementation is loaded from the same loader as
            // this class.
            loader = this.getClass().getClassLoader();
        }
        
        if (log.isDebugEnabled() == true)
        {
            log.debug("Created SSO Gatekeeper classloader");
        }
        
        // set variable to expose the classloader
        gatekeeperClassLoader = loader;
        
        // The result is also stored in gatekeeperClassLoader, which createGatekeeperInstance,
        // initGatekeeper, doFilter and destroy all read.
        return loader;
    }
    
    /**
     * Load the GatekeeperFilterImpl class in the SSO Gatekeeper classloader and create its instance.
     * @throws ServletException
     */
    private void createGatekeeperInstance() throws ServletException
    {
        if (log.isDebugEnabled() == true)
        {
            log.debug("Loading \"" + GATEKEEPER_FILTER_CLASSNAME + "\" in SSO Gatekeeper classloader");
        }
        
        Class gatekeeperClass = null;
        
        try
        {
            // Any Throwable is caught, including linkage errors that are not exceptions, and
            // turned into a ServletException naming the class.
            gatekeeperClass = gatekeeperClassLoader.loadClass(GATEKEEPER_FILTER_CLASSNAME);
        }
        catch (Throwable e)
        {
            String errorMessage = "Failed to load " + GATEKEEPER_FILTER_CLASSNAME + ": " + e.getMessage();
            log.error(errorMessage, e);
            throw new ServletException(errorMessage, e);
        }
        
        if (log.isDebugEnabled() == true)
        {
            log.debug("Creating \"" + GATEKEEPER_FILTER_CLASSNAME + "\" instance");
        }
        
        // The anonymous action can only capture a final local variable, hence this copy of the
        // loaded class.
        final Class finalGatekeeperClass = gatekeeperClass;
        
        try
        {
            try
            {
                // Construction runs inside AccessController.doPrivileged. The action assigns the
                // field directly and returns null, so the call's return value is unused.
                AccessController.doPrivileged(
                    new PrivilegedExceptionAction()
                    {
                        public Object run() throws IllegalAccessException, InstantiationException
                        {
                            // Requires an accessible no-argument constructor. The cast throws
                            // ClassCastException if the loaded class does not implement the
                            // GatekeeperFilter type visible to this class.
                            gatekeeperFilter = (GatekeeperFilter)finalGatekeeperClass.newInstance();
                            
                            return null;
                        }
                    }
                );
            }
            catch (PrivilegedActionException e)
            {
                // The checked cause is unwrapped so the outer handler logs and reports the real
                // instantiation failure rather than the wrapper.
                throw e.getException();
            }
        }
        catch (Throwable e)
        {
            String errorMessage = "Failed to instantiate " + GATEKEEPER_FILTER_CLASSNAME + ": " + e.getMessage();
            log.error(errorMessage, e);
            // The ServletException carries only the cause's message. The longer message with the
            // class name goes only to the log.
            throw new ServletException(e.getMessage(), e);
        }
        
        if (log.isDebugEnabled() == true)
        {
            log.debug("Created SSO Gatekeeper instance");
        }
    }
    
    /**
     * Initialize SSO Gatekeeper.<br/>
     * The init call runs with the SSO Gatekeeper classloader set as thread context classloader;
     * the original context classloader is restored afterwards.
     *
     * @param filterConfig
     * @throws ServletException
     */
    private void initGatekeeper(FilterConfig filterConfig) throws ServletException
    {
        // get thread references and set the classloader to the SSO Gatekeeper classloader
        ClassLoader contextClassLoader = null;
        
        try
        {
            // The current context loader must be readable and non-null, because it is needed to
            // restore the thread after init. Either failure stops initialization before any loader
            // switch.
            contextClassLoader = Thread.currentThread().getContextClassLoader();
        }
        catch (SecurityException e)
        {
            throw new ServletException("Failed to initialize SSO gatekeeper: " + e.getMessage(), e);
        }
        
        if (contextClassLoader == null)
        {
            throw new ServletException("Failed to initialize SSO gatekeeper: Failed to resolve thread context classloader");
        }
        
        try
        {
            Thread.currentThread().setContextClassLoader(gatekeeperClassLoader);
        }
        catch (SecurityException e)
        {
            throw new ServletException("Failed to initialize SSO gatekeeper: " + e.getMessage(), e);
        }
        
        // The implementation receives the filter config, which is null for API init, this loader
        // instance, and the log4j repository map. The finally block restores the original context
        // loader even when init throws.
        try
        {
            // call init
            gatekeeperFilter.init(filterConfig, this, Log4JRepositoryMapProvider.getInstance().getLog4JRepositoriesMap());
        }
        finally
        {
            // restore classloader
            try
            {
                // A SecurityException while restoring is thrown from the finally block and
                // replaces any exception thrown by the implementation's init.
                Thread.currentThread().setContextClassLoader(contextClassLoader);
            }
            catch (SecurityException e)
            {
                throw new ServletException("Failed to initialize SSO gatekeeper: " + e.getMessage(), e);
            }
        }
    }
    
    /**
     * @return the gatekeeperEnabled
     */
    public boolean isGatekeeperEnabled()
    {
        // Reflects the last resolveGatkeeperEnabledSetting result, or true after reset().
        return gatekeeperEnabled;
    }

    /**
     * @return the gatekeeperRootDir
     */
    public String getGatekeeperRootDir()
    {
        // Canonical path with a trailing slash, or null when no source yielded an existing
        // directory.
        return gatekeeperRootDir;
    }

    /**
     * @return the gatekeeperLibDir
     */
    public String getGatekeeperLibDir()
    {
        // Null means the implementation was loaded from this class's own loader.
        return gatekeeperLibDir;
    }
    
    /**
     * @return the servletContextRealPath
     */
    public String getServletContextRealPath()
    {
        // Set only from a FilterConfig. It stays null after reset() for API-only initialization.
        return servletContextRealPath;
    }

    /**
     * @return the initialization source
     */
    public InitSource getInitSource()
    {
        // UNKNOWN until an initialization completes, and again after reset().
        return initSource;
    }
    
    /**
     * @return The gatekeeperClassLoader if initialized, or null
     */
    public ClassLoader getGatekeeperClassLoader()
    {
        // Null until createGatekeeperClassLoader has run.
        return gatekeeperClassLoader;
    }
    
    /**
     * @return The gatekeeperFilter if initialized, or null
     */
    public GatekeeperFilter getGatekeeperFilter()
    {
        // Null until createGatekeeperInstance succeeds, and after reset().
        return gatekeeperFilter;
    }

    /**
     * @return whether the SPI factory is enabled
     */
    public boolean isSPIFactoryEnabled()
    {
        // Resolved only after the implementation's init call, so its value during that call is the
        // one left from the field initializer or reset().
        return spiFactoryEnabled;
    }

}
