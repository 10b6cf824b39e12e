/*
 * Builds a DynamicCoreConfigProvider from a DynamicCoreConfig element: an optional default config
 * plus a list of holders, each pairing request matchers with its own CoreConfig. Each definition
 * is read for remote host, remote address, URI, cookie and header matchers, and for one CoreConfig
 * element built on top of the base config. When the element has no definition children, the
 * element itself is read as a single definition. A matcher or CoreConfig builder exception aborts
 * the whole build, while a null result is only logged at debug level. A definition without a built
 * CoreConfig is left out.
 */
package org.eclipse.alf.security.sso.common.http.configuration.builder;

import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfig;
import org.eclipse.alf.security.sso.common.http.configuration.DynamicCoreConfigHolder;
import org.eclipse.alf.security.sso.common.http.configuration.DynamicCoreConfigProvider;
import org.eclipse.alf.security.sso.common.http.configuration.matcher.NameValueMatcher;
import org.eclipse.alf.security.sso.common.http.configuration.matcher.SimpleStringMatcher;
import org.eclipse.alf.security.sso.common.http.configuration.matcher.URIMatcher;
import org.eclipse.alf.security.sso.common.http.configuration.matcher.builder.NameValueMatcherBuilder;
import org.eclipse.alf.security.sso.common.http.configuration.matcher.builder.SimpleStringMatcherBuilder;
import org.eclipse.alf.security.sso.common.http.configuration.matcher.builder.URIMatcherBuilder;

public class DynamicCoreConfigBuilder {

    private static final Logger log = Logger.getLogger(DynamicCoreConfigBuilder.class);

    public static final String DYNAMIC_CORE_CONFIG_LN = "DynamicCoreConfig";

    public static final String DYNAMIC_CORE_CONFIG_DEF_LN = "DynamicCoreConfigDef";

    public static final String REMOTE_HOST_MATCHER_LN = "RemoteHostMatcher";

    public static final String REMOTE_ADDR_MATCHER_LN = "RemoteAddrMatcher";

    /**
     * Both local names are taken from builder instances when the class loads, so they always match
     * what those builders report.
     */
    public static final String URI_MATCHER_LN = (new URIMatcherBuilder()).getLocalName();

    public static final String COOKIE_MATCHER_LN = "HttpCookieMatcher";

    public static final String HEADER_MATCHER_LN = "HttpHeaderMatcher";

    public static final String CORE_CONFIG_LN = (new CoreConfigBuilder()).getLocalName();

    /**
     * Passed to each CoreConfigBuilder so that every definition's CoreConfig loads files against
     * the same base.
     */
    protected String basePath = null;

    public DynamicCoreConfigBuilder() {

        log.isDebugEnabled();
    }

    public DynamicCoreConfigBuilder(String basePath) {

        this.basePath = basePath;
    }

    public String getLocalName() {
        return DYNAMIC_CORE_CONFIG_LN;
    }

    /**
     * Returns null for a wrong root element name and throws SSOException for matcher or CoreConfig
     * errors. Otherwise the provider may hold zero or more holders.
     */
    public DynamicCoreConfigProvider build(OMElement element, CoreConfig baseCoreConfig) throws SSOException {

        DynamicCoreConfigProvider provider = new DynamicCoreConfigProvider();

        // The default is set before the element is checked, so a null element yields a provider
        // with only this default, or with nothing at all if the base is also null.
        if (baseCoreConfig != null) {
            provider.setDefaultCoreConfig(baseCoreConfig);
        }

        if (element == null) {
            return provider;
        }

        // A wrong root name returns null instead of throwing, unlike errors inside definitions.
        if (!element.getLocalName().equals(DYNAMIC_CORE_CONFIG_LN)) {
            log.error("Invalid configuration element <" + element.getLocalName() + "> when expectin <"
                    + DYNAMIC_CORE_CONFIG_LN + ">");
            return null;
        }

        Iterator<OMElement> it = element.getChildrenWithName(new QName(DYNAMIC_CORE_CONFIG_DEF_LN));

        // Without definition children the element itself is treated as a single definition
        ArrayList<OMElement> temp = new ArrayList<OMElement>();
        // For example, a DynamicCoreConfig that directly contains matchers and a CoreConfig, with
        // no DynamicCoreConfigDef children, yields exactly one holder.
        if (it == null || !it.hasNext()) {
            temp.add(element);
            it = temp.iterator();
        }

        if (it != null) {
            while (it.hasNext()) {
                OMElement elDynamicCoreConfigDef = it.next();

                // Each definition gets a fresh holder, so matchers never carry over from one
                // definition to the next.
                DynamicCoreConfigHolder holder = new DynamicCoreConfigHolder();

                // Build remote host matchers
                Iterator<OMElement> itRemoteHostMatcher = elDynamicCoreConfigDef.getChildrenWithName(new QName(
                        REMOTE_HOST_MATCHER_LN));
                if (itRemoteHostMatcher != null) {
                    while (itRemoteHostMatcher.hasNext()) {
                        OMElement elRemoteHostMatcher = itRemoteHostMatcher.next();

                        SimpleStringMatcherBuilder builder = new SimpleStringMatcherBuilder();
                        SimpleStringMatcher remoteHostMatcher = null;
                        try {
                            // The SSOException is rewrapped and rethrown, so one bad matcher
                            // discards the whole provider, including definitions already
                            // processed.
                            remoteHostMatcher = builder.build(elRemoteHostMatcher);
                        } catch (SSOException e) {
                            String errorMessage = "Error building <" + REMOTE_HOST_MATCHER_LN + "> element";
                            log.error(errorMessage, e);
                            throw new SSOException(errorMessage, e);
                        }
                        // A null matcher is skipped; the definition is still kept as long as its
                        // CoreConfig builds.
                        if (remoteHostMatcher != null) {
                            holder.addRemoteHostMatcher(remoteHostMatcher);
                        } else if (log.isDebugEnabled()) {
                            log.debug("Failed to build remote host matcher from element: "
                                    + elRemoteHostMatcher.toString());
                        }
                    }
                }

                // Build remote address matchers
                Iterator<OMElement> itRemoteAddrMatcher = elDynamicCoreConfigDef.getChildrenWithName(new QName(
                        REMOTE_ADDR_MATCHER_LN));
                if (itRemoteAddrMatcher != null) {
                    while (itRemoteAddrMatcher.hasNext()) {
                        OMElement elRemoteAddrMatcher = itRemoteAddrMatcher.next();

                        // Remote address matchers use the same simple string builder as host
                        // matchers; only the element name and the holder list differ.
                        SimpleStringMatcherBuilder builder = new SimpleStringMatcherBuilder();
                        SimpleStringMatcher remoteAddrMatcher = null;
                        try {
                            remoteAddrMatcher = builder.build(elRemoteAddrMatcher);
                        } catch (SSOException e) {
                            String errorMessage = "Error building <" + REMOTE_ADDR_MATCHER_LN + "> element";
                            log.error(errorMessage, e);
                            throw new SSOException(errorMessage, e);
                        }
                        if (remoteAddrMatcher != null) {
                            holder.addRemoteAddrMatcher(remoteAddrMatcher);
                        } else if (log.isDebugEnabled()) {
                            log.debug("Failed to build remote IP address matcher from element: "
                                    + elRemoteAddrMatcher.toString());
                        }
                    }
                }

                // Build URI matchers
                Iterator<OMElement> itURIMatcher = elDynamicCoreConfigDef.getChildrenWithName(new QName(URI_MATCHER_LN));
                if (itURIMatcher != null) {
                    while (itURIMatcher.hasNext()) {
                        OMElement elURIMatcher = itURIMatcher.next();

                        URIMatcherBuilder builder = new URIMatcherBuilder();
                        URIMatcher uriMatcher = null;
                        try {
                            // Errors here abort the build just as they do for host and address
                            // matchers.
                            uriMatcher = builder.build(elURIMatcher);
                        } catch (SSOException e) {
                            String errorMessage = "Error building <" + URI_MATCHER_LN + "> element";
                            log.error(errorMessage, e);
                            throw new SSOException(errorMessage, e);
                        }
                        if (uriMatcher != null) {
                            holder.addURIMatcher(uriMatcher);
                        } else if (log.isDebugEnabled()) {
                            log.debug("Failed to build URI matcher from element: " + elURIMatcher.toString());
                        }
                    }
                }

                // Build cookie matchers
                Iterator<OMElement> itCookieMatcher = elDynamicCoreConfigDef.getChildrenWithName(new QName(
                        COOKIE_MATCHER_LN));
                if (itCookieMatcher != null) {
                    while (itCookieMatcher.hasNext()) {
                        OMElement elCookieMatcher = itCookieMatcher.next();

                        NameValueMatcherBuilder builder = new NameValueMatcherBuilder();
                        NameValueMatcher cookieMatcher = null;
                        try {
                            cookieMatcher = builder.build(elCookieMatcher);
                        } catch (SSOException e) {
                            String errorMessage = "Error building <" + COOKIE_MATCHER_LN + "> element";
                            log.error(errorMessage, e);
                            throw new SSOException(errorMessage, e);
                        }
                        if (cookieMatcher != null) {
                            // Set on every cookie matcher that builds, whatever the element
                            // specifies, so cookie names are matched without regard to case.
                            cookieMatcher.setIgnoreCaseName(true);
                            holder.addCookieMatcher(cookieMatcher);
                        } else if (log.isDebugEnabled()) {
                            log.debug("Failed to build cookie matcher from element: " + elCookieMatcher.toString());
                        }
                    }
                }

                // Build header matchers
                Iterator<OMElement> itHeaderMatcher = elDynamicCoreConfigDef.getChildrenWithName(new QName(
                        HEADER_MATCHER_LN));
                if (itHeaderMatcher != null) {
                    while (itHeaderMatcher.hasNext()) {
                        OMElement elHeaderMatcher = itHeaderMatcher.next();

                        NameValueMatcherBuilder builder = new NameValueMatcherBuilder();
                        NameValueMatcher headerMatcher = null;
                        try {
                            headerMatcher = builder.build(elHeaderMatcher);
                        } catch (SSOException e) {
                            String errorMessage = "Error building <" + HEADER_MATCHER_LN + "> element";
                            log.error(errorMessage, e);
                            throw new SSOException(errorMessage, e);
                        }
                        if (headerMatcher != null) {
                            // Forced on every header matcher, which fits HTTP header names being
                            // case-insensitive.
                            headerMatcher.setIgnoreCaseName(true);
                            holder.addHeaderMatcher(headerMatcher);
                        } else if (log.isDebugEnabled()) {
                            log.debug("Failed to build HTTP header matcher from element: " + elHeaderMatcher.toString());
                        }
                    }
                }

                // Build core config
                CoreConfig coreConfig = null;
                // Only the first CoreConfig child of a definition is used; any others are ignored.
                OMElement elCoreConfig = elDynamicCoreConfigDef.getFirstChildWithName(new QName(CORE_CONFIG_LN));
                if (elCoreConfig != null) {
                    CoreConfigBuilder builder = new CoreConfigBuilder(basePath);
                    try {
                        // Each definition starts from the same baseCoreConfig, and
                        // CoreConfigBuilder works on its own clone of it. Changes made by one
                        // definition therefore never reach another, and a null base starts from an
                        // empty config.
                        coreConfig = builder.build(elCoreConfig, baseCoreConfig);
                    } catch (SSOException e) {
                        String errorMessage = "Error building <" + CORE_CONFIG_LN + "> element";
                        log.error(errorMessage, e);
                        throw new SSOException(errorMessage, e);
                    }
                    // CoreConfigBuilder returns null only when the root name fails validation, so
                    // that case is merely logged at debug level here.
                    if (coreConfig != null) {
                        holder.setCoreConfig(coreConfig);
                    } else if (log.isDebugEnabled()) {
                        log.debug("Failed to build core config from element: " + elCoreConfig.toString());
                    }
                }

                // Do not add if CoreConfig was not built
                if (coreConfig != null) {
                    // A holder is kept only when a CoreConfig was built; a definition with
                    // matchers but no CoreConfig element is dropped without any log message.
                    provider.addDynamicCoreConfigHolder(holder);
                }
            }

        }

        // May hold no holders, for example when no definition has a valid CoreConfig; the default
        // config is then the only content.
        return provider;

    }

}
