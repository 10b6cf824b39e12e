/*
 * Picks a CoreConfig for an HTTP request by testing each registered DynamicCoreConfigHolder, in
 * insertion order, against the request's remote host, remote address, URI with parameters, cookies
 * and headers, and falls back to a default config when none matches. The default is either set
 * explicitly or adopted from the first holder added with a non-null config. When a
 * ConfigParameterMap is supplied, the chosen config is copied into a new CoreConfig built from
 * those parameters instead of being returned as is. Copies of the provider go through the copy
 * constructor, which clones every holder and the default.
 */
package org.eclipse.alf.security.sso.common.http.configuration;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.util.StringHelper;

/**
 * Provide core configuration for SSO component.
 */
public class DynamicCoreConfigProvider implements Cloneable {
    private static final Logger log = org.apache.log4j.Logger.getLogger(DynamicCoreConfigProvider.class);

    private List<DynamicCoreConfigHolder> dynamicCoreConfigHolders = new ArrayList<DynamicCoreConfigHolder>();
    private CoreConfig defaultCoreConfig = null;
    /**
     * Records whether a default has been chosen, so addDynamicCoreConfigHolder adopts a holder's
     * config only while nothing has been set; setDefaultCoreConfig can still replace it at any
     * time.
     */
    private boolean defaultCoreConfigInitialized = false;

    /**
     * Creates a new DynamicCoreConfigProvider object.
     */
    public DynamicCoreConfigProvider() {
	reset();
    }

    /**
     * Creates a new DynamicCoreConfigProvider object as a clone of another DynamicCoreConfigProvider object.
     * 
     * @param other
     *            what to clone.
     */
    public DynamicCoreConfigProvider(DynamicCoreConfigProvider other) {
	// Resetting first gives the copy its own empty list even when other is null.
	reset();

	if (other == null) {
	    return;
	}

	if (other.dynamicCoreConfigHolders != null) {
	    for (DynamicCoreConfigHolder otherDynamicCoreConfigHolder : other.dynamicCoreConfigHolders) {
		// Holders are cloned rather than shared, so adding to or editing the copy's list leaves
		// the source list alone.
		DynamicCoreConfigHolder clonedDynamicCoreConfigHolder = (DynamicCoreConfigHolder) otherDynamicCoreConfigHolder
			.clone();
		dynamicCoreConfigHolders.add(clonedDynamicCoreConfigHolder);
	    }
	}

	if (other.defaultCoreConfig != null) {
	    defaultCoreConfig = (CoreConfig) other.defaultCoreConfig.clone();
	}

	// The flag is carried over, so a copy that already has a default will not take it from holders
	// added later.
	defaultCoreConfigInitialized = other.defaultCoreConfigInitialized;
    }

    /**
     * Resets this object to uninitialized values.
     */
    public void reset() {
	dynamicCoreConfigHolders = new ArrayList<DynamicCoreConfigHolder>();
	defaultCoreConfig = null;
	defaultCoreConfigInitialized = false;
    }

    /**
     * Sets the default core configuration.
     * 
     * @param coreConfig
     *            core configuration to set.
     */
    public void setDefaultCoreConfig(CoreConfig coreConfig) {
	// A null argument is ignored, leaving the previous default and flag unchanged.
	if (coreConfig == null) {
	    return;
	}

	defaultCoreConfig = coreConfig;
	defaultCoreConfigInitialized = true;
    }

    /**
     * Adds dynamic core configuration holder.
     * 
     * @param holder
     *            dynamic core configuration holder.
     */
    public void addDynamicCoreConfigHolder(DynamicCoreConfigHolder holder) {
	// A holder without a config is dropped, never stored.
	if (holder == null || holder.getCoreConfig() == null) {
	    return;
	}

	// Example: with no default set, adding holders A then B makes A's config the default; B does
	// not replace it.
	if (!defaultCoreConfigInitialized) {
	    defaultCoreConfig = holder.getCoreConfig();
	    defaultCoreConfigInitialized = true;
	}

	dynamicCoreConfigHolders.add(holder);
    }

    /**
     * Retrieves the default core configuration.
     * 
     * @return default core configuration.
     */
    public CoreConfig getDefaultCoreConfig() {
	return getDefaultCoreConfig(null);
    }

    /**
     * Retrieves the default core configuration.
     * 
     * @return default core configuration.
     */
    public CoreConfig getDefaultCoreConfig(ConfigParameterMap baseParams) {
	// Without base params the shared default instance is returned, which is null if none was ever
	// set.
	if (baseParams == null) {
	    return defaultCoreConfig;
	}

	CoreConfig result = new CoreConfig(baseParams);
	result.copyFrom(defaultCoreConfig);
	return result;
    }

    /**
     * Retrieves the core configuration based on HTTP request.
     * 
     * @param httpRequest
     *            HTTP request to check.
     * @return core configuration for that request.
     */
    public CoreConfig getCoreConfig(HttpServletRequest httpRequest, ConfigParameterMap baseParams) {
	if (httpRequest == null) {
	    return getDefaultCoreConfig(baseParams);
	}

	if (dynamicCoreConfigHolders == null || dynamicCoreConfigHolders.size() == 0) {
	    return getDefaultCoreConfig(baseParams);
	}

	String remoteHost = httpRequest.getRemoteHost();
	String remoteAddr = httpRequest.getRemoteAddr();
	String uri = httpRequest.getRequestURI();
	Map httpParamMap = httpRequest.getParameterMap();
	Cookie[] cookies = httpRequest.getCookies();
	Enumeration<String> headerNames = httpRequest.getHeaderNames();

	boolean matches = false;
	boolean matchesRemoteHost = false;
	boolean matchesRemoteAddr = false;
	boolean matchesURI = false;
	boolean matchesCookie = false;
	boolean matchesHeader = false;
	CoreConfig matchCoreConfig = null;

	// A blank or absent request attribute counts as matched, since there is nothing to test it
	// against.
	if (StringHelper.isBlank(remoteHost)) {
	    matchesRemoteHost = true;
	}

	if (StringHelper.isBlank(remoteAddr)) {
	    matchesRemoteAddr = true;
	}

	if (StringHelper.isBlank(uri)) {
	    matchesURI = true;
	}

	if (cookies == null || cookies.length == 0) {
	    matchesCookie = true;
	}

	if (headerNames == null || !headerNames.hasMoreElements()) {
	    matchesHeader = true;
	}

	// If every attribute is empty, the first holder would match trivially in the loop below, so
	// the default is returned instead.
	if (matchesRemoteHost && matchesRemoteAddr && matchesURI && matchesCookie && matchesHeader) {
	    if (log.isDebugEnabled()) {
		log.debug("Match hostname and URI are empty - returning default core config");
	    }

	    return getDefaultCoreConfig(baseParams);
	}

	for (DynamicCoreConfigHolder holder : dynamicCoreConfigHolders) {
	    // Flags are recomputed for each holder so one holder's hits never carry over to the next.
	    matchesRemoteHost = StringHelper.isBlank(remoteHost);
	    matchesRemoteAddr = StringHelper.isBlank(remoteAddr);
	    matchesURI = StringHelper.isBlank(uri);
	    matchesCookie = cookies == null || cookies.length == 0;
	    // The header enumeration is fetched again because the previous holder's pass consumed it.
	    headerNames = httpRequest.getHeaderNames();
	    matchesHeader = headerNames == null || !headerNames.hasMoreElements();

	    // A non-blank attribute is matched only if the holder accepts it, so a holder must accept
	    // every non-blank attribute to win.
	    if (StringHelper.isNotBlank(remoteHost) && holder.matchesRemoteHost(remoteHost)) {
		matchesRemoteHost = true;
	    }

	    if (StringHelper.isNotBlank(remoteAddr) && holder.matchesRemoteAddr(remoteAddr)) {
		matchesRemoteAddr = true;
	    }

	    if (StringHelper.isNotBlank(uri) && holder.matchesRequestURI(uri, httpParamMap)) {
		matchesURI = true;
	    }

	    // One cookie with a non-blank name and value that the holder accepts is enough; cookies
	    // with a blank name or value are skipped.
	    if (cookies != null && cookies.length > 0) {
		for (Cookie cookie : cookies) {
		    String cookieName = cookie.getName();
		    String cookieValue = cookie.getValue();

		    if (StringHelper.isNotBlank(cookieName) && StringHelper.isNotBlank(cookieValue)) {
			if (holder.matchesCookie(cookieName, cookieValue)) {
			    matchesCookie = true;
			    break;
			}
		    }
		}
	    }

	    if (headerNames != null) {
		// Any single value of any header that the holder accepts sets the flag and ends the scan.
		while (headerNames.hasMoreElements()) {
		    String headerName = headerNames.nextElement();

		    Enumeration<String> headerValues = httpRequest.getHeaders(headerName);

		    if (headerValues == null) {
			continue;
		    }

		    while (headerValues.hasMoreElements()) {
			String headerValue = headerValues.nextElement();

			if (holder.matchesHeader(headerName, headerValue)) {
			    matchesHeader = true;
			    break;
			}
		    }

		    if (matchesHeader) {
			break;
		    }
		}
	    }

	    // Example: a request with host, address, URI and headers but no cookies matches a holder
	    // that accepts the host, address, URI and at least one header value.
	    matches =
		    matchesRemoteHost && matchesRemoteAddr && matchesURI && matchesCookie && matchesHeader;

	    // The first matching holder wins; later holders are not checked.
	    if (matches) {
		matchCoreConfig = holder.getCoreConfig();
		break;
	    }
	}

	if (matchCoreConfig == null) {
	    return getDefaultCoreConfig(baseParams);
	}

	if (baseParams == null) {
	    return matchCoreConfig;
	}

	// The result is seeded from the base params and then overlaid with the matched config's
	// values.
	CoreConfig result = new CoreConfig(baseParams);
	result.copyFrom(matchCoreConfig);
	return result;
    }

    /**
     * Retrieves the core configuration based on HTTP request.
     * 
     * @param httpRequest
     *            HTTP request to check.
     * @return core configuration for that request.
     */
    public CoreConfig getCoreConfig(HttpServletRequest httpRequest) {
	return getCoreConfig(httpRequest, null);
    }

    /**
     * Retrieves all core configuration objects from this provider. It includes default one and dynamic ones.
     * 
     * @return list of core configuration objects.
     */
    public List<CoreConfig> getAllCoreConfigs() {
	List<CoreConfig> coreConfigList = new ArrayList<CoreConfig>();

	// The default comes first; when it was adopted from the first holder, the same object also
	// appears again in that holder's position.
	if (defaultCoreConfig != null) {
	    coreConfigList.add(defaultCoreConfig);
	}

	if (dynamicCoreConfigHolders != null) {
	    for (DynamicCoreConfigHolder holder : dynamicCoreConfigHolders) {
		coreConfigList.add(holder.getCoreConfig());
	    }
	}

	return coreConfigList;
    }

    @Override
    public DynamicCoreConfigProvider clone() {
	// Delegates to the copy constructor instead of Object.clone.
	return new DynamicCoreConfigProvider(this);
    }
}
