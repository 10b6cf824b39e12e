package org.eclipse.alf.security.sso.common.http.configuration;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.Provider;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.IRequestContext;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.crypto.CryptoProvider;
import org.eclipse.alf.security.sso.common.http.configuration.builder.PrincipalEndorsmentConfigBuilder;
import org.eclipse.alf.security.sso.common.http.cookie.CookieManager;
import org.eclipse.alf.security.sso.common.keystore.KeystoreProvider;
import org.eclipse.alf.security.sso.common.keystore.KeystoreProviderRegistry;
import org.eclipse.alf.security.sso.common.util.SSOHelper;
import org.eclipse.alf.security.sso.common.util.StringHelper;
import org.eclipse.alf.security.sso.common.ws.client.api.WSTrustClientConfiguration;
import org.eclipse.alf.security.sso.common.ws.client.api.WSTrustClientFactory;
import org.eclipse.alf.security.sso.common.ws.federation.passive.remotedata.client.RemoteDataClient;

/**
 * The core configuration: named parameters (see CoreConfigConstants for names and defaults), the
 * keystores, and the cookie manager and remote data client set up from the parameters.
 */
public class CoreConfig implements Cloneable {

    private static final Logger log = Logger.getLogger(CoreConfig.class);

    /** Keystore id KeystoreProviderBuilder gives a KeyStore element without one. */
    public static final String BUILDER_DEFAULT_KEY_STORE_ID = "default";

    protected ConfigParameterMap parameters;

    protected KeystoreProviderRegistry keystoreProviderRegistry = null;

    protected CookieManager cookieManager = new CookieManager();

    protected RemoteDataClient remoteDataClient = null;

    protected WSTrustClientConfiguration wsTrustClientConfiguration = null;

    /** Registered tokens, e.g. ${APPROOT_DIR}, and their values. */
    protected Map<String, String> substitutionVariables = new LinkedHashMap<String, String>();

    public CoreConfig() {
        this.parameters = new ConfigParameterMap();
    }

    /**
     * Starts from a copy of the given parameters.
     */
    public CoreConfig(ConfigParameterMap baseParams) {
        this.parameters = baseParams == null ? new ConfigParameterMap() : baseParams.clone();
    }

    /**
     * Copies the parameters, keystores, cookie manager and remote data client, so the copy can be
     * changed without touching other.
     */
    public CoreConfig(CoreConfig other) {
        this.parameters = other.parameters.clone();
        if (other.keystoreProviderRegistry != null) {
            this.keystoreProviderRegistry = (KeystoreProviderRegistry) other.keystoreProviderRegistry.clone();
        }
        if (other.cookieManager != null) {
            this.cookieManager = (CookieManager) other.cookieManager.clone();
        }
        if (other.remoteDataClient != null) {
            this.remoteDataClient = (RemoteDataClient) other.remoteDataClient.clone();
        }
        this.wsTrustClientConfiguration = other.wsTrustClientConfiguration;
        this.substitutionVariables.putAll(other.substitutionVariables);
    }

    @Override
    public Object clone() {
        return new CoreConfig(this);
    }

    /**
     * Lays the other config over this one: its parameters replace those of the same name, its
     * keystores are added, and its cookie manager and remote data client, when set, replace these.
     */
    public void copyFrom(CoreConfig other) {
        if (other == null) {
            return;
        }
        for (ConfigParameter param : other.parameters) {
            parameters.addOrReplaceParameter((ConfigParameter) param.clone());
        }
        if (other.keystoreProviderRegistry != null) {
            if (keystoreProviderRegistry == null) {
                keystoreProviderRegistry = (KeystoreProviderRegistry) other.keystoreProviderRegistry.clone();
            } else {
                keystoreProviderRegistry.put((KeystoreProviderRegistry) other.keystoreProviderRegistry.clone());
            }
        }
        if (other.cookieManager != null) {
            cookieManager = (CookieManager) other.cookieManager.clone();
        }
        if (other.remoteDataClient != null) {
            remoteDataClient = (RemoteDataClient) other.remoteDataClient.clone();
        }
        if (other.wsTrustClientConfiguration != null) {
            wsTrustClientConfiguration = other.wsTrustClientConfiguration;
        }
        substitutionVariables.putAll(other.substitutionVariables);
    }

    /* ----------------------------------------------------------------------------------------
     * parameters
     * ---------------------------------------------------------------------------------------- */

    public ConfigParameterMap getParameters() {
        return parameters;
    }

    public void setParameters(ConfigParameterMap parameters) {
        this.parameters = parameters == null ? new ConfigParameterMap() : parameters;
    }

    public Iterator<ConfigParameter> getAllParameters() {
        return parameters.iterator();
    }

    public String getParameter(String name) {
        return getParameter(name, null);
    }

    /**
     * @return the text value, or dflt when the parameter is missing, blank or not text
     */
    public String getParameter(String name, String dflt) {
        ConfigParameter param = parameters.getParameter(name);
        return param == null ? dflt : param.getStringValue(dflt);
    }

    public String getParameter(IRequestContext ctx, String name, String dflt) {
        return getParameter(ctx, false, name, dflt);
    }

    /**
     * The value with its ${...} variables expanded for the request (see ConfigHelper).
     */
    public String getParameter(IRequestContext ctx, boolean escapeForURL, String name, String dflt) {
        return ConfigHelper.expandSubstitutionVariables(ctx, getParameter(name, dflt), escapeForURL);
    }

    /**
     * @return null when the parameter is missing or not a boolean
     */
    public Boolean getBooleanParameter(String name) {
        return getBooleanParameter(name, (Boolean) null);
    }

    public boolean getBooleanParameter(String name, boolean dflt) {
        return getBooleanParameter(name, Boolean.valueOf(dflt)).booleanValue();
    }

    public Boolean getBooleanParameter(String name, Boolean dflt) {
        ConfigParameter param = parameters.getParameter(name);
        return param == null ? dflt : param.getBooleanValue(dflt);
    }

    public int getIntParameter(String name, int dflt) {
        ConfigParameter param = parameters.getParameter(name);
        return param == null ? dflt : param.getIntValue(dflt).intValue();
    }

    public long getLongParameter(String name, long dflt) {
        ConfigParameter param = parameters.getParameter(name);
        return param == null ? dflt : param.getLongValue(dflt).longValue();
    }

    protected OMElement getOMElementParameter(String name, OMElement dflt) {
        ConfigParameter param = parameters.getParameter(name);
        return param == null ? dflt : param.getOMElementValue(dflt);
    }

    public void setStringParameter(String name, String value) {
        parameters.addOrReplaceParameter(name, value);
    }

    /**
     * Stores a text parameter, e.g. CoreConfigConstants.APPROOT_ABSOLUTE_PATH. A null value is
     * ignored.
     */
    public void setProperty(String name, String value) {
        setStringParameter(name, value);
    }

    /* ----------------------------------------------------------------------------------------
     * variable expansion
     * ---------------------------------------------------------------------------------------- */

    /**
     * @param token the literal token, e.g. "${APPROOT_DIR}"
     * @param value its value; a null value leaves the token unexpanded
     */
    public void registerSubstitutionVariable(String token, String value) {
        if (StringHelper.isNotBlank(token)) {
            substitutionVariables.put(token, value);
        }
    }

    /**
     * Replaces the registered tokens in every text parameter.
     */
    public void expandSubstitutionVariables() {
        for (ConfigParameter param : parameters) {
            if (param.getType() == ConfigParameter.ConfigParamType.TEXT) {
                param.setValue(expandRegisteredVariables((String) param.getValue()));
            }
        }
    }

    /**
     * Replaces ${name} with system property name in every text parameter.
     */
    public void expandSystemPropertyVariables() {
        for (ConfigParameter param : parameters) {
            if (param.getType() == ConfigParameter.ConfigParamType.TEXT) {
                param.setValue(SSOHelper.expandSystemProperties((String) param.getValue()));
            }
        }
    }

    /**
     * Expands the registered tokens and system properties in a value, such as a default that is
     * not held as a parameter.
     */
    protected String expandVariables(String value) {
        return SSOHelper.expandSystemProperties(expandRegisteredVariables(value));
    }

    private String expandRegisteredVariables(String value) {
        if (value == null || value.indexOf("${") < 0) {
            return value;
        }
        for (Map.Entry<String, String> entry : substitutionVariables.entrySet()) {
            if (entry.getValue() != null) {
                value = StringHelper.simpleStringReplace(value, entry.getKey(), entry.getValue());
            }
        }
        return value;
    }

    /* ----------------------------------------------------------------------------------------
     * keystores and JSSE
     * ---------------------------------------------------------------------------------------- */

    public KeystoreProviderRegistry getKeystoreProviderRegistry() {
        return keystoreProviderRegistry;
    }

    public void setKeystoreProviderRegistry(KeystoreProviderRegistry keystoreProviderRegistry) {
        this.keystoreProviderRegistry = keystoreProviderRegistry;
    }

    /**
     * @return the keystore with this id, or null
     */
    public KeystoreProvider getKeystoreProvider(String id) {
        if (keystoreProviderRegistry == null || id == null) {
            return null;
        }
        return keystoreProviderRegistry.getKeystoreProvider(id);
    }

    /**
     * The keystore named by DefaultKeyStoreId, else the one the configuration left without an id.
     */
    public KeystoreProvider getDefaultKeystoreProvider() {
        KeystoreProvider provider = getKeystoreProvider(getParameter(CoreConfigConstants.DEFAULT_KEY_STORE_ID,
                CoreConfigConstants.DEFAULT_KEY_STORE_ID_DEFAULT));
        if (provider == null) {
            provider = getKeystoreProvider(BUILDER_DEFAULT_KEY_STORE_ID);
        }
        return provider;
    }

    /**
     * Points the javax.net.ssl trust store and key store system properties at the keystores named
     * by SSLTrustStoreId and SSLKeyStoreId, when these are set.
     */
    public void setJSSEProperties() {
        setJSSEProperties(getParameter(CoreConfigConstants.SSL_TRUST_STORE_ID, CoreConfigConstants.SSL_TRUST_STORE_ID_DEFAULT),
                "javax.net.ssl.trustStore");
        setJSSEProperties(getParameter(CoreConfigConstants.SSL_KEY_STORE_ID, CoreConfigConstants.SSL_KEY_STORE_ID_DEFAULT),
                "javax.net.ssl.keyStore");
    }

    private void setJSSEProperties(String keystoreId, String property) {
        if (StringHelper.isBlank(keystoreId)) {
            return;
        }
        KeystoreProvider provider = getKeystoreProvider(keystoreId);
        if (provider == null || StringHelper.isBlank(provider.getKeystoreFile())) {
            log.error("Keystore \"" + keystoreId + "\" for " + property + " is not configured");
            return;
        }
        System.setProperty(property, provider.getKeystoreFile());
        if (provider.getKeystorePassword() != null) {
            System.setProperty(property + "Password", provider.getKeystorePassword());
        }
        if (provider.getKeystoreType() != null) {
            System.setProperty(property + "Type", provider.getKeystoreType());
        }
    }

    /* ----------------------------------------------------------------------------------------
     * cookies, principal endorsement, remote data
     * ---------------------------------------------------------------------------------------- */

    public CookieManager getCookieManager() {
        return cookieManager;
    }

    /**
     * Sets up a new cookie manager from the cookie parameters. A non-blank CookieEncryptionPassword
     * turns on cookie encryption.
     * 
     * @throws SSOException if encryption is configured but its cipher can't be set up
     */
    public void initializeCookieManager() throws SSOException {
        CookieManager cm = new CookieManager();
        cm.setLightweightCookies(getBooleanParameter(CoreConfigConstants.LIGHTWEIGHT_COOKIES,
                CoreConfigConstants.LIGHTWEIGHT_COOKIES_DEFAULT));
        cm.setPersistCookies(getBooleanParameter(CoreConfigConstants.PERSIST_COOKIES, CoreConfigConstants.PERSIST_COOKIES_DEFAULT));
        cm.setCookieVersion(getIntParameter(CoreConfigConstants.COOKIE_VERSION, CoreConfigConstants.COOKIE_VERSION_DEFAULT));
        cm.setMaxCookieSize(getIntParameter(CoreConfigConstants.MAX_COOKIE_SIZE, CoreConfigConstants.MAX_COOKIE_SIZE_DEFAULT));
        cm.setMaxCookieChunks(getIntParameter(CoreConfigConstants.MAX_COOKIE_CHUNKS, CoreConfigConstants.MAX_COOKIE_CHUNKS_DEFAULT));
        cm.setBindCookiesToUserIP(getBooleanParameter(CoreConfigConstants.BIND_COOKIES_TO_USER_IP,
                CoreConfigConstants.BIND_COOKIES_TO_USER_IP_DEFAULT));
        cm.setBindRPTypeToCookies(getBooleanParameter(CoreConfigConstants.BIND_RPTYPE_TO_COOKIE,
                CoreConfigConstants.BIND_RPTYPE_TO_COOKIE_DEFAULT));
        cm.setCompressCookies(getBooleanParameter(CoreConfigConstants.COMPRESS_COOKIES, CoreConfigConstants.COMPRESS_COOKIES_DEFAULT));
        cm.setCompressCookiesLevel(getIntParameter(CoreConfigConstants.COMPRESS_COOKIES_LEVEL,
                CoreConfigConstants.COMPRESS_COOKIES_LEVEL_DEFAULT));

        String password = getParameter(CoreConfigConstants.COOKIE_ENCRYPTION_PASSWORD,
                CoreConfigConstants.COOKIE_ENCRYPTION_PASSWORD_DEFAULT);
        if (StringHelper.isNotBlank(password)) {
            String providerId = getParameter(CoreConfigConstants.COOKIE_ENCRYPTION_JCE_PROVIDER_ID,
                    CoreConfigConstants.COOKIE_ENCRYPTION_JCE_PROVIDER_ID_DEFAULT);
            String providerClass = getParameter(CoreConfigConstants.COOKIE_ENCRYPTION_JCE_PROVIDER_CLASS,
                    CoreConfigConstants.COOKIE_ENCRYPTION_JCE_PROVIDER_CLASS_DEFAULT);
            Provider provider = SSOHelper.loadJCEProvider(CoreConfig.class.getClassLoader(), providerId, providerClass);
            if (provider == null) {
                throw new SSOException("Cookie encryption: JCE provider \"" + providerId + "\" (" + providerClass
                        + ") could not be loaded");
            }
            cm.setCryptoProvider(new CryptoProvider(provider,
                    getParameter(CoreConfigConstants.COOKIE_ENCRYPTION_ALGORITHM, CoreConfigConstants.COOKIE_ENCRYPTION_ALGORITHM_DEFAULT),
                    password,
                    getIntParameter(CoreConfigConstants.COOKIE_ENCRYPTION_KEY_SIZE, CoreConfigConstants.COOKIE_ENCRYPTION_KEY_SIZE_DEFAULT)));
        }
        this.cookieManager = cm;
    }

    /**
     * Built from the PrincipalEndorsment parameter (a PrincipalEndorsmentMethods element); empty
     * when the parameter is missing, null when its element is invalid.
     */
    public PrincipalEndorsmentConfig getPrincipalEndorsmentConfig(PKIConfig applicationPKI, PKIConfig rpPKI) {
        OMElement el = getOMElementParameter(CoreConfigConstants.PRINCIPAL_ENDORSING_TOKEN,
                CoreConfigConstants.PRINCIPAL_ENDORSING_TOKEN_DEFAULT);
        return new PrincipalEndorsmentConfigBuilder().build(el, applicationPKI, rpPKI);
    }

    /**
     * Created on first use from the class named by RemoteDataClient.Class and configured with this
     * config.
     * 
     * @return the client, or null if it can't be created
     */
    public synchronized RemoteDataClient getRemoteDataClient() {
        if (remoteDataClient == null) {
            String className = getParameter(CoreConfigConstants.REMOTEDATA_CLIENT_CLASS,
                    CoreConfigConstants.REMOTEDATA_CLIENT_CLASS_DEFAULT);
            try {
                RemoteDataClient client = (RemoteDataClient) SSOHelper.loadObject(CoreConfig.class.getClassLoader(), className.trim());
                if (client.configure(null, this)) {
                    remoteDataClient = client;
                } else {
                    log.error("Remote data client \"" + className + "\" failed to configure");
                }
            } catch (SSOException e) {
                log.error("Error creating remote data client \"" + className + "\": " + e.getMessage(), e);
            } catch (ClassCastException e) {
                log.error("Class \"" + className + "\" is not a remote data client");
            }
        }
        return remoteDataClient;
    }

    /* ----------------------------------------------------------------------------------------
     * WS-Trust client
     * ---------------------------------------------------------------------------------------- */

    /**
     * Sets up the WS-Trust client: the factory named by WSTrustClientFactory, configured with the
     * axis2repo folder and axis2xml file.
     */
    public synchronized void initWSTrustClient() throws SSOException {
        String className = getParameter(CoreConfigConstants.WSTRUST_CLIENT_FACTORY,
                CoreConfigConstants.WSTRUST_CLIENT_FACTORY_DEFAULT).trim();
        WSTrustClientFactory factory;
        try {
            factory = (WSTrustClientFactory) SSOHelper.loadObject(CoreConfig.class.getClassLoader(), className);
        } catch (ClassCastException e) {
            String errorMessage = "Class \"" + className + "\" is not a WS-Trust client factory";
            log.error(errorMessage);
            throw new SSOException(errorMessage, e);
        }
        WSTrustClientConfiguration configuration = new WSTrustClientConfiguration();
        configuration.setClientFactory(factory);
        configuration.setAxis2Repository(expandVariables(getParameter(CoreConfigConstants.AXIS2REPO_LOCATION,
                CoreConfigConstants.AXIS2REPO_LOCATION_DEFAULT)));
        configuration.setAxis2Xml(expandVariables(getParameter(CoreConfigConstants.AXIS2XML_LOCATION,
                CoreConfigConstants.AXIS2XML_LOCATION_DEFAULT)));
        factory.init(configuration);
        wsTrustClientConfiguration = configuration;
    }

    /**
     * @return the WS-Trust client settings, set up on first use when initWSTrustClient was not
     *         called
     * @throws SSOException if the client can't be set up
     */
    public synchronized WSTrustClientConfiguration getWSTrustClientConfiguration() throws SSOException {
        if (wsTrustClientConfiguration == null) {
            initWSTrustClient();
        }
        return wsTrustClientConfiguration;
    }

    /**
     * The URL at which this gatekeeper serves remote data: RemoteDataServerEPR when set, else the
     * request URL with the RemoteDataRetrievalURLCreation* overwrites applied.
     * 
     * @param requestURLNoQuery the request URL without its query
     * @param serverPort the port the request came in on, put in the URL when
     *        RemoteDataRetrievalURLCreationForceServerPortInRemoteURL is set and the URL has none
     */
    public String getRemoteDataURL(String requestURLNoQuery, int serverPort) {
        String epr = getParameter(CoreConfigConstants.REMOTE_DATA_SERVER_EPR, CoreConfigConstants.REMOTE_DATA_SERVER_EPR_DEFAULT);
        if (StringHelper.isNotBlank(epr)) {
            return epr.trim();
        }
        try {
            URL url = new URL(requestURLNoQuery);
            String protocol = getParameter(CoreConfigConstants.REMOTEDATA_SVR_PROTO_OVERWRITE, url.getProtocol()).trim();
            String host = getParameter(CoreConfigConstants.REMOTEDATA_SVR_HOSTNAME_OVERWRITE, url.getHost()).trim();
            String file = getParameter(CoreConfigConstants.REMOTEDATA_SVR_URI_OVERWRITE, url.getPath()).trim();
            int port = getIntParameter(CoreConfigConstants.REMOTEDATA_SVR_PORT_OVERWRITE, url.getPort());
            if (port == -1 && getBooleanParameter(CoreConfigConstants.REMOTEDATA_SVR_FORCE_SERVER_PORT,
                    CoreConfigConstants.REMOTEDATA_SVR_FORCE_SERVER_PORT_DEFAULT)) {
                port = serverPort;
            }
            return new URL(protocol, host, port, file).toString();
        } catch (MalformedURLException e) {
            log.error("Invalid remote data URL: " + e.getMessage());
            return requestURLNoQuery;
        }
    }
}
