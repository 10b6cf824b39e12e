/*
 * Caches per-token cookie state so one record can be found by token id, by the SHA-1 hex of the
 * id, by cookie checksum, by remote IP or by WS-Fed request context UUID. add() builds a single
 * CookieTokenCacheDataHolder and stores that same object under all five keys, so state changed
 * through one lookup shows under every key. Each lookup and update returns early when the cache is
 * disabled and otherwise calls reap() as part of the operation. Map insertions, removals, clears
 * and reaps happen under the shared mutex, and each entry's lifetime is decided by its holder,
 * capped at the token's expiry.
 */
package org.eclipse.alf.security.sso.common.http.cookie;

import java.text.SimpleDateFormat;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.Constants.TokenSource;
import org.eclipse.alf.security.sso.common.ExpirableMap;
import org.eclipse.alf.security.sso.common.token.SSOToken;
import org.eclipse.alf.security.sso.common.util.StringHelper;

/**
 * This class holds a cache of cookie/token states, indexed by token id, token id hash,
 * cookie checksum, remote IP and WS-Fed request context UUID.
 */
public class CookieTokenCache {
	private static final Logger log = Logger.getLogger(CookieTokenCache.class);
	/**
	 * Guards insertions, removals, clears and reaps across all five maps so they change together;
	 * plain lookups read the maps without taking it.
	 */
	private Object mutex = new Object();
	/**
	 * Primary index: add() checks it to choose between updating an existing holder and creating a
	 * new one, and removeToken() starts from it to find the keys to drop.
	 */
	protected ExpirableMap<String, CookieTokenCacheDataHolder> tokenIdMap = new ExpirableMap<String, CookieTokenCacheDataHolder>();
	protected ExpirableMap<String, CookieTokenCacheDataHolder> tokenIdHashMap = new ExpirableMap<String, CookieTokenCacheDataHolder>();
	protected ExpirableMap<String, CookieTokenCacheDataHolder> cookieChecksumMap = new ExpirableMap<String, CookieTokenCacheDataHolder>();
	protected ExpirableMap<String, CookieTokenCacheDataHolder> remoteIPMap = new ExpirableMap<String, CookieTokenCacheDataHolder>();
	protected ExpirableMap<String, CookieTokenCacheDataHolder> wsfRequestCtxUUIDMap = new ExpirableMap<String, CookieTokenCacheDataHolder>();
	
	/**
	 * Snapshot of a holder's fields returned by getTokenByCookieChecksum, plus whether the
	 * checksum key was gone after the reap that followed the lookup.
	 */
	public class TokenRetrivalData {
		private SSOToken token = null;
		private String wsfRequestCtxUUID = null;
		private boolean cacheEntryRemoved = false;
		private TokenSource tokenSource = TokenSource.UNKNOWN;
		private String logoutPageOverwrite = null;
		private Boolean unsolicitedFedLogin = null;
		
		private TokenRetrivalData() {
		}
		
		public TokenRetrivalData(SSOToken token, String wsfRequestCtxUUID, boolean cacheEntryRemoved, TokenSource tokenSource, String logoutPageOverwrite, Boolean unsolicitedFedLogin) {
			this.token = token;
			this.wsfRequestCtxUUID = wsfRequestCtxUUID;
			this.cacheEntryRemoved = cacheEntryRemoved;
			this.tokenSource = tokenSource;
			this.logoutPageOverwrite = logoutPageOverwrite;
			this.unsolicitedFedLogin = unsolicitedFedLogin;
		}

		public SSOToken getToken() {
			return this.token;
		}

		public String getWSFedRequestCtxUUID() {
			return this.wsfRequestCtxUUID;
		}

		public boolean getCacheEntryRemoved() {
			return this.cacheEntryRemoved;
		}

		public TokenSource getTokenSource() {
			return this.tokenSource;
		}

		public String getLogoutPageOverwrite() {
			return this.logoutPageOverwrite;
		}

		public Boolean getUnsolicitedFedLogin() {
			return this.unsolicitedFedLogin;
		}
	}
	
	private boolean enabled;
	/**
	 * A negative value ties each new entry's lifetime to its token's expiry, through the holder's
	 * constructor.
	 */
	private long cacheDataExpirationIntervalInMillis = -1L; 		// disabled
	
	protected CookieTokenCache() {
		reset();
	}
	
	public CookieTokenCache(boolean enabled) {
		reset();
		if (log.isDebugEnabled()) log.debug("Creating cookie token cache enabled=" + enabled + " expy interval=" + cacheDataExpirationIntervalInMillis);
		this.enabled = enabled;
	}
	
	public CookieTokenCache(boolean enabled, long cacheDataExpirationIntervalInMillis) {
		reset();
		if (log.isDebugEnabled()) log.debug("Creating cookie token cache enabled=" + enabled + " expy interval=" + cacheDataExpirationIntervalInMillis);
		this.enabled = enabled;
		this.cacheDataExpirationIntervalInMillis = cacheDataExpirationIntervalInMillis;
	}
	
	/**
	 * Empties all five maps under the mutex, then marks each map for explicit reaping; every
	 * constructor runs this first.
	 */
	public void reset() {
		synchronized (mutex) {
			tokenIdMap.clear();
			tokenIdHashMap.clear();
			cookieChecksumMap.clear();
			remoteIPMap.clear();
			wsfRequestCtxUUIDMap.clear();
		}
		tokenIdMap.setExplicitReaping(true);
		tokenIdHashMap.setExplicitReaping(true);
		cookieChecksumMap.setExplicitReaping(true);
		remoteIPMap.setExplicitReaping(true);
		wsfRequestCtxUUIDMap.setExplicitReaping(true);
	}
	
	public void add(SSOToken token, TokenSource tokenSource, String checksum, String remoteIP, String wsfRequestCtxUUID, boolean useTokenLifetimeForCacheExpiration, long expirationValidationLeewayInSec, String logoutPageOverwrite, Boolean unsolicitedWSFedLogin) {
		long expyInterval;
		
		if (!isEnabled()) return;

		reap();
		
		String tokenId = token.getId();
		// SHA-1 hex of the id, the key that getTokenByIdHash looks up; removeToken recomputes it
		// the same way to find the entry.
		String tokenIdHash = DigestUtils.shaHex(tokenId);
		synchronized (mutex) {
			// A cached id updates the shared holder in place: its fields take the new checksum, IP
			// and UUID, while the keys it was first stored under in the other four maps stay as
			// they were.
			if (tokenIdMap.hasData(tokenId)) {
				// get record reference and update data
				CookieTokenCacheDataHolder data = tokenIdMap.get(tokenId);
				synchronized (mutex) {
					data.setToken(token);

					data.setChecksum(checksum);
					data.setIpAddress(remoteIP);
					data.setWsfRequestCtxUUID(wsfRequestCtxUUID);
					// Adding an id again clears any cancel flag and restarts the holder's expiry
					// from now.
					data.setTokenCanceled(false);
					data.setTokenSource(tokenSource);
					data.setUnsolicitedFedLogin(unsolicitedWSFedLogin);
					data.setLogoutPageOverwrite(logoutPageOverwrite);
					data.resetCacheDataExpiration();
				}
				
				if (log.isTraceEnabled()) log.trace("Updated token id=" + tokenId + " checksum=" + checksum + " remote ip=" + remoteIP + " token=" + token.toString());
			} else {
				// A negative leeway is treated as zero.
				if (expirationValidationLeewayInSec < 0) expirationValidationLeewayInSec = 0;
				if (useTokenLifetimeForCacheExpiration) {
					// Example: a token expiring 600000 ms from now with 30 s leeway gives 630000,
					// and the holder still caps its timestamp at the token's expiry; an already
					// expired token with no leeway gives a negative interval, which the holder
					// turns into the token's expiry.
					expyInterval = token.getNotOnOrAfter().getTime() - System.currentTimeMillis() + (expirationValidationLeewayInSec * 1000);
				} else {
					expyInterval = cacheDataExpirationIntervalInMillis;
				}
				CookieTokenCacheDataHolder data = new CookieTokenCacheDataHolder(token, tokenSource, checksum, remoteIP, wsfRequestCtxUUID, expyInterval);
				// The same timestamp is passed to all five maps, so every key of one holder shares
				// one expiry.
				long cacheDataExpirationTimestamp = data.getCacheDataExpirationTimestamp();
				data.setUnsolicitedFedLogin(unsolicitedWSFedLogin);
				data.setLogoutPageOverwrite(logoutPageOverwrite);
				synchronized (mutex) {
					tokenIdMap.putWithTimestamp(tokenId, data, cacheDataExpirationTimestamp);
					tokenIdHashMap.putWithTimestamp(tokenIdHash, data, cacheDataExpirationTimestamp);
					cookieChecksumMap.putWithTimestamp(checksum, data, cacheDataExpirationTimestamp);
					remoteIPMap.putWithTimestamp(remoteIP, data, cacheDataExpirationTimestamp);
					wsfRequestCtxUUIDMap.putWithTimestamp(wsfRequestCtxUUID, data, cacheDataExpirationTimestamp);
				}
				if (log.isTraceEnabled()) log.trace("Added token id=" + tokenId + " checksum=" + checksum + " remote ip=" + remoteIP + " wsfRequestCtxUUID=" + wsfRequestCtxUUID + " cacheDataExpires=" + new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss:SSS").format(cacheDataExpirationTimestamp) + " token=" + token.toString());
			}
		}
	}
	
	
	public void removeToken(String tokenId) {
		String ipAddress = null;
		String checksum = null;
		String tokenIdHash = null;
		SSOToken token = null;
		String wsfRequestCtxUUID = null;
		
		if (!isEnabled()) return;

		reap();
		
		synchronized (mutex) {
			// An unknown id removes nothing, and the trace log then shows null fields.
			if (tokenIdMap.containsKey(tokenId)) {
				CookieTokenCacheDataHolder data = tokenIdMap.get(tokenId);
				ipAddress = data.getIpAddress();
				checksum = data.getChecksum();
				wsfRequestCtxUUID = data.getWsfRequestCtxUUID();
				tokenIdHash = DigestUtils.shaHex(tokenId);
				token = data.getToken();
				tokenIdMap.remove(tokenId);
				if (StringHelper.isNotBlank(tokenIdHash) && tokenIdHashMap.containsKey(tokenIdHash)) tokenIdHashMap.remove(tokenIdHash);
				// The IP key is removed only while it still points to this holder, so a different
				// entry stored under the same IP is left in place.
				if (StringHelper.isNotBlank(ipAddress) && remoteIPMap.containsKey(ipAddress) && remoteIPMap.get(ipAddress) == data) remoteIPMap.remove(ipAddress);
				if (StringHelper.isNotBlank(checksum) && cookieChecksumMap.containsKey(checksum)) cookieChecksumMap.remove(checksum);
				if (StringHelper.isNotBlank(wsfRequestCtxUUID) && wsfRequestCtxUUIDMap.containsKey(wsfRequestCtxUUID)) wsfRequestCtxUUIDMap.remove(wsfRequestCtxUUID);
				data = null;
			}
		}
		
		if (log.isTraceEnabled()) log.trace("Removed token id=" + tokenId + " checksum=" + checksum + " ip=" + ipAddress + " wsfRequestCtxUUID=" + wsfRequestCtxUUID + " token=" + token);
	}
	
	public TokenRetrivalData getTokenByCookieChecksum(String checksum, boolean includeExpired) {
		boolean reaped = false;
		
		if (!isEnabled()) return null;

		// With includeExpired false the reap runs before the lookup, so only entries left after
		// reaping are found; with true the lookup runs first and can return an entry that the
		// following reap may drop, which cacheEntryRemoved reports by checking hasData after the
		// reap.
		if (!includeExpired) {
			reap();
			reaped = true;
		}
		
		CookieTokenCacheDataHolder cacheData  = cookieChecksumMap.get(checksum);

		if (!reaped) {
			reap();
		}
		
		if (cacheData != null) {
			SSOToken token = cacheData.getToken();
			String wsfRequestCtxUUID = cacheData.getWsfRequestCtxUUID();
			boolean cacheEntryRemoved = !cookieChecksumMap.hasData(checksum);
			TokenSource tokenSource = cacheData.getTokenSource();
			String logoutPageOverwrite = cacheData.getLogoutPageOverwrite();
			Boolean unsolicitedWSFedLogin = cacheData.getUnsolicitedFedLogin();
			return new TokenRetrivalData(token, wsfRequestCtxUUID, cacheEntryRemoved, tokenSource, logoutPageOverwrite, unsolicitedWSFedLogin);
		}
		return null;
	}

	public SSOToken getTokenById(String tokenId) {
		if (!isEnabled()) return null;

		reap();

		CookieTokenCacheDataHolder data = tokenIdMap.get(tokenId);
		if (data != null) return data.getToken();
		return null;
	}
	
	public TokenSource getTokenSourceById(String tokenId) {
		if (!isEnabled()) return null;

		reap();

		CookieTokenCacheDataHolder data = tokenIdMap.get(tokenId);
		if (data != null) return data.getTokenSource();
		return null;
	}
	
	/**
	 * Unlike the other getters, this also checks the holder's own timestamp and returns null once
	 * it has passed, even while the map still holds the entry.
	 */
	public SSOToken getTokenByIdHash(String idHash) {
		if (!isEnabled()) return null;

		reap();

		CookieTokenCacheDataHolder data = tokenIdHashMap.get(idHash);
		if (data != null) {
			if (data.isCacheDataExpired()) return null;
			else return data.getToken();
		}
		return null;
	}
	
	public SSOToken getTokenByRemoteIP(String remoteIP) {
		if (!isEnabled()) return null;

		reap();

		CookieTokenCacheDataHolder data = remoteIPMap.get(remoteIP);
		if (data != null) return data.getToken();
		return null;
	}
	
	public SSOToken getTokenByWSFedRequestWctx(String key) {
		if (!isEnabled()) return null;

		reap();
		
		CookieTokenCacheDataHolder data = wsfRequestCtxUUIDMap.get(key);
		if (data != null) return data.getToken();
		return null;
	}
	
	public String getIpAddress(String tokenId) {
		if (!isEnabled()) return null;
		
		reap();

		CookieTokenCacheDataHolder data = tokenIdMap.get(tokenId);
		if (data != null)  return data.getIpAddress();
		return null;
	}
	
	/**
	 * Restarts only the holder's timestamp; the per-map timestamps given in add() are not passed
	 * the new value here.
	 */
	public void resetTokenCacheEntryTTL(String tokenId) {
		if (!isEnabled()) return;
		
		reap();
		
		CookieTokenCacheDataHolder data = tokenIdMap.get(tokenId);
		if (data != null) {
			synchronized (mutex) {
				data.resetCacheDataExpiration();
			}
			if (log.isTraceEnabled()) log.trace("Reset cache entry expiration token id=" + tokenId + " cacheDataExpires=" + new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss:SSS").format(data.getCacheDataExpirationTimestamp()));
		}
	}
	
	/**
	 * Unknown ids, and every id while disabled, read as not canceled.
	 */
	public boolean getIsTokenCanceled(String tokenId) {
		if (!isEnabled()) return false;
		
		reap();
		
		CookieTokenCacheDataHolder data = tokenIdMap.get(tokenId);
		if (data != null) return data.isTokenCanceled();
		return false;
	}
	
	/**
	 * Has no effect for an id not in the cache; a later add() of the same id clears the flag
	 * again.
	 */
	public void setIsTokenCanceled(String tokenId, boolean isCanceled) {
		if (!isEnabled()) return;
		
		reap();
		
		synchronized (mutex) {
			CookieTokenCacheDataHolder data = tokenIdMap.get(tokenId);
			if (data != null) data.setTokenCanceled(isCanceled);
		}
	}
	
	public long getCacheDataExpirationIntervalInMillis() {
		return cacheDataExpirationIntervalInMillis;
	}
	
	public boolean isEnabled() {
	    return enabled;
	}
	
	/**
	 * Reaps all five maps under one lock; most operations call this first, and callers may also
	 * call it directly.
	 */
	public void reap() {
		synchronized (mutex) {
			tokenIdMap.reap();
			tokenIdHashMap.reap();
			cookieChecksumMap.reap();
			remoteIPMap.reap();
			wsfRequestCtxUUIDMap.reap();
		}
	}
}
