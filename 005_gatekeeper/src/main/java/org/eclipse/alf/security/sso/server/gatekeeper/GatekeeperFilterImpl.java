package org.eclipse.alf.security.sso.server.gatekeeper;

import java.io.IOException;
import java.security.Principal;
import java.util.Map;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.spi.LoggerRepository;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfig;
import org.eclipse.alf.security.sso.common.util.SOAPHelper;
import org.eclipse.alf.security.sso.common.util.StringHelper;
import org.eclipse.alf.security.sso.common.ws.federation.passive.WSFedParamHelper;
import org.eclipse.alf.security.sso.server.gatekeeper.config.GatekeeperConfig;
import org.eclipse.alf.security.sso.server.gatekeeper.config.GatekeeperConfigLoader;
import org.eclipse.alf.security.sso.server.gatekeeper.events.GatekeeperEventManager;
import org.eclipse.alf.security.sso.server.gatekeeper.events.impl.GatekeeperEventManagerImpl;
import org.eclipse.alf.security.sso.server.gatekeeper.filterloader.GatekeeperFilterLoader;
import org.eclipse.alf.security.sso.server.gatekeeper.filterloader.GatekeeperMutingServletResponseWrapper;
import org.eclipse.alf.security.sso.server.gatekeeper.filterloader.GatekeeperPredispatchServletRequestWrapper;
import org.eclipse.alf.security.sso.server.gatekeeper.filterloader.GatekeeperPrincipal;
import org.eclipse.alf.security.sso.server.gatekeeper.filterloader.GatekeeperServletRequestWrapper;
import org.eclipse.alf.security.sso.server.gatekeeper.handler.PostFilterChainHandler;
import org.eclipse.alf.security.sso.server.gatekeeper.handler.PreFilterChainHandler;
import org.eclipse.alf.security.sso.server.gatekeeper.spi.GatekeeperSPIProvider;

public class GatekeeperFilterImpl extends GatekeeperFilter implements Filter 
{
    private Logger log = Logger.getLogger(GatekeeperFilterImpl.class);

    // sso.xid is diagnostic transaction context
    public static final String LOG4JMDC_XID = "sso.xid";
    // sso.contextId is gatekeeper context id
    public static final String LOG4JMDC_GSID = "sso.contextId";
    // sso.fsContextId is federated session id
    public static final String LOG4JMDC_FSID = "sso.fsContextId";
    // sso.remoteAddress is source http request remote address
    public static final String LOG4JMDC_REMOTEADDRESS = "sso.remoteAddress";
    // sso.remoteHost is source http request remote host
    public static final String LOG4JMDC_REMOTEHOST = "sso.remoteHost";

    private Boolean gatekeeperEnabled = null;
    private GatekeeperConfig gatekeeperConfig = null;
    private GatekeeperConfigLoader gatekeeperConfigLoader = null;
    private GatekeeperEventManager gatekeeperEventManager = 
        new GatekeeperEventManagerImpl();

    /**
     * Initialize the SSO Gatekeeper filter.
     * 
     * @throws ServletException
     */
    public synchronized void init() throws ServletException
    {
        initInternal(null, null, null, false);
    }

    /**
     * Initialize the SSO Gatekeeper filter from the SPI call (no context path)
     * 
     * @throws ServletException
     */
    public synchronized void initFromSPI() throws ServletException
    {
        // The SPI flag only changes the startup log message, which is logged at debug level
        // instead of info.
        initInternal(null, null, null, true);
    }

    /**
     * Initialize the SSO Gatekeeper filter.  Simply calls the internal
     * initialization method.
     * 
     * @param filterConfig
     * @throws ServletException
     */
    public synchronized void init(FilterConfig filterConfig) throws ServletException
    {
        initInternal(filterConfig, null, null, false);
    }

    /**
     * Initialize the SSO Gatekeeper filter with a filter loader.
     * 
     * @param filterConfig
     * @param gatekeeperFilterLoader
     * @param log4jRepositoryMap
     * @throws ServletException
     */
    public synchronized void init(
        FilterConfig filterConfig, 
        GatekeeperFilterLoader gatekeeperFilterLoader,
        Map<ClassLoader, LoggerRepository> log4jRepositoryMap) 
            throws ServletException
    {
        initInternal(filterConfig, gatekeeperFilterLoader, log4jRepositoryMap, false);
    }

    /**
     * Internal initialization method.  Loads up the Gatekeeper config and spinsup the Gatekeeper.
     * 
     * @param filterConfig
     * @param gatekeeperFilterLoader
     * @param log4jRepositoryMap
     * @param spiInitRequest
     * @throws ServletException
     */
    private void initInternal(
        FilterConfig filterConfig,
        GatekeeperFilterLoader gatekeeperFilterLoader,
        Map<ClassLoader, LoggerRepository> log4jRepositoryMap,
        boolean spiInitRequest)
            throws ServletException
    {
        // Instantiate the configuration loader if one wasn't provided already
        if (gatekeeperConfigLoader == null)
        {
            // Created once and kept, so repeated init calls reuse the same loader and any paths
            // already set on it.
            gatekeeperConfigLoader = new GatekeeperConfigLoader();
        }

        // The filter loader's paths must reach the config loader before load() runs below, or the
        // config is resolved without them.
        if (gatekeeperFilterLoader != null)
        {
            String servletContextRealPathFromFilterLoader = 
                gatekeeperFilterLoader.getServletContextRealPath();
            gatekeeperConfigLoader.setServletContextRealPath(servletContextRealPathFromFilterLoader);

            String gatekeeperRootDirFromFilterLoader = 
                gatekeeperFilterLoader.getGatekeeperRootDir();
            gatekeeperConfigLoader.setGatekeeperRootDir(gatekeeperRootDirFromFilterLoader);

            String gatekeeperLibDirFromFilterLoader = 
                gatekeeperFilterLoader.getGatekeeperLibDir();
            gatekeeperConfigLoader.setGatekeeperLibDir(gatekeeperLibDirFromFilterLoader);
        }

        // Load the config if it was not already initialized
        if (gatekeeperConfig == null)
        {
            gatekeeperConfig = gatekeeperConfigLoader.load(filterConfig, log4jRepositoryMap);
        }

        // If the configuration still isn't loaded then kick up a fatal exception
        if (gatekeeperConfig == null)
        {
            String errorMessage = "Error loading SSO Gatekeeper configuration";
            this.log.fatal(errorMessage);
            throw new ServletException(errorMessage);
        }

        if (gatekeeperFilterLoader != null)
        {
            gatekeeperConfig.setGatekeeperFilterLoader(gatekeeperFilterLoader);
        }

        // Published globally, so whichever instance initializes last sets the shared config.
        GatekeeperGlobalContext.setGatekeeperConfig(gatekeeperConfig);

        // If the gatekeeper enabled override isn't provided by an externalized call this back 
        // to either the enabler or the static config file.
        if (this.gatekeeperEnabled == null)
        {
            boolean gatekeeperEnabled = true;
            gatekeeperEnabled &= gatekeeperConfigLoader.isGatekeeperEnabled();
            CoreConfig globalCoreConfig = gatekeeperConfig.getGlobalCoreConfig();
            gatekeeperEnabled &= globalCoreConfig.getBooleanParameter("GatekeeperEnabled", true);
            this.gatekeeperEnabled = Boolean.valueOf(gatekeeperEnabled);
        }

        // Looked up again after the configuration load, which receives the log4j repository map,
        // so later logging uses the logger obtained at this point.
        this.log = org.apache.log4j.Logger.getLogger(GatekeeperFilterImpl.class);

        if (spiInitRequest) 
        {
            if (this.log.isDebugEnabled())
            {
                StringBuilder sb = new StringBuilder();
                sb.append("SPI gatekeeper init()");

                if (this.gatekeeperConfigLoader.getServletContextRealPath() != null)
                {
                    sb.append(".  Context path is \"");
                    sb.append(this.gatekeeperConfigLoader.getServletContextRealPath());
                    sb.append("\"");
                }

                this.log.debug(sb.toString());
            }
        }
        else 
        {
            if (this.log.isInfoEnabled())
            {
                StringBuilder sb = new StringBuilder();
                sb.append("Created SSO Gatekeeper");

                if (this.gatekeeperConfigLoader.getServletContextRealPath() != null)
                {
                    sb.append(" for \"");
                    sb.append(this.gatekeeperConfigLoader.getServletContextRealPath());
                    sb.append("\"");
                }

                if (this.gatekeeperEnabled)
                {
                    sb.append(" (enabled)");
                }
                else
                {
                    sb.append(" (disabled)");
                }

                this.log.info(sb.toString());
            }
        }
    }

    /**
     * Main filtering entry point.  Processes the incoming request and passes it through the filter chain.
     */
    public void doFilter(ServletRequest request, ServletResponse response, 
        FilterChain chain, ClassLoader originalContextClassLoader) 
            throws IOException, ServletException 
    {
        // Try to run the request but ensure that the MDC is cleaned up afterwards
        try
        {
            doFilterInternal(this.gatekeeperConfig, request, response, chain, 
                RequestType.UNKNOWN, originalContextClassLoader);
        }
        catch (ServletException e)
        {
            throw e;
        }
        catch (IOException e)
        {
            throw e;
        }
        finally
        {
            // Clear the MDC
            if (MDC.getContext() != null)
            {
                MDC.getContext().clear();
            }
        }
    }

    /**
     * Main filtering entry point.  Processes the incoming request and passes it through the filter chain.
     */
    public void doFilter(ServletRequest request, ServletResponse response, 
        FilterChain chain) 
            throws IOException, ServletException 
    {
        // Try to run the request but ensure that the MDC is cleaned up afterwards
        try
        {
            // A null loader means the context class loader is never switched around the chain.
            doFilterInternal(this.gatekeeperConfig, request, response, chain, 
                RequestType.UNKNOWN, null);
        }
        catch (ServletException e)
        {
            throw e;
        }
        catch (IOException e)
        {
            throw e;
        }
        finally
        {
            // Clear the MDC
            if (MDC.getContext() != null)
            {
                MDC.getContext().clear();
            }
        }
    }

    /**
     * Main filtering entry point.  Processes the incoming request and passes it through the filter chain.
     */
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, 
        FilterChain filterChain, RequestType requestType, 
        ClassLoader originalContextClassLoader) 
            throws IOException, ServletException 
    {
        // Try to run the request but ensure that the MDC is cleaned up afterwards
        try
        {
            doFilterInternal(this.gatekeeperConfig,
                servletRequest, servletResponse, filterChain, requestType, originalContextClassLoader);
        }
        catch (ServletException e)
        {
            throw e;
        }
        catch (IOException e)
        {
            throw e;
        }
        finally
        {
            // Clear the MDC
            if (MDC.getContext() != null)
            {
                MDC.getContext().clear();
            }
        }
    }

    /**
     * Internal filter method.
     * 
     * @param gatekeeperConfig
     * @param servletRequest
     * @param servletResponse
     * @param chain
     * @param requestType
     * @param originalContextClassLoader
     * @throws IOException
     * @throws ServletException
     */
    private void doFilterInternal(
        GatekeeperConfig gatekeeperConfig,
        ServletRequest servletRequest, ServletResponse servletResponse,
        FilterChain chain, RequestType requestType,
        ClassLoader originalContextClassLoader) 
            throws IOException, ServletException
    {
        // Unboxes the Boolean. Either an init method or setGatekeeperEnabled must have run before
        // any doFilter call, or this throws a NullPointerException.
        if (!this.gatekeeperEnabled)
        {
            doFilterInternalGatekeeperDisabled(servletRequest, servletResponse, chain, requestType, originalContextClassLoader);
            return;
        }

        // Both casts require HTTP requests and responses. Any other type fails with a
        // ClassCastException.
        HttpServletRequest httpRequest = (HttpServletRequest)servletRequest;
        HttpServletResponse httpResponse = (HttpServletResponse)servletResponse;

        /* 
         * Initialize the MDC with the xid.  If this is an active diagnostic path 
         * then an xid is provided and is passed to this sso filter as a request 
         * attribute that has the key "alfsso.gatekeeper.active-diagnostics.xid".
         */
        String xid = (String)httpRequest.getAttribute("alfsso.gatekeeper.active-diagnostics.xid");

        /*
         * If the xid is not provided by the active diagnostic passdown request 
         * then one must be generated here.
         */
        if (StringHelper.isBlank(xid))
        {
            xid = UUID.randomUUID().toString();
        }
        
        RequestContext requestContext = new RequestContext();
        requestContext.setXID(xid);
        requestContext.setHttpRequest(httpRequest);
        requestContext.setHttpResponse(httpResponse);
        // The request type comes from the entry point that was called; the plain doFilter
        // overloads pass UNKNOWN.
        requestContext.setProperty("REQUEST_TYPE", requestType);
        requestContext.setGatekeeperConfig(gatekeeperConfig);
        requestContext.setEventManager(this.gatekeeperEventManager);

        // Grab variables to log and initialize HTTP and FS sessions
        String remoteAddress = httpRequest.getRemoteAddr();
        String remoteHost = httpRequest.getRemoteHost();
        String gsid = requestContext.getContextID();
        String fsid = WSFedParamHelper.getFSIDFromRequestParams(httpRequest);
        String gsidFromHTTPParams = WSFedParamHelper.getGSIDFromRequestParams(httpRequest);
        String xidFromHTTPParams = WSFedParamHelper.getXIDFromRequestParams(httpRequest);

        // Set the FS Context Id if present.
        if (StringHelper.isNotBlank(fsid))
        {
            requestContext.setFSContextID(fsid);
        }

        /*
         * If a GSID was passed in in the request params then this is a
         * multistep authentication process.
         * 
         * If an XID was passed in in the request params then go with that xid
         */
        if (StringHelper.isNotBlank(gsidFromHTTPParams))
        {
            requestContext.setContextID(gsidFromHTTPParams);
            gsid = gsidFromHTTPParams;
        }
        if (StringHelper.isNotBlank(xidFromHTTPParams))
        {
            requestContext.setXID(xidFromHTTPParams);
            xid = xidFromHTTPParams;
        }

        // Reset the MDC before logging the request
        if (remoteAddress != null)
            MDC.put(LOG4JMDC_REMOTEADDRESS, remoteAddress);
        if (remoteHost != null)
            MDC.put(LOG4JMDC_REMOTEHOST, remoteHost);
        if (gsid != null)
            MDC.put(LOG4JMDC_GSID, gsid);
        if (fsid != null)
            MDC.put(LOG4JMDC_FSID, fsid);
        if (xid != null)
            MDC.put(LOG4JMDC_XID, xid);

        if (this.log.isDebugEnabled())
        {
            StringBuffer sbRequestURL = HttpUtils.getRequestURL(httpRequest);
            String requestURL;

            // Keeps debug lines short. For example, a 150-character URL is logged as its first 100
            // characters plus "...".
            if (sbRequestURL.length() > 100)
            {
                requestURL = sbRequestURL.substring(0, 100) + "..."; 
            }
            else
            {
                requestURL = sbRequestURL.toString();
            }

            this.log.debug(">>> SSO Gatekeeper processing start >>> : " +
                httpRequest.getMethod() + " " + requestURL);
        }

        // Stays null unless the body was wrapped for rewinding; the rewind step below checks this.
        GatekeeperPredispatchServletRequestWrapper gatekeeperHttpRequest = null;

        boolean isSOAPRequestProfile = 
            SOAPHelper.isSOAPRequestProfile(httpRequest);
        // A length of -1 means the length is unknown (for example a chunked body), so it still
        // counts as a possible body. Only an explicit 0 skips the rewindable wrapper.
        boolean hasContentLength = 
            ((httpRequest.getContentLength() > 0) || (httpRequest.getContentLength() == -1));

        if (isSOAPRequestProfile && hasContentLength)
        {
            if (this.log.isTraceEnabled())
            {
                this.log.trace("Created HttpServletRequestWrapper that provides rewindable stream");
            }

            gatekeeperHttpRequest = 
                new GatekeeperPredispatchServletRequestWrapper(httpRequest);

            // Mark before the dispatcher reads anything, with an effectively unlimited read limit.
            // The whole SOAP body can then be replayed after processRequest has consumed it. If
            // the mark moves below processRequest, the reset further down fails or rewinds to the
            // wrong position.
            gatekeeperHttpRequest.getInputStream().mark(Integer.MAX_VALUE);

            // Reassigned so the filter-chain wrapper built below wraps the rewindable request
            // rather than the raw one.
            httpRequest = gatekeeperHttpRequest;

            requestContext.setHttpRequest(gatekeeperHttpRequest);
        }

        // Run the request through the request dispatcher
        GatekeeperResponse gatekeeperResponse = null;

        try
        {
            gatekeeperResponse =
                RequestDispatcher.processRequest(requestContext);
        }
        catch (SSOException e)
        {
            String errorMessage = "Error processing SSO Gatekeeper request: " + e.getMessage();
            this.log.error(errorMessage);
            // SSOException is converted so the container sees a ServletException, with the
            // original as its cause.
            throw new ServletException(errorMessage, e);
        }

        if (gatekeeperHttpRequest != null)
        {
            if (this.log.isTraceEnabled())
            {
                this.log.trace("Rewinding input stream");
            }

            // Rewind to the mark set before dispatch, so the next filter or servlet reads the body
            // from its first byte again.
            gatekeeperHttpRequest.getInputStream().reset();
            gatekeeperHttpRequest.resetAccessorMethod();
        }

        GatekeeperPrincipal localPrincipal = gatekeeperResponse.getPrincipal();

        // A missing principal is replaced by a default one so the getters below need no null
        // check.
        if (localPrincipal == null)
        {
            localPrincipal = new GatekeeperPrincipal();
        }

        String ssoToken = localPrincipal.getSSOToken();
        String subjectName = localPrincipal.getName();

        Principal principal = null;

        // A principal is published only when there is a token or a non-empty name. Otherwise the
        // request is treated as anonymous, and FILTERCHAIN_PRINCIPAL stays unset.
        if (ssoToken != null || (subjectName != null && subjectName.length() > 0))
        {
            principal = new GatekeeperPrincipal(ssoToken, subjectName);
            requestContext.setProperty("FILTERCHAIN_PRINCIPAL", principal);
        }

        GatekeeperServletRequestWrapper filterServletRequest = 
            new GatekeeperServletRequestWrapper(httpRequest);

        // Stored before PreFilterChainHandler runs, so the handlers can reach the same wrapper
        // that the chain receives.
        requestContext.setProperty("FILTERCHAIN_HTTP_REQUEST", filterServletRequest);

        PreFilterChainHandler.processRequest(requestContext);

        // Any action code other than ALLOWED ends processing here. The chain is never called, and
        // PostFilterChainHandler is not run. PreFilterChainHandler has already run above, for
        // allowed and disallowed requests alike.
        if (gatekeeperResponse.getActionCode() != GatekeeperResponse.ActionCode.ALLOWED)
        {
            if (this.log.isDebugEnabled())
            {
                this.log.debug("Request is unallowed. Action code is \"" + gatekeeperResponse.getActionCode() + "\"");
            }

            return;
        }

        // Support HTTP muting on the response side for logout events
        String phase = (String)filterServletRequest.getAttribute("alfsso.gatekeeper.request-authn-phase");
        // A request in the logout-cleanup phase gets a muting response wrapper. Only this wrapped
        // response goes down the chain; all other requests get the original response.
        boolean signoutCleanupRequest = 
            phase != null && "logout-cleanup".equals(phase);

        ServletResponse filterChainResponse;

        if (signoutCleanupRequest)
        {
            filterChainResponse = 
                new GatekeeperMutingServletResponseWrapper(httpResponse);
        }
        else 
        {
            filterChainResponse = servletResponse;
        }

        if (this.log.isDebugEnabled())
        {
            if (subjectName != null && subjectName.length() > 0)
            {
                this.log.debug("Gatekeeper successfully authenticated request subject \"" + 
                    subjectName + "\"");
            }
            else
            {
                this.log.debug("Anonymous request allowed");
            }
        }
        
        // Remember the loader in effect while the gatekeeper runs, so it can be restored for the
        // post-chain handler after the application code returns.
        ClassLoader gatekeeperClassLoader = Thread.currentThread().getContextClassLoader();
        
        // With no loader supplied, the thread keeps the current context class loader for the
        // chain.
        if (originalContextClassLoader != null)
        {
            if (this.log.isTraceEnabled())
            {
                this.log.trace("Switching to the application classloader");
            }
            
            Thread.currentThread().setContextClassLoader(originalContextClassLoader);
        }
        else
        {
            if (this.log.isTraceEnabled())
            {
                this.log.trace("Calling next node in the filter chain...");
            }
        }
        
        chain.doFilter(filterServletRequest, filterChainResponse);
        
        if (gatekeeperClassLoader != null)
        {
            Thread.currentThread().setContextClassLoader(gatekeeperClassLoader);
            
            if (this.log.isTraceEnabled())
            {
                this.log.trace("Switched to the SSO Gatekeeper classloader");
            }
        }
        
        PostFilterChainHandler.processResponse(requestContext);

        // Reset the MDC after logging the request
        if (remoteAddress != null)
            MDC.put(LOG4JMDC_REMOTEADDRESS, remoteAddress);
        if (remoteHost != null)
            MDC.put(LOG4JMDC_REMOTEHOST, remoteHost);
        if (gsid != null)
            MDC.put(LOG4JMDC_GSID, gsid);

        if (this.log.isDebugEnabled())
        {
            this.log.debug("<<<SSO Gatekeeper processing end<<<");
        }
        
        // Leave the thread on the application loader that the caller handed in. Without this, the
        // caller would continue with the gatekeeper loader after this method returns.
        if (originalContextClassLoader != null)
        {
            if (this.log.isTraceEnabled())
            {
                this.log.trace("Switching to the application classloader");
            }
            
            Thread.currentThread().setContextClassLoader(originalContextClassLoader);
        }
    }

    /**
     * Passes the request straight through the filter chain when the
     * gatekeeper is disabled.
     */
    public void doFilterInternalGatekeeperDisabled(
        ServletRequest servletRequest, ServletResponse servletResponse,
        FilterChain chain, RequestType requestType,
        ClassLoader originalContextClassLoader) 
            throws IOException, ServletException
    {
        // On the disabled path no RequestContext, xid or session ids are set up. Only the address
        // and host go into the MDC, and the unwrapped request and response go to the chain.
        HttpServletRequest httpRequest = (HttpServletRequest)servletRequest;
        HttpServletResponse httpResponse = (HttpServletResponse)servletResponse;

        // Grab variables to log
        String remoteAddress = httpRequest.getRemoteAddr();
        String remoteHost = httpRequest.getRemoteHost();

        // Reset the MDC before logging the request
        if (remoteAddress != null)
            MDC.put(LOG4JMDC_REMOTEADDRESS, remoteAddress);
        if (remoteHost != null)
            MDC.put(LOG4JMDC_REMOTEHOST, remoteHost);

        if (originalContextClassLoader != null)
        {
            if (this.log.isTraceEnabled())
            {
                this.log.trace("Switching to the application classloader");
            }
            
            Thread.currentThread().setContextClassLoader(originalContextClassLoader);
        }
        else
        {
            if (this.log.isTraceEnabled())
            {
                this.log.trace("Calling next node in the filter chain...");
            }
        }
        
        // Nothing is switched back after this call, so the thread keeps the application loader if
        // one was supplied.
        chain.doFilter(httpRequest, httpResponse);
    }

    /**
     * Filter shutdown method.
     */
    public void destroy() 
    {
        if (this.log.isInfoEnabled())
        {
            StringBuilder sb = new StringBuilder();
            sb.append("SSO Gatekeeper");

            // The null check covers destroy() being called on an instance whose init never ran.
            if (this.gatekeeperConfigLoader != null &&
                this.gatekeeperConfigLoader.getServletContextRealPath() != null)
            {
                sb.append(" for \"");
                sb.append(this.gatekeeperConfigLoader.getServletContextRealPath());
                sb.append("\"");
            }

            sb.append(" is shutting down");

            this.log.info(sb.toString());
        }
    }

    /**
     * Get the filter loader associated with this filter.
     * @return
     */
    public GatekeeperFilterLoader getGatekeeperFilterLoader()
    {
        // Null until an init method has loaded the config.
        if (this.gatekeeperConfig != null)
        {
            return this.gatekeeperConfig.getGatekeeperFilterLoader();
        }
        else
        {
            return null;
        }
    }

    public GatekeeperSPIProvider getSPI()
    {
        // A new provider wrapping this filter is created on every call.
        GatekeeperSPIProvider spi = 
            new GatekeeperSPIProviderImpl(this);

        return spi;
    }

    public Boolean getGatekeeperEnabled() 
    {
        return this.gatekeeperEnabled;
    }

    public void setGatekeeperEnabled(Boolean gatekeeperEnabled) 
    {
        this.gatekeeperEnabled = gatekeeperEnabled;
    }

    public GatekeeperConfig getGatekeeperConfig() 
    {
        return this.gatekeeperConfig;
    }

    public GatekeeperConfigLoader getGatekeeperConfigLoader() 
    {
        return this.gatekeeperConfigLoader;
    }

    public GatekeeperEventManager getGatekeeperEventManager() 
    {
        return this.gatekeeperEventManager;
    }

} // end public class GatekeeperFilterImpl extends GatekeeperFilter implements Filter
