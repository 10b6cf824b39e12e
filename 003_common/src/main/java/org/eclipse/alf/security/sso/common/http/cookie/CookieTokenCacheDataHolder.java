/*
 * Per-token cache record shared by every index of CookieTokenCache, holding the token, its cookie
 * checksum, remote IP, WS-Fed request context UUID, cancel flag and source. Its own expiry
 * timestamp comes from an interval and the token's notOnOrAfter: a negative interval means the
 * token's expiry, otherwise now plus the interval. The constructor, resetCacheDataExpiration and
 * setToken each keep that timestamp no later than the token's expiry, and isCacheDataExpired
 * compares it with the clock.
 */
package org.eclipse.alf.security.sso.common.http.cookie;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.Constants.TokenSource;
import org.eclipse.alf.security.sso.common.ExpirableMapNotifiableValue;
import org.eclipse.alf.security.sso.common.token.SSOToken;

public class CookieTokenCacheDataHolder extends ExpirableMapNotifiableValue {
	private final static Logger log = Logger.getLogger(CookieTokenCacheDataHolder.class);
	
	private SSOToken token = null;
	private String checksum = null;
	private String ipAddress = null;
	private String wsfRequestCtxUUID = null;
	/**
	 * Set through setTokenCanceled; CookieTokenCache clears it whenever the same token id is added
	 * again.
	 */
	private boolean isTokenCanceled = false;

	private long cacheDataExpirationTimestamp = 0;			// cache state expiration for this state info, capped at the token's expiration
	private long cacheDataExpirationIntervalInMillis = -1L; // disabled
	private TokenSource tokenSource = TokenSource.UNKNOWN;
	private String logoutPageOverwrite = null;
	private Boolean unsolicitedFedLogin = false;
	
	/**
	 * Leaves token null, so the expiry methods and toString dereference null until setToken
	 * supplies a token.
	 */
	protected CookieTokenCacheDataHolder() {
		if (log.isDebugEnabled()) {
		}
	}
	
	public CookieTokenCacheDataHolder(SSOToken token, TokenSource tokenSource, String checksum, String ipAddress, String wsfRequestCtxUUID, long cacheDataExpirationIntervalInMillis) {
		this.token = token;
		this.checksum = checksum;
		this.ipAddress = ipAddress;
		this.wsfRequestCtxUUID = wsfRequestCtxUUID;
		this.isTokenCanceled = false;
		this.cacheDataExpirationIntervalInMillis = cacheDataExpirationIntervalInMillis;
		this.tokenSource = tokenSource;
		
		// A negative interval ties the entry to the token's expiry. Otherwise it lasts the
		// interval counted from creation, capped at the token's expiry.
		if (cacheDataExpirationIntervalInMillis < 0) {
			cacheDataExpirationTimestamp = getTokenExpirationTimestamp();
		} else {
			// Example: an interval of 300000 ms and a token expiring 120000 ms from now give now +
			// 120000.
			cacheDataExpirationTimestamp = Math.min(System.currentTimeMillis() + this.cacheDataExpirationIntervalInMillis, getTokenExpirationTimestamp());
		}
	}
	
	/**
	 * Can only shorten the timestamp: a new token with a later expiry leaves it unchanged, while
	 * an earlier one pulls it down to that expiry.
	 */
	public void setToken(SSOToken token) {
		this.token = token;
		if (cacheDataExpirationTimestamp > getTokenExpirationTimestamp()) {
			cacheDataExpirationTimestamp = getTokenExpirationTimestamp();
		}
	}
	
	
	/**
	 * Dereferences the token and its notOnOrAfter; every expiry computation here goes through
	 * this.
	 */
	public long getTokenExpirationTimestamp() {
		return token.getNotOnOrAfter().getTime();
	}
	
	
	/**
	 * Strict comparison: an entry whose timestamp equals the current millisecond is not yet
	 * expired.
	 */
	public boolean isCacheDataExpired() {
		return (cacheDataExpirationTimestamp < System.currentTimeMillis());
	}
	
	
	/**
	 * Unlike the constructor, this counts the interval from the call time, so repeated calls slide
	 * the expiry forward within the token's expiry; e.g. an interval of 60000 called at time T
	 * gives T + 60000 unless the token ends sooner.
	 */
	public void resetCacheDataExpiration() {
		if (cacheDataExpirationIntervalInMillis < 0) {
			cacheDataExpirationTimestamp = getTokenExpirationTimestamp();
		} else {
			cacheDataExpirationTimestamp = System.currentTimeMillis() + cacheDataExpirationIntervalInMillis;
		}

		if (cacheDataExpirationTimestamp > getTokenExpirationTimestamp()) {
			cacheDataExpirationTimestamp = getTokenExpirationTimestamp();
		}
	}
	
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("CookieTokenCacheEntry\n");
		sb.append("---------------------\n");
		sb.append("tokenid=");
		sb.append(token.getId());
		sb.append("tokenSource=");
		sb.append(this.tokenSource);
		sb.append("\nchecksum=");
		sb.append(this.checksum);
		sb.append("\nip=");
		sb.append(this.ipAddress);
		sb.append("\nisCancleled=");
		sb.append(this.isTokenCanceled);
		// Differences are whole seconds by integer division, and a past timestamp is printed as a
		// positive count of seconds ago.
		if ((cacheDataExpirationTimestamp - System.currentTimeMillis()) < 0) {
			sb.append("\nentry expired="); sb.append(cacheDataExpirationTimestamp); sb.append(" (");
			sb.append(-(cacheDataExpirationTimestamp - System.currentTimeMillis()) / 1000); sb.append(" seconds ago) ");
		} else {
			sb.append("\nentry expires="); sb.append(cacheDataExpirationTimestamp); sb.append(" (in ");
			sb.append((cacheDataExpirationTimestamp - System.currentTimeMillis()) / 1000); sb.append(" seconds) ");
		}
		if ((getTokenExpirationTimestamp() - System.currentTimeMillis()) < 0) {
			sb.append("\ntoken expired="); sb.append(getTokenExpirationTimestamp()); sb.append(" (");
			sb.append(-(getTokenExpirationTimestamp() - System.currentTimeMillis()) / 1000); sb.append(" seconds ago) ");
		} else {
			sb.append("\ntoken expires="); sb.append(getTokenExpirationTimestamp()); sb.append(" (in ");
			sb.append((getTokenExpirationTimestamp() - System.currentTimeMillis()) / 1000); sb.append(" seconds) ");
		}
		sb.append("\ncache expy interval="); sb.append(this.cacheDataExpirationIntervalInMillis / 1000); sb.append(" seconds) ");
		return sb.toString();
	}
	

	public SSOToken getToken() {
		return token;
	}


	public String getChecksum() {
		return checksum;
	}


	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}


	public String getIpAddress() {
		return ipAddress;
	}


	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}


	public String getWsfRequestCtxUUID() {
		return wsfRequestCtxUUID;
	}


	public void setWsfRequestCtxUUID(String wsfRequestCtxUUID) {
		this.wsfRequestCtxUUID = wsfRequestCtxUUID;
	}


	public boolean isTokenCanceled() {
		return isTokenCanceled;
	}


	public void setTokenCanceled(boolean isTokenCanceled) {
		this.isTokenCanceled = isTokenCanceled;
	}


	public long getCacheDataExpirationTimestamp() {
		return cacheDataExpirationTimestamp;
	}


	public long getCacheDataExpirationIntervalInMillis() {
		return cacheDataExpirationIntervalInMillis;
	}


	/**
	 * Changing the interval does not move the current timestamp until resetCacheDataExpiration is
	 * called.
	 */
	public void setCacheDataExpirationIntervalInMillis(long cacheDataExpirationIntervalInMillis) {
		this.cacheDataExpirationIntervalInMillis = cacheDataExpirationIntervalInMillis;
	}


	public TokenSource getTokenSource() {
		return tokenSource;
	}


	public void setTokenSource(TokenSource tokenSource) {
		this.tokenSource = tokenSource;
	}


	public String getLogoutPageOverwrite() {
		return logoutPageOverwrite;
	}


	public void setLogoutPageOverwrite(String logoutPageOverwrite) {
		this.logoutPageOverwrite = logoutPageOverwrite;
	}


	public Boolean getUnsolicitedFedLogin() {
		return unsolicitedFedLogin;
	}


	public void setUnsolicitedFedLogin(Boolean unsolicitedFedLogin) {
		this.unsolicitedFedLogin = unsolicitedFedLogin;
	}
	

}
