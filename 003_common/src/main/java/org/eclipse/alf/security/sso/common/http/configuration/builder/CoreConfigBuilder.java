/*
 * Loads a CoreConfig from a file path, an input stream or an already parsed XML element, each form
 * handing off to the next until the element form runs. The path form opens the resource against
 * basePath and always closes it. The stream form parses it with Axiom's StAXOMBuilder. The element
 * form checks the root name, starts from a clone of an optional base config, then fills in
 * parameters, keystores, the cookie manager and the remote data client in that order. The boolean
 * flags must be set before build; they switch those later steps and include loading off, which
 * ConfigParameterMapBuilder relies on to read included files for parameters only.
 */
package org.eclipse.alf.security.sso.common.http.configuration.builder;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.http.configuration.ConfigParameterMap;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfig;
import org.eclipse.alf.security.sso.common.keystore.KeystoreProviderRegistry;
import org.eclipse.alf.security.sso.common.keystore.builder.KeystoreProviderRegistryBuilder;
import org.eclipse.alf.security.sso.common.util.FileIOHelper;
import org.eclipse.alf.security.sso.common.util.SSOHelper;
import org.eclipse.alf.security.sso.common.util.XMLHelper;

/**
 * Builds new CoreConfig based on parameters found in OMElement.
 *
 */
public class CoreConfigBuilder {

    private static final Logger log = Logger.getLogger(CoreConfigBuilder.class);

    public static final String CORE_CONFIG_LN = "CoreConfig";

    /**
     * Ignore parameters from base config if set to "true".
     */
    public static final String ATTR_IGNORE_BASE_CONFIG = "ignoreBaseConfig";

    public static final String INCLUDE_LN = "include";

    public static final String ATTR_FILE_LN = "file";

    /**
     * May be null; passed to FileIOHelper.loadResource and to every nested builder created here.
     */
    protected String basePath;

    /**
     * When false, a root element of any name is accepted as a core config.
     */
    protected boolean validateLocalName = true;

    /**
     * These four flags default to true. ConfigParameterMapBuilder turns all four off on the
     * builder it creates for an include file.
     */
    protected boolean loadIncludedFiles = true;

    protected boolean loadKeystores = true;

    protected boolean initializeCookieManager = true;

    protected boolean instantiateRemoteDataClient = true;

    public CoreConfigBuilder() {
    }

    public CoreConfigBuilder(String basePath) {
        this.basePath = basePath;
    }

    /**
     * True only for the exact local name CoreConfig. Otherwise both the expected and the found
     * names are logged and false is returned, which makes build return null.
     */
    protected boolean validateConfigElement(OMElement el) {

        String localname = CORE_CONFIG_LN;
        if (el.getLocalName().equals(localname)) {
            return true;
        }

        log.error("Error processing configuration file: <" + localname + "> not found, <" + el.getLocalName()
                + "> found instead");
        return false;
    }

    public String getLocalName() {
        return CORE_CONFIG_LN;
    }

    public CoreConfig build(String configFilePath) throws SSOException {
        return build(configFilePath, null);
    }

    /**
     * Returns null rather than throwing when the resource cannot be loaded or the root element
     * fails validation. Stream and parse errors are thrown as SSOException.
     */
    public CoreConfig build(String configFilePath, CoreConfig baseConfig) throws SSOException {

        InputStream is = FileIOHelper.loadResource(basePath, configFilePath);

        if (is == null) {
            log.error("Failed to load core config from basePath=\"" + basePath + "\" configFilePath=\"" + configFilePath
                    + "\"");
            return null;
        }

        if (log.isDebugEnabled()) {
            log.debug("Loading configuration from basePath=\"" + basePath + "\" configFilePath=\"" + configFilePath
                    + "\"");
        }

        // The catch rethrows unchanged. The finally closes the stream whether the build returns a
        // config, returns null or throws, and a close failure is only logged so it cannot replace
        // the result.
        CoreConfig retVal = null;
        try {
            retVal = build(is, baseConfig);
        } catch (SSOException e) {
            throw e;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    log.error("Core config builder: error closing input stream: " + e.getMessage());
                }
            }
        }
        return retVal;
    }

    public CoreConfig build(InputStream instream) throws SSOException {
        return build(instream, null);
    }

    /**
     * Unlike the path form, a null stream here is an error and throws instead of returning null.
     */
    public CoreConfig build(InputStream instream, CoreConfig baseConfig) throws SSOException {

        if (instream == null) {
            String errMsg = "Invalid input stream: null";
            log.error(errMsg);
            throw new SSOException(errMsg);
        }

        StAXOMBuilder builder = null;
        try {
            // A StAX failure is wrapped in SSOException with the cause kept.
            builder = new StAXOMBuilder(instream);
        } catch (XMLStreamException e) {
            String errMsg = "Error obtaining StAXOMBuilder while trying to build config file object";
            log.error(errMsg, e);
            throw new SSOException(errMsg, e);
        }
        OMElement el = builder.getDocumentElement();
        // A null document element is also treated as an error and thrown as SSOException.
        if (el == null) {
            String errMsg = "The OM builder returned empty document";
            log.error(errMsg);
            throw new SSOException(errMsg);
        }

        return build(el, baseConfig);
    }

    public CoreConfig build(OMElement el) throws SSOException {
        return build(el, null);
    }

    /**
     * The base config is never modified here; the cloned copy is what gets filled and returned. A
     * null base starts from a new CoreConfig.
     */
    public CoreConfig build(OMElement elCoreConfig, CoreConfig baseCoreConfig) throws SSOException {

        // Create new instance of CoreConfig
        CoreConfig coreConfig;
        if (baseCoreConfig == null) {
            coreConfig = new CoreConfig();
        } else {
            coreConfig = (CoreConfig) baseCoreConfig.clone();
        }

        // Validation happens after the clone, so a failure just discards the copy and returns
        // null.
        if (validateLocalName && !validateConfigElement(elCoreConfig)) {
            log.error("Config file element validation failed");
            return null;
        }

        // A missing or unparseable attribute falls back to false, so the base is kept. With
        // ignoreBaseConfig="true", the cloned base is thrown away and every later step starts from
        // an empty CoreConfig.
        String ignoreBaseConfigAttrString = XMLHelper.getAttribute(elCoreConfig, ATTR_IGNORE_BASE_CONFIG);
        boolean ignoreBaseConfig = SSOHelper.toBoolean(ignoreBaseConfigAttrString, false);
        if (ignoreBaseConfig) {
            coreConfig = new CoreConfig();
        }

        // Load ConfigParameters
        ConfigParameterMap baseParameters = coreConfig.getParameters().clone();

        // The working config's parameter map is cloned and passed in as the base.
        // ConfigParameterMapBuilder fills that map in place, and the result then replaces the
        // config's map. Include elements are resolved only when loadIncludedFiles is true.
        ConfigParameterMapBuilder configParamBuilder = new ConfigParameterMapBuilder(basePath);
        ConfigParameterMap newParams = configParamBuilder.build(elCoreConfig, baseParameters, getLoadIncludedFiles());
        coreConfig.setParameters(newParams);

        // Load Keystore provider registry
        if (getLoadKeystores()) {
            try {
                KeystoreProviderRegistryBuilder ksRegistryBuilder = new KeystoreProviderRegistryBuilder(basePath);
                // The registry builder starts from the working config's current registry. A
                // failure is logged and rethrown, so nothing is returned for this element.
                KeystoreProviderRegistry keystoreProviderRegistry = ksRegistryBuilder.build(elCoreConfig, coreConfig
                        .getKeystoreProviderRegistry());
                coreConfig.setKeystoreProviderRegistry(keystoreProviderRegistry);
            } catch (SSOException e) {
                log.error("Error building/loading keystores", e);
                throw e;
            }
        }

        // Initialize cookie manager for CoreConfig using configuration parameters
        if (getInitializeCookieManager()) {
            // Runs only after the new parameter map and keystore registry have been set on the
            // config.
            coreConfig.initializeCookieManager();
        }

        if (getInstantiateRemoteDataClient()) {
            // Instantiate remote data provider
            coreConfig.getRemoteDataClient();
        }

        return coreConfig;
    }

    public boolean getValidateLocalName() {
        return validateLocalName;
    }

    public void setValidateLocalName(boolean validateLocalName) {
        this.validateLocalName = validateLocalName;
    }

    public boolean getLoadIncludedFiles() {
        return loadIncludedFiles;
    }

    /**
     * When false, include elements in the parameter section are skipped entirely.
     */
    public void setLoadIncludedFiles(boolean loadIncludedFiles) {
        this.loadIncludedFiles = loadIncludedFiles;
    }

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public boolean getInitializeCookieManager() {
        return initializeCookieManager;
    }

    public void setInitializeCookieManager(boolean initializeCookieManager) {
        this.initializeCookieManager = initializeCookieManager;
    }

    public boolean getLoadKeystores() {
        return loadKeystores;
    }

    public void setLoadKeystores(boolean loadKeystores) {
        this.loadKeystores = loadKeystores;
    }

    public boolean getInstantiateRemoteDataClient() {
        return instantiateRemoteDataClient;

    }

    public void setInstantiateRemoteDataClient(boolean instantiateRemoteDataClient) {
        this.instantiateRemoteDataClient = instantiateRemoteDataClient;
    }

}
