/*
 * Turns the child elements of one XML element into a map of named configuration parameters,
 * optionally layered onto an existing map. The overloads all end in the three-argument build,
 * which walks the children once in document order. Secret elements are parsed and rewritten in
 * place as ordinary parameter elements, and parameter elements become text-valued or
 * element-valued entries. Include elements pull in every parameter of a separately built
 * CoreConfig, loaded against the same basePath this builder was given. A failure on a single child
 * is logged and only that child is skipped; the rest of the build continues.
 */
package org.eclipse.alf.security.sso.common.http.configuration.builder;

import java.util.Iterator;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.http.configuration.ConfigParameter;
import org.eclipse.alf.security.sso.common.http.configuration.ConfigParameterMap;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfig;
import org.eclipse.alf.security.sso.common.http.configuration.EncryptedSettingCryptoProvider;
import org.eclipse.alf.security.sso.common.util.StringHelper;
import org.eclipse.alf.security.sso.common.util.XMLHelper;

/**
 * Creates config parameter map based on OMElement input.
 * 
 * Example:
 * 
 * {@code
 * <parameter name="PARAM_NAME_1" Type="TYPE">VALUE1</parameter>
 * <plugin:parameter name="PARAM_2_ALT" Type="TYPE2">VALUE2</plugin:parameter>
 * }
 *
 */
public class ConfigParameterMapBuilder {

    private static final Logger log = Logger.getLogger(ConfigParameterMapBuilder.class);

    /**
     * Config setting local name.
     */
    public static final String CONFIG_SETTING_LN = "parameter";

    /**
     * Secret config setting local name.
     */
    public static final String CONFIG_SECRET_PARAM_LN = "SecretSetting";

    /**
     * Config parameter name attribute.
     */
    public static final String CONFIG_PARAM_NAME_ATTR = "name";

    /**
     * Alternative config parameter name attribute.
     */
    public static final String CONFIG_PARAM_NAMEALT_ATTR = "Name";

    /**
     * Config parameter Type attribute.
     */
    public static final String CONFIG_PARAM_TYPE_ATTR = "Type";

    /**
     * Base path handed to the nested CoreConfigBuilder when an include element is resolved; left
     * null by the no-argument constructor and passed on as it is.
     */
    protected String basePath = null;

    public ConfigParameterMapBuilder() {
    }

    public ConfigParameterMapBuilder(String basePath) {

        this.basePath = basePath;
    }

    /**
     * Starts from an empty map and resolves include elements.
     */
    public ConfigParameterMap build(OMElement el) {
        return build(el, null);
    }

    /**
     * Resolves include elements; a null baseParams means a new empty map is created.
     */
    public ConfigParameterMap build(OMElement el, ConfigParameterMap baseParams) {
        return build(el, baseParams, true);
    }

    /**
     * Loads config parameters to map from OMElement.
     * 
     * @param el
     * @param baseParams
     *            parameters used as base
     * @param loadIncludes
     *            - allows to specify whether include statements should be resolved when loading
     * @return new config parameter map
     */
    public ConfigParameterMap build(OMElement el, ConfigParameterMap baseParams, boolean loadIncludes) {

        if (log.isTraceEnabled()) {
            log.trace("Building config parameters map");
        }

        // With a non-null baseParams, that same instance is filled and returned, so the caller's
        // map is modified in place.
        ConfigParameterMap retVal = null;
        if (baseParams == null) {
            retVal = new ConfigParameterMap();
        } else {
            retVal = baseParams;
        }

        // A null iterator leaves the result as the base map, or empty if there was none.
        Iterator<OMElement> iterator = el.getChildElements();
        if (iterator != null) {
            while (iterator.hasNext()) {
                OMElement currentElement = iterator.next();

                // On a parse failure the child is skipped outright, so it is neither stored as a
                // parameter nor checked as an include.
                if (currentElement.getLocalName().equals(CONFIG_SECRET_PARAM_LN)) {
                    String value = null;
                    SecretElementBuilder secretElementBuilder = new SecretElementBuilder();
                    try {
                        value = secretElementBuilder.parse(currentElement);
                    } catch (SSOException e) {
                        String errorMessage = "Failed to parse secret element. Skipping parameter. XML: \""
                                + currentElement.toString();
                        log.error(errorMessage, e);
                        continue;
                    }
                    // Change OM element
                    currentElement.setLocalName(CONFIG_SETTING_LN);
                    // The rewrite mutates the caller's document tree. Because the local name is
                    // now the parameter name, the check just below handles this element in the
                    // same loop pass, including its name and Type attributes.
                    currentElement.setText(StringHelper.toNotNullString(value));
                }

                if (currentElement.getLocalName().equals(CONFIG_SETTING_LN)) {
                    ConfigParameter parameter = new ConfigParameter();
                    parameter.setElement(currentElement);

                    // The lowercase "name" attribute wins; "Name" is only read when it is blank.
                    // For example, name="  " with Name="port" yields "port". If both are blank,
                    // the element is dropped without logging.
                    String name = XMLHelper.getAttribute(currentElement, CONFIG_PARAM_NAME_ATTR);
                    if (StringHelper.isBlank(name)) {
                        name = XMLHelper.getAttribute(currentElement, CONFIG_PARAM_NAMEALT_ATTR);
                        if (StringHelper.isBlank(name)) {
                            continue;
                        }
                    }

                    // Trimmed, so name=" port " and name="port" both produce the key "port".
                    parameter.setName(name.trim());

                    // An absent Type leaves declaredType null, which later means no decryption and
                    // a plain text value.
                    String declaredType = XMLHelper.getAttribute(currentElement, CONFIG_PARAM_TYPE_ATTR);
                    if (declaredType != null) {
                        declaredType = declaredType.trim();
                    }
                    parameter.setDeclaredType(declaredType);

                    // Only the first child element becomes the value; any further child elements
                    // are ignored, and so is any text beside them.
                    OMElement parameterValue = null;
                    Iterator<OMElement> it = currentElement.getChildElements();
                    if (it != null) {
                        if (it.hasNext()) {
                            parameterValue = it.next();
                        }
                    }
                    if (parameterValue != null) {
                        parameter.setValue(parameterValue);
                        parameter.setType(ConfigParameter.ConfigParamType.OMELEMENT);
                    } else {
                        // Text values are trimmed before they are decrypted or stored.
                        String value = currentElement.getText().trim();

                        // Perform decryption
                        if ("htf:encstring".equals(declaredType)) {
                            // Decryption runs only when the trimmed Type is exactly
                            // "htf:encstring", compared case-sensitively. If decryption throws,
                            // the parameter is never added, so any entry of the same name already
                            // in the map keeps its earlier value.
                            EncryptedSettingCryptoProvider configCrypto = EncryptedSettingCryptoProvider.getInstance();
                            try {
                                value = configCrypto.decrypt(value);
                            } catch (Exception e) {
                                log.error("Error decrypting encrypted data: " + e.getMessage(), e);
                                continue;
                            }
                        }

                        parameter.setValue(value);
                        parameter.setType(ConfigParameter.ConfigParamType.TEXT);
                    }

                    retVal.addOrReplaceParameter(parameter);
                    // Skips the include check, so a parameter element is never treated as an
                    // include.
                    continue;
                }

                // With loadIncludes false, include elements are ignored just like any other
                // unrecognised child.
                if (loadIncludes && currentElement.getLocalName().equals(CoreConfigBuilder.INCLUDE_LN)) {
                    String includeFilename = XMLHelper.getAttribute(currentElement, CoreConfigBuilder.ATTR_FILE_LN);
                    // An include element with a blank or missing file attribute is ignored
                    // silently.
                    if (StringHelper.isNotBlank(includeFilename)) {
                        // Load include and merge with current parameters
                        CoreConfigBuilder tempCoreConfigBuilder = new CoreConfigBuilder(basePath);
                        // The nested builder does not follow includes, so resolution stops one
                        // level deep and cannot loop. Keystores, the cookie manager and the remote
                        // client are also skipped, because only the included parameters are copied
                        // out.
                        tempCoreConfigBuilder.setLoadIncludedFiles(false);
                        tempCoreConfigBuilder.setInitializeCookieManager(false);
                        tempCoreConfigBuilder.setInstantiateRemoteDataClient(false);
                        tempCoreConfigBuilder.setLoadKeystores(false);

                        try {
                            // CoreConfigBuilder.build returns null when the resource cannot be
                            // loaded or the root element is not CoreConfig. It throws SSOException
                            // on stream or parse errors. Both cases are logged, and the outer
                            // build carries on without that file.
                            CoreConfig tempCoreConfig = tempCoreConfigBuilder.build(includeFilename);
                            if (tempCoreConfig != null) {
                                Iterator<ConfigParameter> it = tempCoreConfig.getAllParameters();
                                if (it != null) {
                                    while (it.hasNext()) {
                                        ConfigParameter parameter = it.next();
                                        // Included parameters are added at the point where the
                                        // include appears, before any later sibling elements are
                                        // processed.
                                        retVal.addOrReplaceParameter(parameter);
                                    }
                                }
                            } else {
                                log.error("Failed to load include file: \"" + includeFilename + "\"");
                            }
                        } catch (SSOException e) {
                            log.error("Failed to load sub-configuration: \"" + includeFilename + "\"");
                        }
                    }
                }

            }
        }

        return retVal;
    }
}
