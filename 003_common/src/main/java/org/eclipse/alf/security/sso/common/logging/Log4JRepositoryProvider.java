package org.eclipse.alf.security.sso.common.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.spi.LoggerRepository;

/**
 * Repository provider for Log4j's LoggerRepository.
 * 
 * Keeps one repository per classloader and falls back to the default
 * repository for classloaders that have none.
 *
 */
public class Log4JRepositoryProvider {
	
	/**
	 * Map of Log4j repositories. Key is classloader.
	 */
	private Map<ClassLoader, LoggerRepository> log4jRepositoriesMap = new ConcurrentHashMap<ClassLoader, LoggerRepository>();

	/**
	 * Default Log4j repository
	 */
	private LoggerRepository defaultLogRepository = null;
	
	/**
	 * Lazily created under the class lock in getInstance; the constructor is private.
	 */
	private static Log4JRepositoryProvider theInstance = null;
	
	/**
	 * @return the singleton instance of Log4JRepositoryProvider
	 */
	public static synchronized Log4JRepositoryProvider getInstance() {
		// The clone override below also throws, so this stays the only instance.
		if (theInstance == null) {
			theInstance = new Log4JRepositoryProvider();
		}
		return theInstance;
	}

	/**
	 * Private constructor for provider
	 */
	private Log4JRepositoryProvider() {
	}
	
	/**
	 * Initialize the repository provider
	 * @param defaultLogRepository default loggerr repository to use
	 * @param log4jRepositoriesMap map of logger repositories
	 */
	public void init(LoggerRepository defaultLogRepository, Map<ClassLoader, LoggerRepository> log4jRepositoriesMap) {	
		// Only the default repository is required. A null map keeps the internal
		// ConcurrentHashMap.
		if (defaultLogRepository == null) {
			throw new NullPointerException("Default LoggerRepository cannot be null");
		}
		if (log4jRepositoriesMap != null) {
			// A supplied map is stored by reference, not copied, so later changes by the caller
			// are seen here.
			this.log4jRepositoriesMap = log4jRepositoriesMap;
		}
		this.defaultLogRepository = defaultLogRepository;
	}
	
	/**
	 * Put a new repository in the hash map, associated with the current classloader
	 * @param repository the repository object
	 */
	public void put(LoggerRepository repository) {
		// The key is the caller's context classloader, which must be non-null or the two-argument
		// put throws.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		put(repository, cl);
	}
	
	/**
	 * Put a new repository in the hash map, associated with the given classloader
	 * @param repository the repository object
	 * @param cl the classloader to key the repository
	 */
	public void put(LoggerRepository repository, ClassLoader cl) {
		if (repository == null) {
			throw new IllegalArgumentException("Repository cannot be null");
		}
		
		if (cl == null) {
			throw new IllegalArgumentException("Classloader cannot be null");
		}
		
		// A second put for the same classloader replaces the earlier repository.
		this.log4jRepositoriesMap.put(cl, repository);
	}
	
	/**
	 * Remove a repository in the hash map, associated with the current classloader
	 */
	public void remove() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		this.remove(cl);
	}

	/**
	 * Remove a repository in the hash map, associated with the given classloader
	 * @param cl the classloader to key the repository
	 */
	public void remove(ClassLoader cl) {
		this.log4jRepositoriesMap.remove(cl);
	}
	
	/**
	 * Gets a repository associated with the current thread's classloader.
	 * @return associated repository, or the default repository if not found
	 */
	public LoggerRepository get() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		
		return this.get(cl);
	}
	
	/**
	 * Gets a repository associated with the given classloader.
	 * @param cl the classloader used to identify the repository
	 * @return associated repository, or the default repository if not found
	 */
	public LoggerRepository get(ClassLoader cl) {
		LoggerRepository repository = null;
		// A null classloader maps to the default. Before init the default is null, so get may
		// return null.
		if (cl == null) {
			repository = this.defaultLogRepository;
		} else {
			repository = log4jRepositoriesMap.get(cl);
			if (repository == null) {
				repository = this.defaultLogRepository;
			}
		}
		return repository;
	}

	/**
	 * @return the defaultLogRepository
	 */
	public LoggerRepository getDefaultRepository() {
		return this.defaultLogRepository;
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
		return log4jRepositoriesMap.toString();
	}
}
