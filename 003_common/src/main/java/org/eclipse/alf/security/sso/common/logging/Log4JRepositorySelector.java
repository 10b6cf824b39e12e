package org.eclipse.alf.security.sso.common.logging;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.RepositorySelector;
import org.apache.log4j.spi.RootLogger;
import org.apache.log4j.xml.DOMConfigurator;
import org.w3c.dom.Document;

/**
 * Custom Repository Selector for Log4j.
 * 
 * See comments on {@link Log4JRepositoryProvider} for more info on 
 * repository providers in Log4j.
 * 
 * See {@link RepositorySelector} for more information on 
 * the interface.
 *
 */
public class Log4JRepositorySelector implements RepositorySelector {
	// this is the default log4j.properties file for this component, which can be
	// accessed via classloader.getResource(DEFAULT_LOG4J_PROPERTIES_FILENAME);
	public static final String DEFAULT_LOG4J_PROPERTIES_FILENAME = "log4j.properties";
	
	/**
	 * CLASSPATH means the file is resolved by the context classloader; FILESYSTEM means it is a
	 * path given to log4j as is.
	 */
	public enum Location{FILESYSTEM, CLASSPATH};
	
	private static boolean initialized = false;
	/**
	 * Guard object passed to LogManager.setRepositorySelector. Log4j requires the same guard for
	 * any later attempt to replace the selector.
	 */
	private static Object mutex = LogManager.getRootLogger();
	
	private static Log4JRepositorySelector theInstance = null;

	/**
	 * @return the singleton instance of Log4JRepositorySelector
	 */
	public static synchronized Log4JRepositorySelector getInstance() {
		if (theInstance == null) {
			theInstance = new Log4JRepositorySelector();
		}
		return theInstance;
	}
	
	/**
	 * Private constructor 
	 */
	private Log4JRepositorySelector() {
	}
	
	/**
	 * One-time initialization of repository selector    
	 * @param log4jRepositoryMap Map of log4j repositories (Key - ClassLoader, Value - LoggerRepository)   
	 * @param log4jPropertiesFile Name of a log4j properties file.
	 * @param loc Location of the property file. This could be CLASSPATH or FILESYSTEM.
	 * When loc is FILESYSTEM, log4jPropertiesFile is a absolute path for the properties file (e.g. d:/temp/log4j.properties)
	 * and cannot be blank;
	 * When loc is CLASSPATH, log4jPropertiesFile should be the relative path to the context classloader.
	 * When loc is CLASSPATH and log4jPropertiesFile is blank, "log4j.properties" is loaded from the classpath.
	 * @param createNewRepository Whether to create a new repository instead of configuring the default one.
	 * @throws Exception
	 */
	public void init(Map<ClassLoader, LoggerRepository> log4jRepositoryMap, String log4jPropertiesFile, Location loc, boolean createNewRepository) throws Exception {
		// Each call configures one repository and registers it under the current thread's context
		// classloader.
		Log4JRepositoryProvider log4jRepositoryProvider = Log4JRepositoryProvider.getInstance();
		
		LoggerRepository repository;
		LoggerRepository defaultLogRepository = null;
		
		/* One-time initialization of repository selector */
		if (!initialized) {
			/* Get the default repository */
			defaultLogRepository = LogManager.getLoggerRepository();
			
			/* Set the repository selector to the current repository selector */
			RepositorySelector repositorySelector = Log4JRepositorySelector.getInstance();
			// The default repository must be read above, before this selector is installed. After
			// this line, LogManager.getLoggerRepository is answered by this selector.
			LogManager.setRepositorySelector(repositorySelector, mutex);
			
			/* Initialize the repository provider */
			log4jRepositoryProvider.init(defaultLogRepository, log4jRepositoryMap);
			
			// Later calls skip installing the selector and reuse the default repository already
			// held by the provider.
			initialized = true;
		} else {
			/* Already initialized. Log repository provider has knowledge of default repo */
			defaultLogRepository = log4jRepositoryProvider.getDefaultRepository();		
		}
		
		/* Create a new repository to support a new classloader */
		if (createNewRepository) {
			// A fresh hierarchy whose root logger starts at Level.ALL, so the level it ends with
			// is left to the configuration file.
			Logger rootLogger = new RootLogger(Level.ALL); 
			repository = new Hierarchy(rootLogger);
		} else {
			// Without a new repository, the shared default is configured by this call and is also
			// mapped to this classloader.
			repository = defaultLogRepository;	
		}
		
		/* Configure repository */
		repository = this.loadLog4jProperties(log4jPropertiesFile, loc, repository);
		
		/* Get the current thread's context classloader */
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		
		/* Put the repository into the map */
		log4jRepositoryProvider.put(repository, cl);
	}//init(String, Location, boolean)

	/**
	 * Configure the given repository from a log4j properties or XML file.
	 * @param log4jPropertiesFile Name of the log4j configuration file
	 * @param loc Location of the configuration file
	 * @param repositoryIn The repository to configure
	 * @return the configured repository
	 * @throws Exception
	 */
	public LoggerRepository loadLog4jProperties(String log4jPropertiesFile, Location loc, LoggerRepository repositoryIn) throws Exception {
		LoggerRepository repository = repositoryIn;
		
		/* Determine if a log4j.properties file is provided */
		String filename = null;
		// A blank name is allowed only for CLASSPATH, where it falls back to log4j.properties. On
		// FILESYSTEM it throws.
		if (log4jPropertiesFile == null || log4jPropertiesFile.trim().length() == 0) {
			/* No property file is provided. Use the default */
			if (loc == Location.FILESYSTEM) {
				throw new Exception("Log4j properties file not specified");
			}
			
			filename = Log4JRepositorySelector.DEFAULT_LOG4J_PROPERTIES_FILENAME;
			loc = Location.CLASSPATH;
		} else {
			filename = log4jPropertiesFile;
		}
		
		/* Determine if the log4j properties is an XML file or a properties file.
		 * The default file is a properties file. */
		boolean isXML = false;
		// True only when the name ends with the lowercase ".xml". For "conf/log4j.xml", length 14,
		// lastIndexOf is 10 = 14 - 4. A name like "log4j.XML" is read as a properties file.
		if (filename.lastIndexOf(".xml") != -1 &&
			filename.lastIndexOf(".xml") == (filename.length() - 4)) {
			isXML = true;
		}				
		
		/* Configure the repository from the classpath or the filesystem. */
		try {
			if (loc == Location.CLASSPATH) {
				/* Get the current thread's context classloader */
				ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
				
				// A missing resource is not an error. The repository is returned unconfigured.
				InputStream is = contextClassLoader.getResourceAsStream(filename);
				if (is == null) {
					/* If we cannot find the properties file, default to no logging */
					return repository;
				}
				
				if (isXML) {
					try {
						DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
						// External general and parameter entities are turned off, so a classpath
						// XML file cannot pull content from outside the file.
						factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						Document doc = factory.newDocumentBuilder().parse(is);
					
						DOMConfigurator configurator = new DOMConfigurator();
						configurator.doConfigure(doc.getDocumentElement(), repository);				
					} catch (Exception e) {
						// This is wrapped again by the outer catch, so callers see "Error loading
						// log4j properties" with this as its cause.
						throw new Exception("Error loading " + filename + " from classpath", e);
					} finally {
						// The stream is closed whether or not parsing succeeds.
						is.close();
					}
				} else {
					try {
						Properties prop = new Properties();
						prop.load(is);
						
						PropertyConfigurator configurator = new PropertyConfigurator();
						configurator.doConfigure(prop,repository);
					} catch (Exception e) {
						throw new Exception("Error loading " + filename + " from classpath", e);
					} finally {
						is.close();
					}
				}
			} else {
				/* Configure logging based on filesystem location */
				if (isXML) {
					DOMConfigurator configurator = new DOMConfigurator();
					// On this path the name cannot be blank, because blank FILESYSTEM names were
					// rejected above.
					configurator.doConfigure(log4jPropertiesFile, repository);
				} else {
					PropertyConfigurator configurator = new PropertyConfigurator();
					configurator.doConfigure(log4jPropertiesFile, repository);
				}
			}
		} catch (Exception e) {
			throw new Exception("Error loading log4j properties", e);
		}
		
		return repository;
	}
	
	/**
	 * Remove repository from Log4JRepositorySelector
	 */
	public void removeFromRepository() {
		/* Get the current thread's context classloader */
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		Log4JRepositoryProvider log4jRepositoryProvider = Log4JRepositoryProvider.getInstance();
		
		// Afterwards this classloader falls back to the default repository.
		log4jRepositoryProvider.remove(cl);
	}
	
	/* (non-Javadoc)
	 * @see org.apache.log4j.spi.RepositorySelector#getLoggerRepository()
	 */
	public LoggerRepository getLoggerRepository() {
		/* Get the current thread's context classloader */
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		Log4JRepositoryProvider log4jRepositoryProvider = Log4JRepositoryProvider.getInstance();
		
		LoggerRepository repository = log4jRepositoryProvider.get(cl);
		// Only reached if the default repository itself is null, which means init has not run yet.
		if (repository == null) {
			repository = log4jRepositoryProvider.getDefaultRepository();
		}
		
		return repository;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		/* Get the current thread's context classloader */
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		Log4JRepositoryProvider log4jRepositoryProvider = Log4JRepositoryProvider.getInstance();
		
		LoggerRepository repository;
		repository = log4jRepositoryProvider.get(cl);
		if (repository == null) {
			repository = log4jRepositoryProvider.getDefaultRepository();
		}
		
		// Before init this repository may be null.
		return repository.toString();		
	}
}
