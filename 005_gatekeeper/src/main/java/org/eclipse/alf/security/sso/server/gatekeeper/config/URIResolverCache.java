/*
 * Keeps per-URI resolution results in an ExpirableMap keyed by the URI string, so a later lookup
 * of the same URI can reuse them. The cached results are the matcher, the DMZ matcher, the browser
 * and DMZ flags, and the service config. Every per-URI method first checks the enabled flag. When
 * the cache is disabled, the getters return null (hasURIEntry returns false) and the setters
 * return without doing anything. Each setter looks up the entry, creates it through put with the
 * current TTL if it is absent, and then writes one field of the entry while holding the mutex.
 */
package org.eclipse.alf.security.sso.server.gatekeeper.config;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.ExpirableMap;
import org.eclipse.alf.security.sso.common.http.configuration.matcher.URIMatcher;

/**
 * The URI resolver cache
 * 
 */
public class URIResolverCache {

	private static final Logger log = Logger.getLogger(URIResolverCache.class);
	
	public static final boolean DEFAULT_CACHE_ENABLED = false;
	/**
	 * Works out to 60*60*24*365*10 = 315,360,000 seconds, with each factor kept as a long.
	 */
	public static final long DEFAULT_CACHE_ENTRY_TTL_SECONDS = 60l * 60l * 24l * 365l * 10l; // 10 years
	/**
	 * Integer.MAX_VALUE widened to long, i.e. 2,147,483,647 entries.
	 */
	public static final long DEFAULT_CACHE_MAXSIZE = Integer.MAX_VALUE;
	
	private boolean cacheEnabled = false;
	private long cacheEntryTTLSeconds = DEFAULT_CACHE_ENTRY_TTL_SECONDS;
	private long cacheMaxSize = DEFAULT_CACHE_MAXSIZE;
	/**
	 * Lock used by reset, by the entry field writes in the setters, and by the three configuration
	 * setters.
	 */
	private Object mutex = new Object();

	private ExpirableMap<String,URIResolverCacheEntry> cache = new ExpirableMap<String,URIResolverCacheEntry>();
	
	/**
	 * Creates a disabled cache with the default TTL and size limit.
	 */
	protected URIResolverCache() {
		this(false);
	}
	
	public URIResolverCache(boolean cacheEnabled) {
		reset();
		this.cacheEnabled = cacheEnabled;
		this.cacheEntryTTLSeconds = DEFAULT_CACHE_ENTRY_TTL_SECONDS;
		this.cacheMaxSize = DEFAULT_CACHE_MAXSIZE;
		// The map keeps its own copy of the limit, so later size changes must go through
		// setCacheMaxSize to reach it.
		cache.setLimitSize(this.cacheMaxSize);
		log.debug("Created URI Resolver Cache: enabled=" + cacheEnabled + 
				" expy=" + this.cacheEntryTTLSeconds +
				" secs maxsize= " + this.cacheMaxSize);
	}

	/**
	 * TTL and size are taken as given, with no range check.
	 */
	public URIResolverCache(boolean cacheEnabled, 
			long cacheEntryTTLSeconds, 
			long cacheMaxSize) {
		reset();
		this.cacheEnabled = cacheEnabled;
		this.cacheEntryTTLSeconds = cacheEntryTTLSeconds;
		this.cacheMaxSize = cacheMaxSize;
		cache.setLimitSize(this.cacheMaxSize);
		log.debug("Created URI Resolver Cache: enabled=" + cacheEnabled + 
				" expy=" + this.cacheEntryTTLSeconds +
				" secs maxsize= " + this.cacheMaxSize);
	}

	public void reset() {
		synchronized (mutex) {
			cache.clear();
		}
	}
	
	/**
	 * Returns null when disabled. Otherwise it wraps the matcher in a new entry that points back
	 * to this cache, stores it under the URI using the TTL current at this moment, and returns the
	 * result of putWithTTL.
	 */
	protected URIResolverCacheEntry put(String uri, URIMatcher matcher) {
		if (!isCacheEanbled()) return null;
		URIResolverCacheEntry newEntry = new URIResolverCacheEntry(this, uri, matcher);
		return cache.putWithTTL(uri, newEntry, this.cacheEntryTTLSeconds);
	}
	
	/**
	 * When the URI is not yet cached, the entry is created with the given matcher and then read
	 * back from the map, rather than taken from put's return value.
	 */
	public void setIsBrowser(String uri, URIMatcher uriMatcher, boolean isBrowser) {
		if (!isCacheEanbled()) return;
		URIResolverCacheEntry entry = cache.get(uri);
		if (entry == null) {
			put(uri, uriMatcher);
			if (log.isDebugEnabled()) log.debug("Adding \"" + uri + "\" to URI resolver cache");
			entry = cache.get(uri);
		}
		synchronized (mutex) {
			// Stored boxed, so an entry that was never set keeps null, which is what getIsBrowser
			// reports as "unknown".
			entry.setIsBrowser(new Boolean(isBrowser));
		}
		if (log.isDebugEnabled()) log.debug("Setting \"" + isBrowser + "\" as a browser/soap flag for uri \"" + uri + "\"");
	}

	/**
	 * Null means one of three things: the cache is disabled, the URI is not cached, or its entry
	 * has no matcher.
	 */
	public URIMatcher getMatcher(String uri) {
		if (!isCacheEanbled()) return null;
		URIResolverCacheEntry entry = cache.get(uri);
		return entry != null ? entry.getMatcher() : null;
	}

	public void setMatcher(String uri, URIMatcher matcher) {
		if (!isCacheEanbled()) return;
		URIResolverCacheEntry entry = cache.get(uri);
		if (entry == null) {
			put(uri, matcher);
			if (log.isDebugEnabled()) log.debug("Adding \"" + uri + "\" to URI resolver cache");
			entry = cache.get(uri);
		}
		synchronized (mutex) {
			entry.setMatcher(matcher);
		}
		if (log.isDebugEnabled()) log.debug("Setting \"" + matcher + "\" as a matcher for uri \"" + uri + "\"");
	}

	public URIMatcher getDMZMatcher(String uri) {
		if (!isCacheEanbled()) return null;
		URIResolverCacheEntry entry = cache.get(uri);
		return entry != null ? entry.getDMZMatcher() : null;
	}

	/**
	 * A new entry created here has a null main matcher; only the DMZ matcher is filled in.
	 */
	public void setDMZMatcher(String uri, URIMatcher dmzmatcher) {
		if (!isCacheEanbled()) return;
		URIResolverCacheEntry entry = cache.get(uri);
		if (entry == null) {
			put(uri, null);
			if (log.isDebugEnabled()) log.debug("Adding \"" + uri + "\" to URI resolver cache");
			entry = cache.get(uri);
		}
		synchronized (mutex) {
			entry.setDMZMatcher(dmzmatcher);
		}
		if (log.isDebugEnabled()) log.debug("Setting \"" + dmzmatcher + "\" as a DMZ matcher for uri \"" + uri + "\"");
	}

	/**
	 * Three-valued result: TRUE, FALSE, or null when nothing is known.
	 */
	public Boolean getIsBrowser(String uri) {
		if (!isCacheEanbled()) return null;
		URIResolverCacheEntry entry = cache.get(uri);
		return entry != null ? entry.getIsBrowser() : null;
	}

	/**
	 * Creates the entry with a null main matcher if absent. For example, setIsDMZ(u, m, false)
	 * stores FALSE and keeps any earlier DMZ matcher, while setIsDMZ(u, m, true) also replaces it
	 * with m.
	 */
	public void setIsDMZ(String uri, 
			URIMatcher dmzmatcher, 
			boolean isDMZ) {
		if (!isCacheEanbled()) return;
		URIResolverCacheEntry entry = cache.get(uri);
		if (entry == null) {
			put(uri, null);
			if (log.isDebugEnabled()) log.debug("Adding \"" + uri + "\" to URI resolver cache");
			entry = cache.get(uri);
		}
		synchronized (mutex) {
			entry.setIsDMZ(new Boolean(isDMZ));
			if (isDMZ&&dmzmatcher!=null) entry.setDMZMatcher(dmzmatcher);
		}
		if (log.isDebugEnabled()) log.debug("Setting \"" + isDMZ + "\" as DMZ flag for uri \"" + uri + "\"");
	}

	public Boolean getIsDMZ(String uri) {
		if (!isCacheEanbled()) return null;
		URIResolverCacheEntry entry = cache.get(uri);
		return entry != null ? entry.getIsDMZ() : null;
	}

	/**
	 * Holds this object's monitor for the whole call, in addition to the mutex around the field
	 * write.
	 */
	public synchronized void setServiceConfig(String uri, URIMatcher matcher, GatekeeperServiceConfig serviceConfig) {
		if (!isCacheEanbled()) return;
		URIResolverCacheEntry entry = cache.get(uri);
		if (entry == null) {
			put(uri, matcher);
			if (log.isDebugEnabled()) log.debug("Adding \"" + uri + "\" to URI resolver cache");
			entry = cache.get(uri);
		}
		synchronized (mutex) {
			entry.setServiceConfig(serviceConfig);
		}
		if (log.isDebugEnabled()) log.debug("Setting \"" + serviceConfig.getName() + "\" as service for uri \"" + uri + "\"");
	}

	public GatekeeperServiceConfig getServiceConfig(String uri) {
		if (!isCacheEanbled()) return null;
		URIResolverCacheEntry entry = cache.get(uri);
		return entry != null ? entry.getServiceConfig() : null;
	}

	/**
	 * Returns false while disabled, even if entries are still in the map.
	 */
	public boolean hasURIEntry(String uri) {
		if (!isCacheEanbled()) return false;
		return cache.get(uri) != null;
	}

	public URIResolverCacheEntry getURIEntry(String uri) {
		if (!isCacheEanbled()) return null;
		return cache.get(uri);
	}

	
	/**
	 * Disabling does not clear the map, so re-enabling makes entries still held by the map visible
	 * again.
	 */
	public boolean isCacheEanbled() {
		return cacheEnabled;
	}

	public void setCacheEanbled(boolean cacheEnabled) {
		synchronized (mutex) {
			this.cacheEnabled = cacheEnabled;
		}
	}

	/**
	 * put reads this field at insert time, so the new TTL applies only to entries created
	 * afterwards; existing entries are not touched here.
	 */
	public void setCacheEntryTTLSeconds(long cacheEntryTTLSeconds) {
		synchronized (mutex) {
			this.cacheEntryTTLSeconds = cacheEntryTTLSeconds;
		}
	}

	/**
	 * Updates the field and the map's limit together under the mutex.
	 */
	public void setCacheMaxSize(long cacheMaxSize) {
		synchronized (mutex) {
			this.cacheMaxSize = cacheMaxSize;
			cache.setLimitSize(this.cacheMaxSize);
		}
	}
	
	public String toString() {
		return cache.toString();
	}
	
	public long getCacheEntryTTLSeconds() {
		return cacheEntryTTLSeconds;
	}

	public long getCacheMaxSize() {
		return cacheMaxSize;
	}

}
