/*
 * Builds a KeystoreProvider from a KeyStore XML element and loads its keystore. build accepts the
 * element itself or a parent, expands system properties in each attribute, decrypts the password
 * attribute, then sets id, type, scope and file, with defaults for blank values. The password
 * comes from the first source that yields one: a named CallbackHandler class, then a named system
 * property, then the plain attribute. basePath, set by constructor or setter, is used both to
 * resolve the file path and when loading.
 */
package org.eclipse.alf.security.sso.common.keystore.builder;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.SSOConfigSecretDataCallback;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.http.configuration.EncryptedSettingCryptoProvider;
import org.eclipse.alf.security.sso.common.keystore.KeystoreProvider;
import org.eclipse.alf.security.sso.common.util.FileIOHelper;
import org.eclipse.alf.security.sso.common.util.SSOHelper;
import org.eclipse.alf.security.sso.common.util.StringHelper;
import org.eclipse.alf.security.sso.common.util.XMLHelper;

public class KeystoreProviderBuilder {

    private static final Logger log = Logger.getLogger(KeystoreProviderBuilder.class);

    public static final String KEYSTORE_LN = "KeyStore";

    public static final String KEYSTORE_ID_ATTR = "id";

    public static final String KEYSTORE_SCOPE_ATTR = "scope";

    public static final String KEYSTORE_TYPE_ATTR = "type";

    public static final String KEYSTORE_FILE_ATTR = "file";

    public static final String KEYSTORE_PASSWORD_ATTR = "password";

    /**
     * Names a system property that holds the password; it is consulted only if the callback
     * attribute yields none.
     */
    public static final String KEYSTORE_PASSWORDPROP_ATTR = "passwordPropertyName";

    /**
     * Fully qualified name of a CallbackHandler class with a no-argument constructor; it is the
     * first password source tried.
     */
    public static final String KEYSTORE_PASSWORDCB_ATTR = "passwordCallback";

    /**
     * Used when the id attribute is blank, matching the id that KeystoreProvider.reset assigns.
     */
    public static final String KEYSTORE_ID_DEFAULT = "default";

    public static final String KEYSTORE_SCOPE_SERVICE = "service";

    public static final String KEYSTORE_SCOPE_GLOBAL = "global";

    /**
     * Base directory passed to FileIOHelper when resolving the keystore file and passed again to
     * loadKeystore; it stays null with the no-argument constructor.
     */
    protected String basePath;

    public KeystoreProviderBuilder() {

    }

    public KeystoreProviderBuilder(String basePath) {
        this.basePath = basePath;
    }

    /**
     * Construct a keystore keystoreProvider definition from the XML snippet
     * contained within the element.
     * 
     * @param element
     *            A KeyStore XML element, or an element containing one
     * @return A KeystoreProvider object representing the information in the
     *         KeyStore XML element
     * @throws SSOException
     */
    public KeystoreProvider build(OMElement element) throws SSOException {
        // Delegates with no base provider, so build creates a fresh KeystoreProvider.
        return build(element, null);
    }

    /**
     * Construct a keystore keystoreProvider definition from the XML snippet
     * contained within the element and apply on the given base
     * configuration.
     * 
     * @param element
     *            A KeyStore XML element, or an element containing one
     * @param baseKeystoreProvider
     *            The base keystore keystoreProvider configuration to apply
     *            changes to (may be null; if so a new keystore keystoreProvider
     *            instance will be created)
     * @return A KeystoreProvider containing the information in the KeyStore XML
     *         element
     * @throws SSOException
     */
    public KeystoreProvider build(OMElement element, KeystoreProvider baseKeystoreProvider) throws SSOException {

        // A null element throws IllegalArgumentException, not SSOException.
        if (element == null) {
            throw new IllegalArgumentException("Element cannot be null");
        }

        OMElement keystoreElem = null;
        // Takes the KeyStore element itself or the first child with that name; when neither exists
        // keystoreElem stays null.
        if (element.getLocalName().equals(KEYSTORE_LN)) {
            keystoreElem = element;
        }
        else {
            keystoreElem = element.getFirstChildWithName(new QName(KEYSTORE_LN));
        }

        KeystoreProvider keystoreProvider;
        // A given base provider is changed in place and returned, not copied.
        if (baseKeystoreProvider == null) {
            keystoreProvider = new KeystoreProvider();
        }
        else {
            keystoreProvider = baseKeystoreProvider;
        }

        // Without a KeyStore element the provider comes back untouched and nothing is loaded.
        if (keystoreElem != null) {
            // Clears any base settings, including the password, so only values from this element
            // apply; the password check near the end relies on this.
            keystoreProvider.reset();

            String ksId = XMLHelper.getAttribute(keystoreElem, KEYSTORE_ID_ATTR);
            String ksType = XMLHelper.getAttribute(keystoreElem, KEYSTORE_TYPE_ATTR);
            String ksScope = XMLHelper.getAttribute(keystoreElem, KEYSTORE_SCOPE_ATTR);
            String ksFile = XMLHelper.getAttribute(keystoreElem, KEYSTORE_FILE_ATTR);
            String ksPassword = XMLHelper.getAttribute(keystoreElem, KEYSTORE_PASSWORD_ATTR);
            String ksPasswordProp = XMLHelper.getAttribute(keystoreElem, KEYSTORE_PASSWORDPROP_ATTR);
            String ksPasswordCB = XMLHelper.getAttribute(keystoreElem, KEYSTORE_PASSWORDCB_ATTR);

            // The first expansion resolves system property references in the raw attributes before
            // the password is decrypted.
            ksId = SSOHelper.expandSystemProperties(ksId);
            ksType = SSOHelper.expandSystemProperties(ksType);
            ksScope = SSOHelper.expandSystemProperties(ksScope);
            ksFile = SSOHelper.expandSystemProperties(ksFile);
            ksPassword = SSOHelper.expandSystemProperties(ksPassword);
            ksPasswordProp = SSOHelper.expandSystemProperties(ksPasswordProp);
            ksPasswordCB = SSOHelper.expandSystemProperties(ksPasswordCB);

            EncryptedSettingCryptoProvider configCryptoProvider = EncryptedSettingCryptoProvider.getInstance();
            // If decryption fails the error is only logged, and ksPassword keeps its expanded
            // attribute value.
            try {
                ksPassword = configCryptoProvider.decrypt(ksPassword);
            }
            catch(Exception e) {
                log.error("Keystore load: error decrypting keystore password: " + e.getMessage(), e);
            }
            
            // The second expansion applies to values produced by decryption, so a decrypted
            // password may itself refer to system properties.
            ksId = SSOHelper.expandSystemProperties(ksId);
            ksType = SSOHelper.expandSystemProperties(ksType);
            ksScope = SSOHelper.expandSystemProperties(ksScope);
            ksFile = SSOHelper.expandSystemProperties(ksFile);
            ksPassword = SSOHelper.expandSystemProperties(ksPassword);
            ksPasswordProp = SSOHelper.expandSystemProperties(ksPasswordProp);
            ksPasswordCB = SSOHelper.expandSystemProperties(ksPasswordCB);
            
            if (log.isDebugEnabled()) {
                log.debug("Keystore load: processing keystore config element " + (StringHelper.isNotBlank(ksId) ? "with id=" + ksId : KEYSTORE_ID_DEFAULT));
            }

            // Elements without an id all get the id default, so KeystoreProviderRegistry.put
            // treats them as one entry.
            if (StringHelper.isBlank(ksId)) {
                ksId = KEYSTORE_ID_DEFAULT;
            }

            keystoreProvider.setId(ksId);
            
            // A blank type defaults to JKS, the value later passed to KeyStore.getInstance.
            if (StringHelper.isBlank(ksType)) {
                keystoreProvider.setKeystoreType("JKS");
                if (log.isDebugEnabled()) {
                    log.debug("Using keystore type \"JKS\" (default)");
                }
            }
            else {
                keystoreProvider.setKeystoreType(ksType);
                if (log.isDebugEnabled()) {
                    log.debug("Using keystore type \"" + ksType + "\"");
                }
            }

            // Matching ignores case: GLOBAL or global give Scope.GLOBAL, while blank, service or
            // any other text, such as local, give Scope.SERVICE.
            if (StringHelper.isBlank(ksScope)) {
                keystoreProvider.setKeystoreScope(KeystoreProvider.Scope.SERVICE);
                if (log.isDebugEnabled()) {
                    log.debug("Using keystore scope \"service\" (default)");
                }
            }
            else {
                if (ksScope.equalsIgnoreCase(KEYSTORE_SCOPE_SERVICE)) {
                    keystoreProvider.setKeystoreScope(KeystoreProvider.Scope.SERVICE);
                    if (log.isDebugEnabled()) {
                        log.debug("Using keystore scope \"service\"");
                    }
                }
                else if (ksScope.equalsIgnoreCase(KEYSTORE_SCOPE_GLOBAL)) {
                    keystoreProvider.setKeystoreScope(KeystoreProvider.Scope.GLOBAL);
                    if (log.isDebugEnabled()) {
                        log.debug("Using keystore scope \"global\"");
                    }
                }
                else {
                    keystoreProvider.setKeystoreScope(KeystoreProvider.Scope.SERVICE);
                    if (log.isDebugEnabled()) {
                        log.debug("Using keystore scope \"service\" (unrecognized)");
                    }
                }
            }

            // The resolved path is stored, and loadKeystore later passes basePath to
            // FileIOHelper.loadResource together with it.
            ksFile = FileIOHelper.resolveFilepath(this.basePath, ksFile);
            keystoreProvider.setKeystoreFile(ksFile);
            if (log.isDebugEnabled()) {
                log.debug("Using keystore file \"" + ksFile + "\"");
            }

            // Sources are tried in order (callback, system property, plain attribute), and
            // passwordAquired stops later sources once one succeeds.
            boolean passwordAquired = false;
            if (StringHelper.isNotBlank(ksPasswordCB)) {
                CallbackHandler cbHandler = null;

                // The handler class is loaded through this class's loader and built with its
                // no-argument constructor. A missing class, a failing constructor or a class that
                // is not a CallbackHandler logs an error and makes build return null instead of
                // throwing.
                ClassLoader classLoader = this.getClass().getClassLoader();
                Class cbClass;
                if (log.isDebugEnabled()) {
                    log.debug("loading class : " + ksPasswordCB);
                }
                try {
                    cbClass = null;
                    cbClass = classLoader.loadClass(ksPasswordCB);
                    if (cbClass == null) {
                        log.error("Failed to load class \"" + ksPasswordCB + "\" : class not found");
                        return null;
                    }
                    cbHandler = (CallbackHandler) cbClass.newInstance();
                }
                catch(ClassNotFoundException e) {
                    log.error("Failed to load class \"" + ksPasswordCB + "\" : class not found");
                    return null;
                }
                catch(Exception e) {
                    log.error("Error while trying to load class \"" + ksPasswordCB + "\"", e);
                    return null;
                }

                Callback[] callbacks = new Callback[1];
                // The secret callback is keyed by the keystore id.
                callbacks[0] = new SSOConfigSecretDataCallback(ksId, 1);
                try {
                    // Handler failures are only logged; the secret is still read below, and a null
                    // secret falls through to the system property source.
                    cbHandler.handle(callbacks);
                }
                catch(IOException e) {
                    log.error("Failed to extract password from callback", e);
                }
                catch(UnsupportedCallbackException e) {
                    String msg = "Unsupported callback exception was caught while handling keystore password callback";
                    log.error(msg, e);
                }

                // Retrieve the password via a reference in the config callback
                String pass = ((SSOConfigSecretDataCallback) callbacks[0]).getSecret();
                if (pass != null) {
                    keystoreProvider.setKeystorePassword(pass);
                    passwordAquired = true;
                    if (log.isDebugEnabled()) {
                        log.debug("Set password returned from callback class \"" + ksPasswordCB + "\"");
                    }
                }
                else {
                    if (log.isDebugEnabled()) {
                        log.debug("Callback class did not return a valid password");
                    }
                }
            }

            // Try to acquire password via system property
            if (!passwordAquired && StringHelper.isNotBlank(ksPasswordProp)) {
                try {
                    // An unset property gives null and a SecurityException is logged; in both
                    // cases the plain attribute stays as the fallback.
                    String pass = System.getProperty(ksPasswordProp);
                    if (pass != null) {
                        keystoreProvider.setKeystorePassword(pass);
                        passwordAquired = true;
                        if (log.isDebugEnabled()) {
                            log.debug("Password set from system property");
                        }
                    }
                }
                catch(SecurityException e) {
                    log.error("Security exception caught while trying to access system property");
                }
            }

            // Try to acquire password via plain text, if none of the alternative
            // methods worked
            if (!passwordAquired && StringHelper.isBlank(keystoreProvider.getKeystorePassword())) {
                keystoreProvider.setKeystorePassword(ksPassword);
                passwordAquired = true;
                if (log.isDebugEnabled()) {
                    log.debug("Password set from plain text attribute value");
                }
            }
            
            // Loading happens here, so any SSOException from opening or reading the keystore
            // propagates out of build; a normal return means the provider holds a loaded keystore.
            keystoreProvider.loadKeystore(this.basePath);
        }

        return keystoreProvider;
    }

    public String getBasePath() {
        return this.basePath;
    }

    /**
     * A new basePath affects only later build calls.
     */
    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }
}
