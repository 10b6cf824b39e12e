package org.eclipse.alf.security.sso.common.keystore;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.util.FileIOHelper;
import org.eclipse.alf.security.sso.common.util.StringHelper;

/**
 * A provider managing the KeyStore API
 */
public class KeystoreProvider implements Cloneable {

    private static final Logger log = Logger.getLogger(KeystoreProvider.class);

    protected static final boolean AUTOLOAD_DEFAULT = true;
    
    private String id;
    
    private KeyStore keystore;

    private String keystoreType;

    private Scope keystoreScope;

    private String keystoreFile;

    private String keystorePassword;

    /**
     * The possible scopes keystores can have
     */
    public enum Scope {
        SERVICE, GLOBAL;
    }

    /**
     * Create a new provider with default settings
     */
    public KeystoreProvider() {
        reset();
    }

    /**
     * Clone constructor
     * 
     * @param other
     */
    public KeystoreProvider(KeystoreProvider other) {
        // Fields are copied one by one. The KeyStore object itself is shared with other, so
        // entries changed on it are seen by both. A later loadKeystore on one provider replaces
        // only that provider's reference.
        reset();
        // A null other leaves the defaults from reset().
        if (other != null) {
        	id = other.id;
            keystore = other.keystore;
            keystoreType = other.keystoreType;
            keystoreScope = other.keystoreScope;
            keystoreFile = other.keystoreFile;
            keystorePassword = other.keystorePassword;
        }
    }

    /**
     * Create a new keystore provider from a given KeyStore object
     * 
     * @param keystore
     *            The keystore object to use
     */
    public KeystoreProvider(KeyStore keystore) {
        reset();
        // Only the keystore is set; type, file and password stay null. This form is for a KeyStore
        // that is already loaded.
        this.keystore = keystore;
    }

    /**
     * Create a new keystore provider with the given settings; the keystore
     * is not loaded
     * 
     * @param keystoreType
     *            The keystore type
     * @param keystoreFile
     *            The keystore file (may be a path)
     * @param keystorePassword
     *            The keystore password
     */
    public KeystoreProvider(String keystoreType, String keystoreFile, String keystorePassword) {
        reset();
        this.keystoreType = keystoreType;
        this.keystoreScope = Scope.SERVICE;
        this.keystoreFile = keystoreFile;
        this.keystorePassword = keystorePassword;
    }

    /**
     * Reset the keystore manager back to defaults
     */
    public void reset() {
    	// Defaults: id "default", scope SERVICE, everything else null.
    	this.id = "default";
        this.keystore = null;
        this.keystoreType = null;
        this.keystoreScope = Scope.SERVICE;
        this.keystoreFile = null;
        this.keystorePassword = null;
    }

    /**
     * Load the given keystore data using current settings
     * 
     * @throws SSOException
     */
    public void loadKeystore() throws SSOException {
        // No overrides and no base path, so only the current settings decide the type, file and
        // password.
        loadKeystore(null, null, null, null);
    }

    /**
     * Load the given keystore data using current settings
     * 
     * @param basePath
     *            The path to use as base to the keystore file
     * @throws SSOException
     */
    public void loadKeystore(String basePath) throws SSOException {
    	loadKeystore(basePath, null, null, null);
    }

    /**
     * Load the given keystore data from the given location (e.g. a file on the
     * local file system) using the given options. Blank options fall back to
     * the current settings.
     * 
     * @param basePath
     *            The path to use as base to the keystore file
     * @param keystoreType
     *            The keystore type (may be null)
     * @param keystoreFile
     *            The keystore file (may be a path; may be null)
     * @param keystorePassword
     *            The keystore password (may be null)
     * @throws SSOException
     */
    private void loadKeystore(String basePath, String keystoreType, String keystoreFile, String keystorePassword) throws SSOException {
        // Blank arguments fall back to the fields. The fields are never updated from the
        // arguments.
        if(StringHelper.isBlank(keystoreType)) {
            keystoreType = this.keystoreType;
        }
        if(StringHelper.isBlank(keystoreFile)) {
            keystoreFile = this.keystoreFile;
        }
        if(StringHelper.isBlank(keystorePassword)) {
            keystorePassword = this.keystorePassword;
        }
        
        // create keystore instance
        keystore = null;
        // The field was cleared just above. From here on, a failure leaves either null or the new,
        // unloaded instance; the previously loaded keystore is gone in both cases.
        try {
            keystore = KeyStore.getInstance(keystoreType);
        }
        catch(KeyStoreException e) {
            String errorMessage = "Error creating keystore instance";
            log.error(errorMessage, e);
            throw new SSOException(errorMessage, e);
        }

        // open keystore file
        InputStream is = FileIOHelper.loadResource(basePath, keystoreFile);
        // loadResource gives null when the file cannot be opened; this is reported as
        // SSOException.
        if(is == null) {
            String errorMessage = "Error opening keystore file from location \"" + keystoreFile + "\"";
            log.error(errorMessage);
            throw new SSOException(errorMessage);
        }
        
        // load keystore data
        try {
            // A null password at this point throws NullPointerException here, which the generic
            // catch below reports as SSOException.
            keystore.load(is, keystorePassword.toCharArray());
        }
        catch(IOException e) {
            String errorMessage = "Error loading keystore data from \"" + keystoreFile + "\":" + e.getMessage();
            log.error(errorMessage, e);
            throw new SSOException(errorMessage, e);
        }
        catch(NoSuchAlgorithmException e) {
            String errorMessage = "Error loading keystore data from \"" + keystoreFile + "\":" + e.getMessage();
            log.error(errorMessage, e);
            throw new SSOException(errorMessage, e);
        }
        catch(CertificateException e) {
            String errorMessage = "Error loading keystore data from \"" + keystoreFile + "\":" + e.getMessage();
            log.error(errorMessage, e);
            throw new SSOException(errorMessage, e);
        }
        catch(Exception e) {
            String errorMessage = "Error loading keystore data from \"" + keystoreFile + "\":" + e.getMessage();
            log.error(errorMessage, e);
            throw new SSOException(errorMessage, e);
        }
        finally {
            // The stream is closed on every path. A close failure is only logged, so an already
            // loaded keystore stays in place.
            try {
                if(is != null) {
                    is.close();
                }
            }
            catch(IOException e) {
                log.error("Keystore file from \"" + keystoreFile + "\" failed to close properly");
            }
        }
        if(keystore == null) {
            String errorMessage = "Keystore file from \"" + keystoreFile + "\" failed to load";
            log.error(errorMessage);
            throw new SSOException(errorMessage);
        }
    }

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

    /**
	 * @return the keystore
	 */
    public KeyStore getKeystore() {
        return keystore;
    }

    /**
	 * @param keystore
	 *            the keystore to set
	 */
    public void setKeystore(KeyStore keystore) {
        this.keystore = keystore;
    }

    public String getKeystoreFile() {
        return keystoreFile;
    }

    public void setKeystoreFile(String keystoreFile) {
        this.keystoreFile = keystoreFile;
    }

    public String getKeystorePassword() {
        return keystorePassword;
    }

    public void setKeystorePassword(String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }

    public String getKeystoreType() {
        return keystoreType;
    }

    public void setKeystoreType(String keystoreType) {
        this.keystoreType = keystoreType;
    }

    public Scope getKeystoreScope() {
        return keystoreScope;
    }

    public void setKeystoreScope(Scope keystoreScope) {
        this.keystoreScope = keystoreScope;
    }

    /**
     * Copies through the clone constructor rather than super.clone(), so the KeyStore object is
     * shared with the clone.
     */
    @Override
    public Object clone() {
        return new KeystoreProvider(this);
    }

    @Override
    public String toString() {
    	String scope = null;
    	if(this.keystoreScope == Scope.SERVICE) {
    		scope = "service";
    	}
    	else if(this.keystoreScope == Scope.GLOBAL) {
    		scope = "global";
    	}
    	else {
    		scope = "unknown";
    	}
        return this.id + "/" + scope + "@" + this.keystoreFile;
    }

}
