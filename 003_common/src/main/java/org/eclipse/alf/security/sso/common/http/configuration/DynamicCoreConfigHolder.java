/*
 * Pairs a CoreConfig with five sets of request matchers (remote host, remote address, URI with
 * parameters, cookie and header) so a caller can test whether request values qualify for that
 * configuration. reset() seeds each set with one default-constructed matcher; the first add to a
 * set discards that default and marks the set initialized, and later adds append. Each matches
 * method returns true when any matcher in its set accepts the value. Copies made by the copy
 * constructor or clone() build new sets filled with clones of every matcher, plus a clone of the
 * CoreConfig.
 */
package org.eclipse.alf.security.sso.common.http.configuration;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.alf.security.sso.common.http.configuration.matcher.NameValueMatcher;
import org.eclipse.alf.security.sso.common.http.configuration.matcher.SimpleStringMatcher;
import org.eclipse.alf.security.sso.common.http.configuration.matcher.URIMatcher;

/**
 * @summary This class acts as a configuration overwrite that becomes active only when certain request values match
 *          the url patterns or cookie value patterns that are defined for this DynamicCoreConfig instance.
 *
 */

public class DynamicCoreConfigHolder implements Cloneable {
    /**
     * Each matcher set has a flag that stays false while the set still holds only the default
     * matcher from reset(); the add method for that set reads the flag and sets it to true.
     */
    private Set<SimpleStringMatcher> remoteHostMatchers = new HashSet<SimpleStringMatcher>();
    private boolean remoteHostMatchersInitilialized = false;
    
    private Set<SimpleStringMatcher> remoteAddrMatchers = new HashSet<SimpleStringMatcher>();
    private boolean remoteAddrMatchersInitilialized = false;
    
    private Set<URIMatcher> uriMatchers = new HashSet<URIMatcher>();
    private boolean uriMatchersInitilialized = false;
    
    private Set<NameValueMatcher> cookieMatchers = new HashSet<NameValueMatcher>();
    private boolean cookieMatchersInitilialized = false;
    
    private Set<NameValueMatcher> headerMatchers = new HashSet<NameValueMatcher>();
    private boolean headerMatchersInitilialized = false;
    
    /**
     * This starts as a fresh CoreConfig, but setCoreConfig accepts null, after which getCoreConfig
     * returns null.
     */
    private CoreConfig coreConfig = new CoreConfig();
    
    /**
     * The field initializers have already built empty sets; reset() swaps them for sets holding
     * one default matcher each and a new CoreConfig.
     */
    public DynamicCoreConfigHolder() {
        reset();
    }
    
    /**
     * A null source leaves the holder as reset() built it. Otherwise the default matchers are
     * dropped and replaced by clones of the source's matchers, and each flag is copied. Adding to
     * a copy of a configured set therefore appends, while adding to a copy of an unconfigured set
     * still replaces the cloned default first.
     */
    public DynamicCoreConfigHolder(DynamicCoreConfigHolder other) {
        reset();
        if (other == null) {
            return;
        }
        remoteHostMatchers.clear();
        remoteAddrMatchers.clear();
        uriMatchers.clear();
        cookieMatchers.clear();
        headerMatchers.clear();
        if (other.remoteHostMatchers != null) {
            SimpleStringMatcher cloned;
            for (SimpleStringMatcher otherMatcher : other.remoteHostMatchers) {
                cloned = (SimpleStringMatcher) otherMatcher.clone();
                remoteHostMatchers.add(cloned);
            }
        }
        remoteHostMatchersInitilialized = other.remoteHostMatchersInitilialized;
        
        if (other.remoteAddrMatchers != null) {
            SimpleStringMatcher cloned;
            for (SimpleStringMatcher otherMatcher : other.remoteAddrMatchers) {
                cloned = (SimpleStringMatcher) otherMatcher.clone();
                remoteAddrMatchers.add(cloned);
            }
        }
        remoteAddrMatchersInitilialized = other.remoteAddrMatchersInitilialized;
        
        if (other.uriMatchers != null) {
            URIMatcher cloned;
            for (URIMatcher otherMatcher : other.uriMatchers) {
                cloned = (URIMatcher) otherMatcher.clone();
                uriMatchers.add(cloned);
            }
        }
        uriMatchersInitilialized = other.uriMatchersInitilialized;
        
        if (other.cookieMatchers != null) {
            NameValueMatcher cloned;
            for (NameValueMatcher otherMatcher : other.cookieMatchers) {
                cloned = (NameValueMatcher) otherMatcher.clone();
                cookieMatchers.add(cloned);
            }
        }
        cookieMatchersInitilialized = other.cookieMatchersInitilialized;

        if (other.headerMatchers != null) {
            NameValueMatcher cloned;
            for (NameValueMatcher otherMatcher : other.headerMatchers) {
                cloned = (NameValueMatcher) otherMatcher.clone();
                headerMatchers.add(cloned);
            }
        }
        headerMatchersInitilialized = other.headerMatchersInitilialized;
        
        // When the source's CoreConfig is null, the copy keeps the new CoreConfig made by reset()
        // instead of null.
        if (other.coreConfig != null) {
            coreConfig = (CoreConfig) other.coreConfig.clone();
        }
    }
    
    /**
     * This also replaces the CoreConfig, so any config set earlier is lost. What each default
     * matcher accepts is decided by its own no-argument constructor.
     */
    public void reset() {
        // initialize each matcher set with a default matcher
        remoteHostMatchers = new HashSet<SimpleStringMatcher>();
        remoteHostMatchersInitilialized = false;
        remoteAddrMatchers = new HashSet<SimpleStringMatcher>();
        remoteAddrMatchersInitilialized = false;
        uriMatchers = new HashSet<URIMatcher>();
        uriMatchersInitilialized = false;
        cookieMatchers = new HashSet<NameValueMatcher>();
        cookieMatchersInitilialized = false;
        headerMatchers = new HashSet<NameValueMatcher>();
        headerMatchersInitilialized = false;
        
        remoteHostMatchers.add(new SimpleStringMatcher());
        remoteAddrMatchers.add(new SimpleStringMatcher());
        uriMatchers.add(new URIMatcher());
        cookieMatchers.add(new NameValueMatcher());
        headerMatchers.add(new NameValueMatcher());
        coreConfig = new CoreConfig();
    }
    
    /**
     * A null argument is ignored and does not mark the set initialized. Because the set is a
     * HashSet, a matcher equal by equals and hashCode to one already present is not added again.
     */
    public void addRemoteHostMatcher(SimpleStringMatcher remoteHostMatcher) {
        if (remoteHostMatcher == null) {
            return;
        }
        // the first matcher added replaces the default matcher set up by reset()
        if (!remoteHostMatchersInitilialized) {
            remoteHostMatchers.clear();
            remoteHostMatchersInitilialized = true;
        }
        remoteHostMatchers.add(remoteHostMatcher);
    }
    
    /**
     * This follows the same replace-then-append rule as addRemoteHostMatcher: right after reset(),
     * the first call leaves the set holding just the given matcher.
     */
    public void addRemoteAddrMatcher(SimpleStringMatcher remoteAddrMatcher) {
        if (remoteAddrMatcher == null) {
            return;
        }
        
        if (!remoteAddrMatchersInitilialized) {
            remoteAddrMatchers.clear();
            remoteAddrMatchersInitilialized = true;
        }
        remoteAddrMatchers.add(remoteAddrMatcher);
    }
    
    /**
     * The first non-null URIMatcher replaces the default one; later ones are added alongside it.
     */
    public void addURIMatcher(URIMatcher uriMatcher) {
        if (uriMatcher == null) {
            return;
        }
        
        if (!uriMatchersInitilialized) {
            uriMatchers.clear();
            uriMatchersInitilialized = true;
        }
        uriMatchers.add(uriMatcher);
    }
    
    /**
     * The first non-null cookie matcher replaces the default one; later ones are added alongside
     * it.
     */
    public void addCookieMatcher(NameValueMatcher cookieMatcher) {
        if (cookieMatcher == null) {
            return;
        }
        
        if (!cookieMatchersInitilialized) {
            cookieMatchers.clear();
            cookieMatchersInitilialized = true;
        }
        cookieMatchers.add(cookieMatcher);
    }
    
    /**
     * The first non-null header matcher replaces the default one; later ones are added alongside
     * it.
     */
    public void addHeaderMatcher(NameValueMatcher headerMatcher) {
        if (headerMatcher == null) {
            return;
        }
        
        if (!headerMatchersInitilialized) {
            headerMatchers.clear();
            headerMatchersInitilialized = true;
        }
        headerMatchers.add(headerMatcher);
    }
    
    /**
     * The matchers are ORed: the loop stops at the first matcher that accepts, so the unordered
     * HashSet iteration does not change the result.
     */
    public boolean matchesRemoteHost(String remoteHost) { 
        boolean matches = false;
        if ((remoteHostMatchers == null) || (remoteHostMatchers.size() == 0)) {
            return true;
        }
        for (SimpleStringMatcher matcher : remoteHostMatchers) {
            if (matcher.matches(remoteHost)) {
                matches = true;
                break;
            }
        }
        return matches;
    }
    
    /**
     * This uses the same any-matcher-wins rule as matchesRemoteHost, applied to the remote address
     * set.
     */
    public boolean matchesRemoteAddr(String remoteAddr) {
        boolean matches = false;
        if ((remoteAddrMatchers == null) || (remoteAddrMatchers.size() == 0)) {
            return true;
        }
        for (SimpleStringMatcher matcher : remoteAddrMatchers) {
            if (matcher.matches(remoteAddr)) {
                matches = true;
                break;
            }
        }
        return matches;
    }
    
    /**
     * Both the URI and the full parameter map go to every URIMatcher, so a matcher can accept or
     * reject based on parameters as well as the path.
     */
    public boolean matchesRequestURI(String uri, Map<String,String[]> httpParamMap) {
        boolean matches = false;
        if ((uriMatchers == null) || (uriMatchers.size() == 0)) {
            return true;
        }
        for (URIMatcher matcher : uriMatchers) {
            if (matcher.matches(uri, httpParamMap)) {
                matches = true;
                break;
            }
        }
        return matches;
    }
    
    /**
     * This tests one cookie name and value pair; a caller holding several cookies has to call it
     * once per cookie and combine the results.
     */
    public boolean matchesCookie(String name, String value) {
        boolean matches = false;
        if ((cookieMatchers == null) || (cookieMatchers.size() == 0)) {
            return true;
        }
        for (NameValueMatcher matcher : cookieMatchers) {
            if (matcher.matches(name, value)) {
                matches = true;
                break;
            }
        }
        return matches;
    }
    
    /**
     * This tests one header name and value pair against the header matchers, using the same
     * any-matcher-wins rule.
     */
    public boolean matchesHeader(String name, String value) {
        boolean matches = false;
        if ((headerMatchers == null) || (headerMatchers.size() == 0)) {
            return true;
        }
        for (NameValueMatcher matcher : headerMatchers) {
            if (matcher.matches(name, value)) {
                matches = true;
                break;
            }
        }
        return matches;
    }
    
    /**
     * The reference is stored as given, without a copy, so later changes to that CoreConfig are
     * visible through this holder.
     */
    public void setCoreConfig(CoreConfig coreConfig) {
        this.coreConfig = coreConfig;
    }
    
    public CoreConfig getCoreConfig() {
        return coreConfig;
    }
    
    /**
     * This delegates to the copy constructor instead of Object.clone(), so no
     * CloneNotSupportedException can arise and the copy does not share matcher sets with this
     * holder.
     */
    @Override
    public Object clone() {
        return new DynamicCoreConfigHolder(this);
    }
}
