/*
 * Declares the abstract servlet filter contract for the gatekeeper. Besides the standard Filter
 * init, doFilter and destroy, it adds an init that also takes a GatekeeperFilterLoader and a map
 * of saved logger repositories keyed by class loader. It also adds doFilter variants that carry
 * the caller's class loader and, in one case, a RequestType. Subclasses supply all behaviour, and
 * the class holds no state of its own.
 */
package org.eclipse.alf.security.sso.server.gatekeeper;

import java.io.IOException;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.log4j.spi.LoggerRepository;
import org.eclipse.alf.security.sso.server.gatekeeper.filterloader.GatekeeperFilterLoader;
import org.eclipse.alf.security.sso.server.gatekeeper.spi.GatekeeperSPIProvider;

public abstract class GatekeeperFilter implements Filter
{
    /**
     * Classifies a request for the doFilter overload that takes one; toString returns text spelled
     * the same as each constant's name.
     */
    public static enum RequestType {
        SOAP("SOAP"), BROWSER("BROWSER"), UNKNOWN("UNKNOWN");
        
        private final String asString;

        RequestType(String asString)
        {
            this.asString = asString;
        }

        @Override
        public String toString()
        {
            return this.asString;
        }
    }

    public abstract void init(FilterConfig config) throws ServletException;
    public abstract void init(FilterConfig config, GatekeeperFilterLoader gatekeeperFilterLoader,
            Map<ClassLoader, LoggerRepository> savedBridgingLoggerRepositories)
            throws ServletException;
    
    public abstract void doFilter(ServletRequest request, ServletResponse response, 
            FilterChain filterChain, ClassLoader callerClassLoader) throws IOException, ServletException;

    public abstract void doFilter(ServletRequest request, ServletResponse response, 
            FilterChain filterChain) throws IOException, ServletException;

    public abstract void doFilter(ServletRequest request, ServletResponse response, 
            FilterChain filterChain, RequestType requestType, ClassLoader callerClassLoader)
            throws IOException, ServletException;
    
    public abstract void destroy();
    
    public abstract GatekeeperFilterLoader getGatekeeperFilterLoader();
    
    public abstract GatekeeperSPIProvider getSPI();
}
