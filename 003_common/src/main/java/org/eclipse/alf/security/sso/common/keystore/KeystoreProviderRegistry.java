package org.eclipse.alf.security.sso.common.keystore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.util.StringHelper;

/**
 * A registry of keystore providers by keystore provider id.
 */
public class KeystoreProviderRegistry implements Cloneable {

    private static final Logger log = Logger.getLogger(KeystoreProviderRegistry.class);
    
    /**
     * Keyed by provider id, so at most one provider is held per id.
     */
    private Map<String, KeystoreProvider> registry;

    /**
     * Constructor
     */
    public KeystoreProviderRegistry() {
        this.registry = new HashMap<String, KeystoreProvider>();
        reset();
    }

    /**
     * Clone constructor
     * 
     * @param other
     */
    public KeystoreProviderRegistry(KeystoreProviderRegistry other) {
        this.registry = new HashMap<String, KeystoreProvider>();
        reset();
        if (other != null) {
            // Each provider is cloned, so this registry owns separate provider objects. Their
            // KeyStore objects are still shared with those in other.
            for (String otherKeystoreProviderId : other.registry.keySet()) {
                this.registry.put(otherKeystoreProviderId, (KeystoreProvider) other.getKeystoreProvider(otherKeystoreProviderId).clone());
            }
        }
    }

    /**
     * Constructor
     * 
     * @param ksProvider
     *            A keystore provider to register
     */
    public KeystoreProviderRegistry(KeystoreProvider ksProvider) {
        this.registry = new HashMap<String, KeystoreProvider>();
        reset();
        // ksProvider must not be null. It is stored under its id at this moment; changing the id
        // later does not re-key the entry.
        this.registry.put(ksProvider.getId(), ksProvider);
    }

    /**
     * Reset the registry to defaults.
     */
    public void reset() {
        // The map is replaced rather than cleared, so iterators obtained earlier keep walking the
        // old contents.
        this.registry = new HashMap<String, KeystoreProvider>();
    }

    /**
     * Get an entry from the registry
     * 
     * @param keystoreId
     *            The keystore id to look for
     * @return The registry entry or null if not found
     */
    public KeystoreProvider getKeystoreProvider(String keystoreId) {
        // Blank ids never match, even if a provider was stored under a blank id.
        if (StringHelper.isBlank(keystoreId)) {
            return null;
        }
        return this.registry.get(keystoreId);
    }

    /**
     * @return The size of the keystore provider registry
     */
    public int size() {
        return this.registry.size();
    }

    /**
     * Get an iterator over the keystore providers' ids
     * 
     * @return An iterator of keystore provider ids
     */
    public Iterator<String> keyStoreProviderIdIterator() {
        // Backed by the HashMap: the order is unspecified, and changing the registry while
        // iterating may throw ConcurrentModificationException.
        return this.registry.keySet().iterator();
    }

    public Iterator<KeystoreProvider> keyStoreProviderIterator() {
        return this.registry.values().iterator();
    }

    /**
     * Register a single keystore provider. If the registry already contains a
     * provider with the same id, that provider will be replaced only if the
     * new one holds a keystore.
     * 
     * @param otherKeystoreProvider
     *            The keystore provider to register
     */
    public void put(KeystoreProvider otherKeystoreProvider) {
        if (otherKeystoreProvider != null) {
            // A new id is always added, even without a keystore. An existing id is replaced only
            // by a provider that holds a keystore, so an unloaded provider never displaces an
            // existing entry.
            KeystoreProvider oldKeystoreProvider = this.registry.get(otherKeystoreProvider.getId());
            if (oldKeystoreProvider != null) {
                if (otherKeystoreProvider.getKeystore() == null) {
                    if (log.isDebugEnabled()) {
                        log.debug("New keystore provider doesn't contain valid keystore. Add skipped");
                    }
                }
                else {
                    this.registry.put(otherKeystoreProvider.getId(), otherKeystoreProvider);
                    if (log.isDebugEnabled()) {
                        log.debug("Replacing keystore: " + otherKeystoreProvider.getId());
                    }
                }
            }
            else {
                this.registry.put(otherKeystoreProvider.getId(), otherKeystoreProvider);
                if (log.isDebugEnabled()) {
                    log.debug("Adding keystore provider \"" + otherKeystoreProvider.getId() + "\"to the keystore provider registry");
                }
            }
        }
    }

    /**
     * Adds the content of the given keystore provider registry to this registry.
     * Each provider is registered as by {@link #put(KeystoreProvider)}.
     * 
     * @param keystoreProviderReg
     */
    public void put(KeystoreProviderRegistry keystoreProviderReg) {
        // Null or empty input leaves this registry unchanged.
        if (keystoreProviderReg == null || keystoreProviderReg.isEmpty()) {
            return;
        }
        // Merged providers are added by reference, not cloned.
        for (KeystoreProvider otherProvider : keystoreProviderReg.registry.values()) {
            put(otherProvider);
        }
    }

    /**
     * @return True if empty
     */
    public boolean isEmpty() {
        return this.registry.isEmpty();
    }

    @Override
    public Object clone() {
        return new KeystoreProviderRegistry(this);
    }

    @Override
    public String toString() {
        if (this.registry != null) {
            return this.registry.toString();
        }
        else {
            return "";
        }
    }
}
