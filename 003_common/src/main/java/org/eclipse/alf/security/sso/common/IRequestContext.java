package org.eclipse.alf.security.sso.common;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.alf.security.sso.common.http.configuration.CoreConfig;

/**
 * <p>IRequestContext is the interface that must be implemented by classes representing the request context and cached by filters. For an object to 
 * represent the request context, it must contain (among other objects) at least object containing the URI of the request.</p>
 * 
 *
 */
public interface IRequestContext
{
    /**
     * Obtains the configuration parameters as read from an external source
     * 
     * @return configuration parameters
     */
    public abstract CoreConfig getCoreConfig();

    /**
     * Returns the HttpRequest to be examined
     * 
     * @return object containing the web request details
     */
    public abstract HttpServletRequest getHttpRequest();

    /**
     * Passes the HttpRequest to be examined
     * 
     * @param httpRequest object containing the web request details
     */
    public abstract void setHttpRequest(HttpServletRequest httpRequest);

    /**
     * Returns the HttpResponse used for the response
     * 
     * @return object containing the web response details
     */
    public abstract HttpServletResponse getHttpResponse();

    /**
     * Passes the HttpResponse used for the response
     * 
     * @param httpResponse object containing the web response details
     */
    public abstract void setHttpResponse(HttpServletResponse httpResponse);

    /**
     * Returns the RPURI
     * 
     * @return existing RPURI or null
     */
    public abstract RPURI getRPURI();

    /**
     * Returns the value of the string-type property named by the parameter
     * 
     * @param propertyName
     * @return string property value
     */
    public abstract String getStringProperty(String propertyName);

    /**
     * Returns the value of the property named by the parameter
     * 
     * @param propertyName
     * @return property value
     */
    public abstract Object getProperty(String propertyName);

    /**
     * Sets the property named by the first parameter to the value of the second parameter
     * 
     * @param propertyName
     * @param propertyValue
     */
    public abstract void setProperty(String propertyName, Object propertyValue);

    /**
     * Removes the property named by the parameter
     * 
     * @param propertyName
     */
    public abstract void removeProperty(String propertyName);
}
