package org.eclipse.alf.security.sso.common.logging;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

/**
 * Hides any log4j configuration on the parent's class path so that each SSO instance can use the
 * log4j.properties in its own config directory.
 */
public class Log4JMaskingClassloader extends ClassLoader {
	
	@SuppressWarnings("unused")
	// private; use the constructor taking a parent class loader
	private Log4JMaskingClassloader() { };
		
	private String configDir = null;
	
	/**
	 * This class will mask any "log4j.properties" or "log4j.xml" in class paths inherited from parent classloader
	 * @param cl the parent classloader
	 * @param configDir the config directory of the particular instance of SSO
	 */
	public Log4JMaskingClassloader(ClassLoader cl, String configDir) {
		super(cl);
		this.configDir = configDir;
	}
	
	/**
	 * if the parameter resource is "log4j.xml" or "log4j.properties", it will return the "log4j.properties" under configDir, if it exists;
	 * else it will return null in order to mask any "log4j.xml" or "log4j.properties" that belongs to parent class loader.
	 * For resource with any other names, it will get the parent's resource  
	 */
	@Override
	public URL getResource(String resource) {
		// Both names resolve to configDir/log4j.properties, and neither ever comes from the
		// parent. A null config dir or a missing file gives null, which means no log4j
		// configuration is found.
		if ("log4j.xml".equals(resource) || "log4j.properties".equals(resource)) {
			if (configDir == null) {
				return null;
			} else {
				String path = configDir + "/log4j.properties";
				File fPath = new File(path);
				if (!fPath.exists()) {
					return null;
				}
				try {
					URI fPathURI = fPath.toURI();
					return fPathURI.toURL();
				} catch (MalformedURLException e) {
					return null;
				}
			}//if
		} else if (getParent() != null) {
			return getParent().getResource(resource);
		} else {
			return null;
		}
	}////getResource(String)
	
}//Log4JMaskingClassloader
