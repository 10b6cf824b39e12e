/*
 * Expands ${...} placeholders in a configuration string using values from the current request
 * context. The one static method first expands system properties. It then gathers fixed request
 * values (local and server name, address and port, scheme, Host header, paths and URL) and derives
 * an application name and root URL from them, and replaces each fixed placeholder. Finally it runs
 * six regex passes for keyed lookups into request headers, request attributes, request parameters,
 * session attributes, CoreConfig parameters and request context properties. A value that cannot be
 * found becomes the empty string, and when escapeForURL is set each request-derived value, but not
 * the surrounding text, is passed through EscapeCharHelper.forURL first.
 */
package org.eclipse.alf.security.sso.common.http.configuration;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.alf.security.sso.common.IRequestContext;
import org.eclipse.alf.security.sso.common.util.EscapeCharHelper;
import org.eclipse.alf.security.sso.common.util.SSOHelper;
import org.eclipse.alf.security.sso.common.util.StringHelper;

public class ConfigHelper
{
    /**
     * Returns input with its placeholders replaced. A null requestContext is allowed: the fixed
     * HttpRequest values and the header, attribute, parameter, session, CoreConfig and
     * RequestContext lookups then all yield the empty string.
     */
    public static String expandSubstitutionVariables(IRequestContext requestContext, String input, boolean escapeForURL)
    {
        HttpServletRequest httpRequest = null;
        CoreConfig coreConfig = null;
        
        // Both locals stay null without a context, and each later step checks them before use.
        if (requestContext != null)
        {
            httpRequest = requestContext.getHttpRequest();
            coreConfig = requestContext.getCoreConfig();
        }
        
        // Blank input is returned as given, before any expansion is attempted.
        if (StringHelper.isBlank(input))
        {
            return input;
        }
        
        // First: Expand system properties (e.g. ${user.name}, etc)
        input = SSOHelper.expandSystemProperties(input, true);
        
        // HttpRequestLocalName
        String localName = "";
        
        // Host-like values are lowercased and trimmed, so ${HttpRequest.LocalName} for a request
        // reaching "Web01 " expands to "web01".
        if (httpRequest != null)
        {
            localName = httpRequest.getLocalName();
            
            if (StringHelper.isNotBlank(localName))
            {
                localName = localName.toLowerCase().trim();
            }
        }
        
        // HttpRequestLocalAddr
        String localAddr = "";
        
        if (httpRequest != null)
        {
            localAddr = httpRequest.getLocalAddr();
            
            if (StringHelper.isNotBlank(localAddr))
            {
                localAddr = localAddr.toLowerCase().trim();
            }
        }
        
        // HttpRequestLocalPort
        String localPort = "";
        
        if (httpRequest != null)
        {
            // The int port is turned into text, so 8080 becomes "8080"; without a request the
            // value stays empty rather than "0".
            localPort = (new Integer(httpRequest.getLocalPort())).toString();
        }

        // HttpRequestServletPath
        String servletPath = "";
        
        if (httpRequest != null)
        {
            // Paths and URLs are only trimmed and keep their case, unlike the names, address and
            // scheme, which are also lowercased.
            servletPath = httpRequest.getServletPath();
            
            if (StringHelper.isNotBlank(servletPath))
            {
                servletPath = servletPath.trim();
            }
        }
        
        // HttpRequestServerName
        String serverName = "";
        
        if (httpRequest != null)
        {
            serverName = httpRequest.getServerName();
            
            if (StringHelper.isNotBlank(serverName))
            {
                serverName = serverName.toLowerCase().trim();
            }
        }

        // HttpRequestServerPort
        String serverPort = "";
        
        if (httpRequest != null)
        {
            serverPort = (new Integer(httpRequest.getServerPort())).toString();
        }
        
        // HttpRequestScheme
        String scheme = "";
        
        if (httpRequest != null)
        {
            scheme = httpRequest.getScheme();
            
            if (StringHelper.isNotBlank(scheme))
            {
                scheme = scheme.toLowerCase().trim();
            }
        }
        
        // HttpRequestHost
        String host = "";
        
        if (httpRequest != null)
        {
            // Unlike getServerName, the Host header carries the port when the client sent one,
            // e.g. "portal:8443".
            host = httpRequest.getHeader("host");
            
            if (StringHelper.isNotBlank(host))
            {
                host = host.toLowerCase().trim();
            }
        }
        
        // HttpRequestRequestURI
        String requestURI = "";
        
        if (httpRequest != null)
        {
            requestURI = httpRequest.getRequestURI();
            
            if (StringHelper.isNotBlank(requestURI))
            {
                requestURI = requestURI.trim();
            }
        }
        
        // HttpRequestRequestURL
        String requestURL = "";
        
        if (httpRequest != null)
        {
            requestURL = httpRequest.getRequestURL().toString();
            
            if (StringHelper.isNotBlank(requestURL))
            {
                requestURL = requestURL.trim();
            }
        }
        
        // AppName
        String appName = SSOHelper.extractAppNameFromRequestURI(requestURI);
        
        // AppRootURL
        String appRootURL = ""; // we need the appName first
        
        if ((StringHelper.isNotBlank(scheme)) && (StringHelper.isNotBlank(host)))
        {
            StringBuilder sb = new StringBuilder();
            sb.append(scheme);
            sb.append("://");
            sb.append(host);
            sb.append('/');
            sb.append(appName);
            appRootURL = sb.toString();
        }
        
        // Escape subsitution values for URL
        if (escapeForURL)
        {
            // Escaping happens after the root URL has been assembled, so that URL is built from
            // the raw parts and then escaped as one string.
            localName = EscapeCharHelper.forURL(localName);
            localAddr = EscapeCharHelper.forURL(localAddr);
            localPort = EscapeCharHelper.forURL(localPort);
            servletPath = EscapeCharHelper.forURL(servletPath);
            serverName = EscapeCharHelper.forURL(serverName);
            serverPort = EscapeCharHelper.forURL(serverPort);
            scheme = EscapeCharHelper.forURL(scheme);
            requestURI = EscapeCharHelper.forURL(requestURI);
            requestURL = EscapeCharHelper.forURL(requestURL);
            host = EscapeCharHelper.forURL(host);
            appName = EscapeCharHelper.forURL(appName);
            appRootURL = EscapeCharHelper.forURL(appRootURL);
        }
        
        // Expand static HTTP request substitution variables
        input = StringHelper.simpleStringReplace(input, "${HttpRequest.LocalName}", localName);
        input = StringHelper.simpleStringReplace(input, "${HttpRequest.LocalAddr}", localAddr);
        input = StringHelper.simpleStringReplace(input, "${HttpRequest.LocalPort}", localPort);
        input = StringHelper.simpleStringReplace(input, "${HttpRequest.ServletPath}", servletPath);
        input = StringHelper.simpleStringReplace(input, "${HttpRequest.ServerName}", serverName);
        input = StringHelper.simpleStringReplace(input, "${HttpRequest.ServerPort}", serverPort);
        input = StringHelper.simpleStringReplace(input, "${HttpRequest.Scheme}", scheme);
        input = StringHelper.simpleStringReplace(input, "${HttpRequest.RequestURI}", requestURI);
        input = StringHelper.simpleStringReplace(input, "${HttpRequest.RequestURL}", requestURL);
        // ${Host} and the two App placeholders have no HttpRequest prefix, but they are filled
        // from the same request values.
        input = StringHelper.simpleStringReplace(input, "${Host}", host);
        input = StringHelper.simpleStringReplace(input, "${AppName}", appName);
        input = StringHelper.simpleStringReplace(input, "${AppRootURL}", appRootURL);
        
        // Expand dynamic HTTP request substitution variables
        
        // HTTP request header substitutions
        Pattern headerPattern = Pattern.compile("\\$\\{HttpRequest.Headers\\[\"(.*?)\"\\]\\}");
        // group(1) is the quoted key. The lazy (.*?) stops at the first closing quote, bracket and
        // brace, so ${HttpRequest.Headers["Accept"]} yields the key Accept.
        Matcher headerMatcher = headerPattern.matcher(input);
        
        while (headerMatcher.find())
        {
            String headerName = headerMatcher.group(1);
            String headerValue = "";
            
            // A missing request, a blank key or an absent header all expand to the empty string
            // instead of leaving the placeholder in place.
            if ((httpRequest == null) || (StringHelper.isBlank(headerName)))
            {
                headerValue = "";
            }
            else
            {
                headerValue = httpRequest.getHeader(headerName);
                
                if (headerValue == null)
                {
                    headerValue = "";
                }
            }
            
            if (escapeForURL)
            {
                headerValue = EscapeCharHelper.forURL(headerValue);
            }
            
            // The whole matched text from group() is replaced, so the placeholder and its key are
            // removed together.
            input = StringHelper.simpleStringReplace(input, headerMatcher.group(), headerValue);
        }

        // HTTP request attribute substitutions
        Pattern attrPattern = Pattern.compile("\\$\\{HttpRequest.Attributes\\[\"(.*?)\"\\]\\}");
        Matcher attrMatcher = attrPattern.matcher(input);
        
        while (attrMatcher.find())
        {
            String attrName = attrMatcher.group(1);
            String attrValue = "";
            
            if ((httpRequest == null) || (StringHelper.isBlank(attrName)))
            {
                attrValue = "";
            }
            else
            {
                // Only String attributes are substituted; an attribute holding any other object,
                // or none, expands to the empty string.
                if (!(httpRequest.getAttribute(attrName) instanceof String))
                {
                    attrValue = "";
                }
                else
                {
                    attrValue = (String)httpRequest.getAttribute(attrName);
                    
                    if (attrValue == null)
                    {
                        attrValue = "";
                    }
                }
            }
            
            if (escapeForURL)
            {
                attrValue = EscapeCharHelper.forURL(attrValue);
            }
            
            input = StringHelper.simpleStringReplace(input, attrMatcher.group(), attrValue);
        }

        // HTTP request parameter substitutions
        Pattern paramPattern = Pattern.compile("\\$\\{HttpRequest.Params\\[\"(.*?)\"\\]\\}");
        Matcher paramMatcher = paramPattern.matcher(input);
        
        while (paramMatcher.find())
        {
            String paramName = paramMatcher.group(1);
            String paramValue = "";
            
            if ((httpRequest == null) || (StringHelper.isBlank(paramName)))
            {
                paramValue = "";
            }
            else
            {
                // For a parameter with several values, the servlet API's getParameter gives the
                // first one.
                paramValue = httpRequest.getParameter(paramName);
                
                if (paramValue == null)
                {
                    paramValue = "";
                }
            }
            
            if (escapeForURL)
            {
                paramValue = EscapeCharHelper.forURL(paramValue);
            }
            
            input = StringHelper.simpleStringReplace(input, paramMatcher.group(), paramValue);
        }
        
        // HTTP session attribute substitutions
        Pattern sessionAttrPattern = Pattern.compile("\\$\\{HttpSession.Attributes\\[\"(.*?)\"\\]\\}");
        Matcher sessionAttrMatcher = sessionAttrPattern.matcher(input);
        
        while (sessionAttrMatcher.find())
        {
            String attrName = sessionAttrMatcher.group(1);
            String attrValue = "";
            
            if (StringHelper.isBlank(attrName))
            {
                attrValue = "";
            }
            else
            {
                if (httpRequest == null)
                {
                    attrValue = "";
                }
                else
                {
                    // getSession(false) avoids creating a session just to resolve a placeholder;
                    // when no session exists, the value is empty.
                    HttpSession httpSession = httpRequest.getSession(false);
                    
                    if ((httpSession == null) || (!(httpSession.getAttribute(attrName) instanceof String)))
                    {
                        attrValue = "";
                    }
                    else
                    {
                        attrValue = (String)httpSession.getAttribute(attrName);
                        
                        if (attrValue == null)
                        {
                            attrValue = "";
                        }
                    }
                }
            }
            
            if (escapeForURL)
            {
                attrValue = EscapeCharHelper.forURL(attrValue);
            }
            
            input = StringHelper.simpleStringReplace(input, sessionAttrMatcher.group(), attrValue);
        }

        // CoreConfig parameter substitutions
        Pattern coreConfigPattern = Pattern.compile("\\$\\{CoreConfig\\[\"(.*?)\"\\]\\}");
        Matcher coreConfigMatcher = coreConfigPattern.matcher(input);
        
        while (coreConfigMatcher.find())
        {
            String paramName = coreConfigMatcher.group(1);
            String paramValue = "";
            
            if (StringHelper.isBlank(paramName))
            {
                paramValue = "";
            }
            else
            {
                // coreConfig is non-null only when requestContext is, so the call below can
                // dereference requestContext.
                if (coreConfig == null)
                {
                    paramValue = "";
                }
                else
                {
                    // The lookup passes the context, true and an empty default to
                    // CoreConfig.getParameter. A null result is still mapped to the empty string
                    // below.
                    paramValue = requestContext.getCoreConfig().getParameter(requestContext,true,paramName,"");
                }
                
                if (paramValue == null)
                {
                    paramValue = "";
                }
            }
            
            if (escapeForURL)
            {
                paramValue = EscapeCharHelper.forURL(paramValue);
            }
            
            input = StringHelper.simpleStringReplace(input, coreConfigMatcher.group(), paramValue);
        }
        
        // RequestContext parameter substitutions
        Pattern requestContextPattern = Pattern.compile("\\$\\{RequestContext\\[\"(.*?)\"\\]\\}");
        Matcher requestContextMatcher = requestContextPattern.matcher(input);
        
        while (requestContextMatcher.find())
        {
            String propName = requestContextMatcher.group(1);
            String propValue = "";
            
            if (StringHelper.isBlank(propName))
            {
                propValue = "";
            }
            else
            {
                // As with request attributes, only String-valued context properties are
                // substituted.
                if ((requestContext == null) || (!(requestContext.getProperty(propName) instanceof String)))
                {
                    propValue = "";
                }
                else
                {
                    propValue = (String)requestContext.getProperty(propName);
                    
                    if (propValue == null)
                    {
                        propValue = "";
                    }
                }
            }
            
            if (escapeForURL)
            {
                propValue = EscapeCharHelper.forURL(propValue);
            }
            
            input = StringHelper.simpleStringReplace(input, requestContextMatcher.group(), propValue);
        }
        
        return input;
    }

}
