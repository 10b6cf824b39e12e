/*
 * Holds what has been resolved for one URI: the main and DMZ matchers, the service config, and the
 * browser and DMZ flags, which stay null until a setter stores a value. The entry extends
 * ExpirableMapNotifiableValue and keeps a reference to the cache that created it. Its hash code is
 * the URI's hash, computed once at construction.
 */
package org.eclipse.alf.security.sso.server.gatekeeper.config;

import org.eclipse.alf.security.sso.common.ExpirableMapNotifiableValue;
import org.eclipse.alf.security.sso.common.http.configuration.matcher.URIMatcher;

/**
 * The URI resolver cache entry
 * 
 */
public class URIResolverCacheEntry extends ExpirableMapNotifiableValue  {

	private URIResolverCache cache = null;
	private URIMatcher matcher = null;
	private URIMatcher dmzmatcher = null;
	private String uri = null;
	/**
	 * Filled from uri.hashCode() in the main constructor, which therefore throws
	 * NullPointerException for a null uri.
	 */
	private int urihash = 0;
	private GatekeeperServiceConfig serviceConfig = null;
	private Boolean isBrowser = null;
	private Boolean isDMZ = null;
	
	/**
	 * Leaves uri null and the hash at 0.
	 */
	protected URIResolverCacheEntry() {
	}
	
	public URIResolverCacheEntry(URIResolverCache cache,
			String uri, 
			URIMatcher matcher) {
		this.cache = cache;
		this.uri = uri;
		this.matcher = matcher;
		this.urihash = uri.hashCode();
	}
	
	public GatekeeperServiceConfig getServiceConfig() {
		return serviceConfig;
	}

	public void setServiceConfig(
			GatekeeperServiceConfig serviceConfig) {
		this.serviceConfig = serviceConfig;
	}

	public Boolean getIsBrowser() {
		return isBrowser;
	}

	public void setIsBrowser(Boolean isBrowser) {
		this.isBrowser = isBrowser;
	}

	public Boolean getIsDMZ() {
		return isDMZ;
	}

	public void setIsDMZ(Boolean isDMZ) {
		this.isDMZ = isDMZ;
	}

	public URIResolverCache getURIResolverCache() {
		return cache;
	}

	public URIMatcher getMatcher() {
		return matcher;
	}

	public void setMatcher(URIMatcher matcher) {
		this.matcher = matcher;
	}
	
	public URIMatcher getDMZMatcher() {
		return dmzmatcher;
	}

	public void setDMZMatcher(URIMatcher dmzmatcher) {
		this.dmzmatcher = dmzmatcher;
	}
	
	/**
	 * Two entries for the same URI string share a hash code.
	 */
	public int hashCode() {
		return this.urihash;
	}
	
	/**
	 * For a new entry for "/a" with no matcher, toStringEx(false) gives "uri=/a, matcher=null,
	 * dmzmatcher=null, serviceConfig.name=null, isBrowser=null, isDMZ=null". With true, each pair
	 * is on its own line instead.
	 */
	public String toStringEx(boolean newlines) {
		String sep = ", ";
		if (newlines) sep = "\n";
		StringBuilder sb = new StringBuilder();
		sb.append("uri="); sb.append(this.uri); sb.append(sep);
		sb.append("matcher="); sb.append(matcher==null ? "null" : matcher.toString()); sb.append(sep);
		sb.append("dmzmatcher="); sb.append(dmzmatcher==null ? "null" : dmzmatcher.toString()); sb.append(sep);
		sb.append("serviceConfig.name="); sb.append(serviceConfig==null ? "null" : serviceConfig.getName()); sb.append(sep);
		sb.append("isBrowser="); sb.append(this.isBrowser); sb.append(sep);
		sb.append("isDMZ="); sb.append(this.isDMZ);
		return sb.toString();
	}
	
	public String toString() {
		return toStringEx(false);
	}

	public String getUri() {
		return uri;
	}
	
}
