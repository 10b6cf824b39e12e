/*
 * Points at one private key in a KeystoreProvider's keystore by alias and optional key password,
 * and fetches it on demand. The constructor requires a provider and an alias. getPrivateKey reads
 * the provider's current KeyStore on each call, so it sees whatever was loaded or set on the
 * provider at that moment.
 */
package org.eclipse.alf.security.sso.common.keystore;

import java.beans.ConstructorProperties;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;

import lombok.NonNull;

import org.apache.log4j.Logger;

public class PrivateKeyReference {
    private static final Logger log = Logger.getLogger(PrivateKeyReference.class);
    
    @NonNull
    private KeystoreProvider keystoreProvider;
    
    @NonNull
    private String keyAlias;
    
    private String keyPassword;

    /**
     * Returns null rather than throwing when there is no provider or keystore, when the key cannot
     * be recovered, or when the alias holds something other than a private key.
     */
    public PrivateKey getPrivateKey() {
        if (this.keystoreProvider == null)
            return null;
        KeyStore ks = this.keystoreProvider.getKeystore();
        if (ks == null)
            return null;

        Key key = null;
        try {
            // A null key password falls back to the provider's keystore password; an empty key
            // password is used as given.
            key = ks.getKey(this.keyAlias, this.keyPassword == null ? this.keystoreProvider.getKeystorePassword().toCharArray() : this.keyPassword.toCharArray());
        }
        catch(UnrecoverableKeyException e) {
            log.error("Cannot extract key: " + e.getMessage(), e);
            return null;
        }
        catch(KeyStoreException e) {
            log.error("Cannot extract key: " + e.getMessage(), e);
            return null;
        }
        catch(NoSuchAlgorithmException e) {
            log.error("Cannot extract key: " + e.getMessage(), e);
            return null;
        }
        // The instanceof test also rejects null, which KeyStore.getKey returns for an unknown
        // alias, and rejects keys that are not private keys.
        if (!(key instanceof PrivateKey)) {
            log.error("Key is not a private key");
            return null;
        }
        return (PrivateKey) key;
    }

    /**
     * Leaves every field null; getPrivateKey then returns null at its first check.
     */
    private PrivateKeyReference() {
    }

    @ConstructorProperties({"keystoreProvider", "keyAlias", "keyPassword"})
    public PrivateKeyReference(@NonNull KeystoreProvider keystoreProvider, @NonNull String keyAlias, String keyPassword) {
        // Explicit checks enforce the NonNull contract on provider and alias; keyPassword may be
        // null.
        if (keystoreProvider == null) throw new NullPointerException("keystoreProvider");
        if (keyAlias == null) throw new NullPointerException("keyAlias");
        this.keystoreProvider = keystoreProvider;
        this.keyAlias = keyAlias;
        this.keyPassword = keyPassword;
    }

    @NonNull
    public KeystoreProvider getKeystoreProvider() {
        return this.keystoreProvider;
    }

    @NonNull
    public String getKeyAlias() {
        return this.keyAlias;
    }

    public String getKeyPassword() {
        return this.keyPassword;
    }
}
