package org.eclipse.alf.security.sso.common.keystore.builder;

import java.util.Iterator;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfig;
import org.eclipse.alf.security.sso.common.http.configuration.builder.CoreConfigBuilder;
import org.eclipse.alf.security.sso.common.keystore.KeystoreProvider;
import org.eclipse.alf.security.sso.common.keystore.KeystoreProviderRegistry;
import org.eclipse.alf.security.sso.common.util.StringHelper;
import org.eclipse.alf.security.sso.common.util.XMLHelper;

/**
 * Builds keystore provider registries.
 */
public class KeystoreProviderRegistryBuilder {
	/**
	 * Shared by all instances; used only for debug and for reporting include files that fail to
	 * load.
	 */
	private static final Logger log = Logger.getLogger(KeystoreProviderRegistryBuilder.class);
	
	/* Base path where subfiles may reside */
	protected String basePath;
	
    /* Whether or not to load included configuration files. */
    protected boolean loadIncludedFiles = true;
    
	/**
	 * With no base path, the base path passed to the nested builders stays null.
	 */
	public KeystoreProviderRegistryBuilder() {
	}

	/**
	 * @param basePath Base path where subfiles may reside
	 */
	public KeystoreProviderRegistryBuilder(String basePath) {
		this.basePath = basePath;
	}
	
    /**
     * Transform an XML element containing keystore provider
     * configuration into a keystore provider registry. Note
     * that if the KEYSTORE element contains references to 
     * include keystore files, the path must be an absolute
     * path, or relative to the given base path.
     * @param element The XML element containing the keystore provider
     *                configuration
     * @return KeystoreProviderRegistry instance
     * @throws SSOException 
     */
    public KeystoreProviderRegistry build(OMElement element) throws SSOException {
    	// With no base registry, a fresh registry is created, filled and returned.
    	return build(element, null);
    }
    
    /**
     * Transform an XML element containing keystore provider
     * configuration into a keystore provider registry. Note
     * that if the KEYSTORE element contains references to 
     * include keystore files, the path must be an absolute
     * path, or relative to the given base path.
     * @param element The XML element containing the keystore provider
     *                configuration
     * @param baseKeystoreProviderRegistry Base keystore provider registry
     * @return KeystoreProviderRegistry instance
     * @throws SSOException 
     */
    @SuppressWarnings("unchecked")
	public KeystoreProviderRegistry build(OMElement element,
    		KeystoreProviderRegistry baseKeystoreProviderRegistry) throws SSOException {
		// The base registry, when given, is filled in place and is the same instance that is
		// returned.
		log.debug("Building keystore provider registry");
		
		if (element == null) {
			throw new IllegalArgumentException("Element cannot be null");
		}
		
		KeystoreProviderRegistry registry = null;
		if (baseKeystoreProviderRegistry != null) {
			/* A base keystore provider registry was given. Use that. */
			registry = baseKeystoreProviderRegistry;
		} else {
			/* Otherwise, create a brand new one. */
			registry = new KeystoreProviderRegistry();	
		}
		
		KeystoreProviderBuilder builder = new KeystoreProviderBuilder(basePath);
		
		// A bare KeyStore element is built as a single provider. Any include children are ignored
		// on this path, even when included files are enabled.
		if (element.getLocalName().equals("KeyStore")) {
			/* The element given was a KeyStore element instead 
			 * of a KeystoreProvider element. Redirect to the 
			 * KeystoreProvider builder class. */
			KeystoreProvider keystoreProvider = builder.build(element);
			// A null provider from the builder is skipped rather than stored.
			if (keystoreProvider != null) {
				registry.put(keystoreProvider);
			}
		} else {
			Iterator<OMElement> it = 
				(Iterator<OMElement>) element.getChildrenWithName(new QName("KeyStore"));
			if (it != null) {
				while (it.hasNext()) {
					OMElement keystoreEl = it.next();
					KeystoreProvider keystoreProvider = builder.build(keystoreEl);
					if (keystoreProvider != null) {
						registry.put(keystoreProvider);
					}
				}
			}
				
			// Included files are read after the inline KeyStore children, so their providers are
			// added last.
			if (loadIncludedFiles) {
				/* load include files - create new CoreConfigBuilder if necessary */
		    	Iterator<OMElement> includeElIt = 
		    		(Iterator<OMElement>) element.getChildrenWithName(new QName("include"));
		    	if (includeElIt != null) {
			    	while (includeElIt.hasNext()) {
			    		OMElement currentEl = includeElIt.next();
			    		String includeFilename = XMLHelper.getAttribute(currentEl, "file");
			    		// An include element without a non-blank "file" attribute is skipped
			    		// silently.
			    		if (StringHelper.isNotBlank(includeFilename)) {
			        		CoreConfigBuilder tempCoreConfigBuilder = new CoreConfigBuilder(basePath);
			    			// The nested builder never follows includes of its own, so includes go
			    			// only one level deep and two files that include each other cannot
			    			// loop.
			    			tempCoreConfigBuilder.setLoadIncludedFiles(false);
			    			/* No need to create cookie manage or remote data client just
			    			 * to load another set of keystores */
			    			tempCoreConfigBuilder.setInitializeCookieManager(false);
			    			tempCoreConfigBuilder.setInstantiateRemoteDataClient(false);
			    			
			    			/* Get the configuration object. If it returns null,
			    			 * then we failed to load the configuration. Log an 
			        		 * error. */
			    			try {
				    			// A file that fails to load is logged and skipped, and the build
				    			// goes on. The caller gets no exception for a bad include.
				    			CoreConfig tempCoreConfig = tempCoreConfigBuilder.build(includeFilename);
				    			if (tempCoreConfig != null) {
				    				KeystoreProviderRegistry keystoreProviderRegistry = tempCoreConfig.getKeystoreProviderRegistry();
				    				
				    				/* Merge the keystore providers from the other
				    				 * config file into the current registry */
				    				registry.put(keystoreProviderRegistry);
				    				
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
		}
		
		return registry;
    }

	/**
	 * @param loadIncludedFiles Whether or not to load included configuration files.
	 */
	public void setLoadIncludedFiles(boolean loadIncludedFiles) {
		this.loadIncludedFiles = loadIncludedFiles;
	}
    
}
