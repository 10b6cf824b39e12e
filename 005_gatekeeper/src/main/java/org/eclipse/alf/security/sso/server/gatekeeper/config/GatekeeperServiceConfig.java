/*
 * Holds the settings for one protected service of the gatekeeper and decides whether an incoming
 * request belongs to that service. A request is classified by scoring it against lists of browser
 * and SOAP matchers, with separate lists for DMZ requests and two optional logout matchers. The
 * best browser score and the best SOAP score are compared to choose one matcher. Lookups can go
 * through the shared URI resolver cache from GatekeeperGlobalContext, keyed by the request's match
 * expression. SAML1 policies are looked up per SSO ticket type, falling back to the "*" entry that
 * reset installs, and core configuration is delegated to a DynamicCoreConfigProvider.
 */
package org.eclipse.alf.security.sso.server.gatekeeper.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.RPURI;
import org.eclipse.alf.security.sso.common.http.configuration.ConfigParameterMap;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfig;
import org.eclipse.alf.security.sso.common.http.configuration.DynamicCoreConfigProvider;
import org.eclipse.alf.security.sso.common.http.configuration.PKIConfig;
import org.eclipse.alf.security.sso.common.http.configuration.matcher.SOAPMatcher;
import org.eclipse.alf.security.sso.common.http.configuration.matcher.URIMatcher;
import org.eclipse.alf.security.sso.common.token.SSOTokenTicketType;
import org.eclipse.alf.security.sso.common.token.SSOTokenTicketTypeFactory;
import org.eclipse.alf.security.sso.common.token.sa.policy.SAPolicy;
import org.eclipse.alf.security.sso.common.token.saml.policy.SAML1Policy;
import org.eclipse.alf.security.sso.server.gatekeeper.GatekeeperGlobalContext;

/**
 * Instances are filled in by setters and add methods after construction; the matcher lists and
 * policy maps are mutated in place and are not synchronized here.
 */
public class GatekeeperServiceConfig {

    private final static Logger log = Logger.getLogger(GatekeeperServiceConfig.class);

  
    public final static String SERVICE_NAME_DEFAULT = "default";
    /**
     * reset sets the type to SERVICE_TYPE_CALL_IN; nothing in this class reads the type back
     * except getType.
     */
    public final static int SERVICE_TYPE_CALL_OUT = 0;
    public final static int SERVICE_TYPE_CALL_IN = 1;
    public final static int SERVICE_TYPE_CALL_INOUT = 2;

    /**
     * reset sets the protection level to SERVICE_PROTECTION_LEVEL_ALL; as with the type, this
     * class only stores it.
     */
    public final static int SERVICE_PROTECTION_LEVEL_SOAP = 0;
    public final static int SERVICE_PROTECTION_LEVEL_BROWSER = 1;
    public final static int SERVICE_PROTECTION_LEVEL_ALL = 2;

    /**
     * Set by the public constructor and setGatekeeperConfig; the private constructor leaves it
     * null.
     */
    private GatekeeperConfig gatekeeperConfig;
    private String name;
    private int type;
    /**
     * Defaults to false after reset and is only stored and returned here.
     */
    private boolean isDefault;
    private int protectionLevel;
    private RPURI rpuri;

    /**
     * Every core-config getter and setCoreConfig delegate to whichever provider is held here at
     * the time of the call.
     */
    private DynamicCoreConfigProvider coreConfigProvider;

    private PKIConfig pkiConfig;

    // Browser
    private Map<SSOTokenTicketType, SAML1Policy> browserTokenPolicies;


    // SOAP
    private Map<SSOTokenTicketType, SAML1Policy> wsTokenPolicies;
    /**
     * reset replaces it with a fresh SAPolicy, so getSaPolicy does not return null unless
     * setSaPolicy is given null.
     */
    private SAPolicy saPolicy;

    // Matchers
    private List<URIMatcher> browserURIMatchers;
    /**
     * The DMZ lists are only consulted by the two matchDMZ methods; the non-DMZ matchers do not
     * look at them.
     */
    private List<URIMatcher> dmzbrowserURIMatchers;
    private List<SOAPMatcher> soapMatchers;
    private List<SOAPMatcher> dmzsoapMatchers;
    /**
     * A null logout matcher makes the matching logout check return false instead of failing.
     */
    private URIMatcher globalLogoutURIMatcher;
    private URIMatcher localLogoutURIMatcher;

    /**
     * Runs reset so that every list and map exists before any add or match call, which would
     * otherwise fail on a null field.
     */
    private GatekeeperServiceConfig() {
        this.coreConfigProvider = new DynamicCoreConfigProvider();
        reset();

        if (log.isDebugEnabled()) {
        }
    }

    /**
     * Chains to the private constructor first, so the defaults from reset are in place before the
     * owning GatekeeperConfig is stored.
     */
    public GatekeeperServiceConfig(GatekeeperConfig gatekeeperConfig) {
        this();
        this.gatekeeperConfig = gatekeeperConfig;
    }

    /**
     * Restores the defaults and discards every matcher, policy, logout matcher, PKI config and
     * core config added so far, because fresh collections and a new provider replace the old ones.
     */
    public void reset() {
        name =  null;
        rpuri = null;
        isDefault = false;
        type = SERVICE_TYPE_CALL_IN;
        protectionLevel = SERVICE_PROTECTION_LEVEL_ALL;
        coreConfigProvider = new DynamicCoreConfigProvider();
        pkiConfig = null;
        globalLogoutURIMatcher = null;
        localLogoutURIMatcher = null;

        browserURIMatchers = new ArrayList<URIMatcher>();
        dmzbrowserURIMatchers = new ArrayList<URIMatcher>();
        soapMatchers = new ArrayList<SOAPMatcher>();
        dmzsoapMatchers = new ArrayList<SOAPMatcher>();

        browserTokenPolicies = new HashMap<SSOTokenTicketType, SAML1Policy>();
        // Installs the "*" ticket type as the fallback that getBrowserTokenPolicy and
        // getWsTokenPolicy use when no policy is registered for a specific type.
        browserTokenPolicies.put(SSOTokenTicketTypeFactory.createTicketType("*"), new SAML1Policy());
        wsTokenPolicies = new HashMap<SSOTokenTicketType, SAML1Policy>();
        wsTokenPolicies.put(SSOTokenTicketTypeFactory.createTicketType("*"), new SAML1Policy());
        saPolicy = new SAPolicy();
    }

    public boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public CoreConfig getDefaultCoreConfig() {
        return coreConfigProvider.getDefaultCoreConfig();
    }

    public CoreConfig getCoreConfig(HttpServletRequest httpRequest) {
        return coreConfigProvider.getCoreConfig(httpRequest);
    }

    public CoreConfig getCoreConfig(HttpServletRequest httpRequest, ConfigParameterMap baseParams) {
        return coreConfigProvider.getCoreConfig(httpRequest, baseParams);
    }

    /**
     * Writes into the provider held now; if setCoreConfigProvider is called later, the new
     * provider does not carry this default over, so the provider must be set first.
     */
    public void setCoreConfig(CoreConfig coreConfig) {
        coreConfigProvider.setDefaultCoreConfig(coreConfig);
    }

    /**
     * Replaces the provider outright, which drops any default core config set earlier through
     * setCoreConfig.
     */
    public void setCoreConfigProvider(DynamicCoreConfigProvider coreConfigProvider) {
        this.coreConfigProvider = coreConfigProvider;
    }

    public List<CoreConfig> getAllCoreConfigs() {
        return coreConfigProvider.getAllCoreConfigs();
    }


    /**
     * The request parameters take part in the match, so the same path can count as a logout or not
     * depending on its query parameters.
     */
    public boolean matchesGlobalLogoutURI(String uri, Map<String, String[]> httpParamsMap) {
        // If no logout has been set always return false
        if (globalLogoutURIMatcher == null)
            return false;
        return globalLogoutURIMatcher.matches(uri, httpParamsMap);
    }

    public boolean matchesLocalLogoutURI(String uri, Map<String, String[]> httpParamsMap) {
        // If no logout has been set always return false
        if (localLogoutURIMatcher == null)
            return false;
        return localLogoutURIMatcher.matches(uri, httpParamsMap);
    }

    /**
     * Passing null turns global logout detection off again.
     */
    public void setGlobalLogoutURI(URIMatcher globalLogoutURIMatcher) {
        this.globalLogoutURIMatcher = globalLogoutURIMatcher;
    }

    public void setLocalLogoutURI(URIMatcher localLogoutURIMatcher) {
        this.localLogoutURIMatcher = localLogoutURIMatcher;
    }

    /**
     * List order matters: a matcher with no score stops the scan, and for equal scores the later
     * matcher replaces the earlier one.
     */
    public void addBrowserServiceURIMatcher(URIMatcher uri) {
        browserURIMatchers.add(uri);
    }

    public void addDMZBrowserServiceURIMatcher(URIMatcher uri) {
        dmzbrowserURIMatchers.add(uri);
    }

    public void addSOAPServiceSOAPMatcher(SOAPMatcher soapMatcher) {
        soapMatchers.add(soapMatcher);
    }

    public void addDMZSOAPServiceSOAPMatcher(SOAPMatcher soapMatcher) {
        dmzsoapMatchers.add(soapMatcher);
    }

    /**
     * Returns a browser matcher only when the best browser score is at least the best SOAP score;
     * addToURIResolverCache has no effect unless useURIResolverCache is also true, because the
     * cache reference is only fetched in that case.
     */
    public URIMatcher matchBrowserRequestURI(String uri, Map<String, String[]> httpParamsMap,
            boolean addToURIResolverCache, boolean useURIResolverCache) {
        // Try to resolve the URI using the cache
        String urikey = null;
        URIResolverCache uriResolverCache = null;

        if (useURIResolverCache) {
            // The cache key is built from the URI together with its parameters, so the same path
            // with different parameters is cached separately.
            urikey = URIMatcher.getMatchExpressionAsString(uri, httpParamsMap);
            uriResolverCache = GatekeeperGlobalContext.getURIResolverCache();
            URIResolverCacheEntry cacheEntry = uriResolverCache.getURIEntry(urikey);

            if (cacheEntry != null) {
                Boolean isBrowser = cacheEntry.getIsBrowser();
                // Only an entry already marked as browser is reused; an entry marked as SOAP falls
                // through to a full match rather than being treated as a miss for browsers.
                if (isBrowser != null && isBrowser) {
                    return cacheEntry.getMatcher();
                }
            }
        }

        // Cache does not have an entry: determine what matcher, if any, matches this request URI
        SortedMap<Long, ? extends URIMatcher> browserMatchResults = genericURIMatch(browserURIMatchers, uri,
                httpParamsMap);
        // SOAP matchers are scored here by URI and parameters only, with no SOAP action, so they
        // compete with the browser matchers on the same terms.
        SortedMap<Long, ? extends URIMatcher> soapMatchResults = genericURIMatch(soapMatchers, uri, httpParamsMap);

        boolean matches = false;
        URIMatcher matcher = null;

        // With no browser match the result stays null; with browser matches only, the highest
        // browser score wins, because lastKey of the sorted map is the largest score.
        if (browserMatchResults.size() > 0) {
            if (soapMatchResults.size() == 0) {
                matches = true;
                matcher = browserMatchResults.get(browserMatchResults.lastKey());
            } else {
                Long browserHighestMatchScore = browserMatchResults.lastKey();
                Long soapHighestMatchScore = soapMatchResults.lastKey();
                // A tie favours the browser, for example best browser score 10 against best SOAP
                // score 10 returns the browser matcher; matchSOAPRequest breaks the same tie in
                // favour of SOAP.
                if (browserHighestMatchScore >= soapHighestMatchScore) {
                    matches = true;
                    matcher = browserMatchResults.get(browserMatchResults.lastKey());
                }
            }
        }

        // Only positive results are cached, so a request that matches nothing is scored again on
        // every call.
        if (useURIResolverCache && addToURIResolverCache && matches)
            uriResolverCache.setIsBrowser(urikey, matcher, true);

        return matcher;
    }

    /**
     * Unlike the non-DMZ browser match, this does not compare against SOAP matchers and has no
     * separate flag for adding to the cache.
     */
    public URIMatcher matchDMZBrowserRequestURI(String uri, Map<String, String[]> httpParamsMap,
            boolean useURIResolverCache) {
        // Try to resolve the URI using the cache
        String urikey = null;
        URIResolverCache uriResolverCache = null;
        boolean matches = false;

        if (useURIResolverCache) {
            urikey = URIMatcher.getMatchExpressionAsString(uri, httpParamsMap);
            uriResolverCache = GatekeeperGlobalContext.getURIResolverCache();
            URIResolverCacheEntry cacheEntry = uriResolverCache.getURIEntry(urikey);

            if (cacheEntry != null) {
                Boolean isDMZ = cacheEntry.getIsDMZ();
                // Only entries marked as DMZ are reused; other entries for the same key lead to a
                // full match.
                if (isDMZ != null && isDMZ) {
                    return cacheEntry.getMatcher();
                }
            }
        }

        // Cache does not have an entry: determine what matcher, if any, matches this request URI
        SortedMap<Long, ? extends URIMatcher> matchResults = genericURIMatch(dmzbrowserURIMatchers, uri, httpParamsMap);
        // Any match in the DMZ browser list counts, and the matcher with the highest score is
        // chosen.
        matches = matchResults.size() > 0;

        if (matches) {
            URIMatcher matcher = matchResults.get(matchResults.lastKey());
            // Whenever the cache is used, a DMZ match is always written back to it.
            if (useURIResolverCache)
                uriResolverCache.setIsDMZ(urikey, matcher, true);
            return matcher;
        } else
            return null;
    }

    /**
     * Match the given request against the set of associated SOAPMatchers or any of the domain URLs.
     * 
     * @param uri
     *            The request URI
     * @param httpParamsMap
     *            Parameters
     * @param soapAction
     *            An optional SOAPAction for this SOAP request
     * @param addToURIResolverCache
     *            Controls whether a match is stored in the URI Resolver cache
     * @param useURIResolverCache
     *            Control whether the URI Resolver cache should be taken into account.
     * @return The matching SOAPMatcher, or <code>null</code> if none matches
     */
    public SOAPMatcher matchSOAPRequest(String uri, Map<String, String[]> httpParamsMap, String soapAction,
            boolean addToURIResolverCache, boolean useURIResolverCache) {
        // Try to resolve the URI using the cache
        String urikey = null;
        URIResolverCache uriResolverCache = null;

        // The cache flags work as in matchBrowserRequestURI, except that the key also includes the
        // SOAP action.
        if (useURIResolverCache) {
            urikey = SOAPMatcher.getMatchExpressionAsString(uri, httpParamsMap, soapAction);
            uriResolverCache = GatekeeperGlobalContext.getURIResolverCache();
            URIResolverCacheEntry cacheEntry = uriResolverCache.getURIEntry(urikey);

            if (cacheEntry != null) {
                Boolean isBrowser = cacheEntry.getIsBrowser();
                // An entry whose browser flag is explicitly false is taken as a SOAP match and
                // cast back to SOAPMatcher.
                if (isBrowser != null && !isBrowser) {
                    return (SOAPMatcher) cacheEntry.getMatcher();
                }
            }
        }

        // Cache does not have an entry: determine what matcher, if any, matches this request URI
        SortedMap<Long, ? extends URIMatcher> browserMatchResults = genericURIMatch(browserURIMatchers, uri,
                httpParamsMap);
        // The SOAP list is scored with the SOAP action when one is given, while the browser list
        // is scored on URI and parameters only.
        SortedMap<Long, ? extends URIMatcher> soapMatchResults = genericSOAPMatch(soapMatchers, uri, httpParamsMap,
                soapAction);

        boolean matches = false;
        SOAPMatcher matcher = null;

        if (soapMatchResults.size() > 0) {
            // Case: we only have matches in the SOAP URI Matchers
            if (browserMatchResults.size() == 0) {
                matches = true;
                SOAPMatcher soapMatcher = (SOAPMatcher) soapMatchResults.get(soapMatchResults.lastKey());
                // Test also soap action if it has been provided
                if (soapAction != null) {
                    // Only the highest scoring SOAP matcher is checked against the action; if it
                    // fails, the result is null and no lower scoring SOAP matcher is tried.
                    matches &= soapMatcher.matchAction(soapAction);
                }
                if (matches) {
                    matcher = soapMatcher;
                }
            } else {
                Long browserHighestMatchScore = browserMatchResults.lastKey();
                Long soapHighestMatchScore = soapMatchResults.lastKey();
                // A tie goes to SOAP, for example a best SOAP score of 7 against a best browser
                // score of 7 returns the SOAP matcher.
                if (soapHighestMatchScore >= browserHighestMatchScore) {
                    matches = true;
                    SOAPMatcher soapMatcher = (SOAPMatcher) soapMatchResults.get(soapMatchResults.lastKey());
                    // Test also soap action if it has been provided
                    if (soapAction != null) {
                        matches &= soapMatcher.matchAction(soapAction);
                    }
                    if (matches) {
                        matcher = soapMatcher;
                    }
                }
            }
        }

        // matches is true only when a matcher was actually returned, so a failed action check is
        // never cached.
        if (useURIResolverCache && addToURIResolverCache && matches)
            uriResolverCache.setIsBrowser(urikey, matcher, false);

        return matcher;
    }

    /**
     * Indicates if the given request URI is contained in the set DMZ SOAP URI. In case this request belongs to a SOAP
     * Service RP the DMZ SOAP URI contain URIs needed prior SA authentication.
     * 
     * @param uri
     *            A request URI
     * @param useURIResolverCache
     *            Controls whether the URI Resolver cache must be consulted for this request.
     * @return The matching DMZ SOAPMatcher, or <code>null</code> if none matches.
     */
    public SOAPMatcher matchDMZSOAPRequest(String uri, Map<String, String[]> httpParamsMap, String soapAction,
            boolean useURIResolverCache) {
        // The DMZ SOAP list alone is searched; browser matchers play no part in this decision.
        boolean matches = false;
        String urikey = null;
        URIResolverCache uriResolverCache = null;

        if (useURIResolverCache) {
            urikey = SOAPMatcher.getMatchExpressionAsString(uri, httpParamsMap, soapAction);
            uriResolverCache = GatekeeperGlobalContext.getURIResolverCache();
            URIResolverCacheEntry cacheEntry = uriResolverCache.getURIEntry(urikey);

            if (cacheEntry != null) {
                Boolean isBrowser = cacheEntry.getIsBrowser();
                Boolean isDMZ = cacheEntry.getIsDMZ();
                URIMatcher matcher = cacheEntry.getMatcher();

                // A cached entry is reused only if it is marked as non-browser and as DMZ and
                // holds a SOAPMatcher; the instanceof test covers the cast below.
                if (isBrowser != null && !isBrowser && isDMZ != null && isDMZ && matcher != null
                        && matcher instanceof SOAPMatcher) {
                    // A cached hit still checks the SOAP action, so one cached matcher can give
                    // null for a request whose action differs.
                    matches = soapAction == null || ((SOAPMatcher) matcher).matchAction(soapAction);
                    return matches ? (SOAPMatcher) matcher : null;
                }
            }
        }

        // Cache does not have an entry: determine what matcher, if any, matches this request URI
        SortedMap<Long, ? extends URIMatcher> soapMatchResults = genericSOAPMatch(dmzsoapMatchers, uri, httpParamsMap,
                soapAction);
        // The highest scoring DMZ SOAP matcher is chosen, then filtered by the action as in
        // matchSOAPRequest.
        matches = soapMatchResults.size() > 0;
        SOAPMatcher matcher = null;

        if (matches) {
            SOAPMatcher soapMatcher = (SOAPMatcher) soapMatchResults.get(soapMatchResults.lastKey());
            // As in matchSOAPRequest, a null soapAction (a browser request) skips the action check.
            if (soapAction != null) {
                matches &= soapMatcher.matchAction(soapAction);
            }
            if (matches) {
                // Only matches that pass the action check are cached, always flagged as DMZ.
                if (useURIResolverCache)
                    uriResolverCache.setIsDMZ(urikey, soapMatcher, true);
                matcher = soapMatcher;
            }
        }
        return matcher;
    }

    /**
     * Collects every matcher that accepts the request into a map sorted by score, so callers take
     * lastKey to get the best one; an empty or null list yields an empty map, which callers read
     * as no match.
     */
    private SortedMap<Long, ? extends URIMatcher> genericURIMatch(List<? extends URIMatcher> list, String uri,
            Map<String, String[]> httpParamsMap) {
        SortedMap<Long, URIMatcher> result = new TreeMap<Long, URIMatcher>();

        if (list != null) {
            Iterator<? extends URIMatcher> it = list.iterator();
            if (it != null) {
                while (it.hasNext()) {
                    URIMatcher uriMatcher = it.next();

                    if (uriMatcher.matches(uri, httpParamsMap)) {
                        Long matchScore = uriMatcher.getMatchScore();
                        
                        // A matching matcher without a score is stored under 1 and ends the scan
                        // at once, so later matchers are not examined. For example, A scoring 3,
                        // then B with no score, then C scoring 7 gives a map of 1 for B and 3 for
                        // A, and callers pick A.
                        if (matchScore == null) {
                            matchScore = new Long(1);
                            result.put(matchScore, uriMatcher);
                            return result;
                        }
                        else {
                            // Two matchers with the same score share one key, so the later one in
                            // the list replaces the earlier one.
                            result.put(matchScore, uriMatcher);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Works like genericURIMatch, including the early stop on a missing score and replacement on
     * equal scores, but checks the SOAP action as part of the match when one is supplied.
     */
    private SortedMap<Long, ? extends SOAPMatcher> genericSOAPMatch(List<? extends SOAPMatcher> list, String uri,
            Map<String, String[]> httpParamsMap, String soapAction) {
        SortedMap<Long, SOAPMatcher> result = new TreeMap<Long, SOAPMatcher>();

        if (list != null) {
            Iterator<? extends SOAPMatcher> it = list.iterator();
            if (it != null) {
                while (it.hasNext()) {
                    SOAPMatcher soapMatcher = it.next();
                    boolean matches;
                    // A null action falls back to the URI and parameter match, which lets a plain
                    // request be tested against SOAP matchers.
                    if (soapAction == null) {
                        matches = soapMatcher.matches(uri, httpParamsMap);
                    } else {
                        matches = soapMatcher.matches(uri, httpParamsMap, soapAction);
                    }

                    if (matches) {
                        Long matchScore = soapMatcher.getMatchScore();
                        if (matchScore == null) {
                            matchScore = new Long(1);
                            result.put(matchScore, soapMatcher);
                            return result;
                        }
                        else {
                            result.put(matchScore, soapMatcher);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the appropriate SAML1Policy to be used when creating SAML1 Assertion for an SSO Token with the given
     * ticket type <code>ticketType</code>.
     * 
     * @param ticketType
     *            A ticket type of an SSO Token.
     * @return An appropriate SAML1Policy, or <code>null</code> if <code>ticketType</code> was <code>null</code>.
     */
    public SAML1Policy getBrowserTokenPolicy(SSOTokenTicketType ticketType) {
        if (ticketType == null) {
            return null;
        }
        // A HashMap lookup, so a type built elsewhere finds its policy only if it is equal to the
        // registered key.
        SAML1Policy browserTokenPolicy = browserTokenPolicies.get(ticketType);

        // Types without their own entry share the wildcard policy; this is null only if the "*"
        // entry was replaced with null or reset was bypassed.
        if (browserTokenPolicy == null)
            browserTokenPolicy = browserTokenPolicies.get(SSOTokenTicketTypeFactory.createTicketType("*"));

        return browserTokenPolicy;
    }

    /**
     * Registering under the "*" ticket type replaces the fallback policy for every type without
     * its own entry.
     */
    public void addBrowserTokenPolicy(SSOTokenTicketType ticketType, SAML1Policy browserTokenPolicy) {
        browserTokenPolicies.put(ticketType, browserTokenPolicy);
    }

    /**
     * Same lookup and wildcard fallback as getBrowserTokenPolicy, but over the web service policy
     * map, so the two maps can differ per ticket type.
     */
    public SAML1Policy getWsTokenPolicy(SSOTokenTicketType ticketType) {
        if (ticketType == null) {
            return null;
        }

        SAML1Policy wsTokenPolicy = wsTokenPolicies.get(ticketType);

        if (wsTokenPolicy == null)
            wsTokenPolicy = wsTokenPolicies.get(SSOTokenTicketTypeFactory.createTicketType("*"));

        return wsTokenPolicy;
    }

    /**
     * Policies added here are lost on the next call to reset.
     */
    public void addWsTokenPolicy(SSOTokenTicketType ticketType, SAML1Policy wsTokenPolicy) {
        wsTokenPolicies.put(ticketType, wsTokenPolicy);
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#toString()
     */

    @Override
    public String toString() {
        // Returns the service name, which is null until setName is called because reset clears it.
        return getName();
    }

    public GatekeeperConfig getGatekeeperConfig() {
        return gatekeeperConfig;
    }

    /**
     * Replaces the owner set by the constructor; nothing else in this class depends on it.
     */
    public void setGatekeeperConfig(GatekeeperConfig gatekeeperConfig) {
        this.gatekeeperConfig = gatekeeperConfig;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    /**
     * Any int is accepted; the value is not checked against the SERVICE_TYPE constants.
     */
    public void setType(int type) {
        this.type = type;
    }

    public int getProtectionLevel() {
        return protectionLevel;
    }

    /**
     * Any int is accepted; the value is not checked against the SERVICE_PROTECTION_LEVEL
     * constants.
     */
    public void setProtectionLevel(int protectionLevel) {
        this.protectionLevel = protectionLevel;
    }

    public RPURI getRpuri() {
        return rpuri;
    }

    public void setRpuri(RPURI rpuri) {
        this.rpuri = rpuri;
    }

    public PKIConfig getPkiConfig() {
        return pkiConfig;
    }

    /**
     * Null is the value after reset and is stored as given.
     */
    public void setPkiConfig(PKIConfig pkiConfig) {
        this.pkiConfig = pkiConfig;
    }

    public SAPolicy getSaPolicy() {
        return saPolicy;
    }

    public void setSaPolicy(SAPolicy saPolicy) {
        this.saPolicy = saPolicy;
    }

}
