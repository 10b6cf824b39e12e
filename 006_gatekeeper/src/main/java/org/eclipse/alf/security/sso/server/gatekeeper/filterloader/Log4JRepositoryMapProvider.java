package org.eclipse.alf.security.sso.server.gatekeeper.filterloader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.spi.LoggerRepository;

/**
 * This class provides mapping of Log4j Logger repository objects to class loaders.
 */
public class Log4JRepositoryMapProvider {
	/**
	 * The following holder is used to hold the single instance and is
	 * initialized lazily and in a thread-safe fashion.
	 */
	private static class Log4JRepositoryProviderHolder {
		/**
		 * The JVM creates the instance when this holder class is first loaded, which happens on
		 * the first getInstance call.
		 */
		private static Log4JRepositoryMapProvider instance = new Log4JRepositoryMapProvider();
	}
	
	public static synchronized Log4JRepositoryMapProvider getInstance() {
		return Log4JRepositoryProviderHolder.instance;
	}
	
	private Map<ClassLoader, LoggerRepository> log4jRepositoriesMap = new ConcurrentHashMap<ClassLoader, LoggerRepository>();
	
	private Log4JRepositoryMapProvider() {
	}
	
	/**
	 * Returns the live shared map, so changes made by callers are seen by all callers.
	 * ConcurrentHashMap rejects null keys and values.
	 */
	public Map<ClassLoader, LoggerRepository> getLog4JRepositoriesMap(){
		return log4jRepositoriesMap;
	}
	
	/**
	 * Cloning is refused so that only one instance exists.
	 */
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
	
	public String toString() {
		return log4jRepositoriesMap.toString();
	}
}
