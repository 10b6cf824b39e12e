package org.eclipse.alf.security.sso.server.gatekeeper.filterloader;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * GatekeeperFilterLoaderRegistry is a singleton registry of
 * GatekeeperFilterLoader class instances.
 * Class instances are indexed by "realPath" key.
 */
public class GatekeeperFilterLoaderRegistry {

    /*
     * Apache log4j instance
     */
    private static final Logger log = Logger.getLogger(GatekeeperFilterLoaderRegistry.class);

    /**
     * Holder idiom: the instance is created on the first getInstance call, and JVM class
     * initialization makes that creation thread-safe.
     */
    private static class GatekeeperFilterLoaderRegistryHolder {

        private static GatekeeperFilterLoaderRegistry instance =
                new GatekeeperFilterLoaderRegistry();
    }

    /**
     * Returns registry instance
     */
    public static synchronized GatekeeperFilterLoaderRegistry getInstance() {
        return GatekeeperFilterLoaderRegistryHolder.instance;
    }

    private Map<String, GatekeeperFilterLoader> registry =
            new HashMap<String, GatekeeperFilterLoader>();

    /**
     * Creates a new instance of GatekeeperFilterLoaderRegistry
     */
    private GatekeeperFilterLoaderRegistry() {
    }

    /**
     * Adds a GatekeeperFilterLoader instance to registry for given key and
     * registers it
     * @param realPath Path to web application realPath
     * @param gatekeeperFilterLoader Instance to be registered
     * @throws IllegalArgumentException If gatekeeperFilterLoader is null
     */
    public synchronized void put(String realPath, GatekeeperFilterLoader gatekeeperFilterLoader) {
        if (gatekeeperFilterLoader == null) {
            throw new IllegalArgumentException("GatekeeperFilterLoader cannot be null");
        }
        // Null, empty and whitespace-only paths all share the key "/". A later put replaces the
        // earlier loader.
        if ((realPath == null) || (realPath.trim().length() == 0)) {
            if (log.isDebugEnabled()) {
                log.debug("realPath is null, using '/' as a key");
            }
            registry.put("/", gatekeeperFilterLoader);
        } else {
            if (log.isTraceEnabled()) {
                log.trace("Registering a Gatekeeper filter loader with realPath=\"" + realPath + "\"");
            }
            // Normalized with the same helper that get uses, so spellings of one path resolve to a
            // single entry.
            String notmalizedRealPath = GatekeeperFilterLoaderHelper.normalizePath(realPath);
            registry.put(notmalizedRealPath, gatekeeperFilterLoader);
        }
    }

    /**
     * Returns a GatekeeperFilterLoader instance for given key
     * @param realPath Name of the web application realPath
     */
    public synchronized GatekeeperFilterLoader get(String realPath) {
        // Follows put's key rules. Returns null when nothing is registered under the key.
        if ((realPath == null) || (realPath.trim().length() == 0)) {
            return registry.get("/");
        } else {
            String notmalizedRealPath = GatekeeperFilterLoaderHelper.normalizePath(realPath);
            return registry.get(notmalizedRealPath);
        }
    }

    /**
     * Method clone is not supported for this class
     * @throws CloneNotSupportedException Triggered since method clone for
     * this class is not supported
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone()
            throws CloneNotSupportedException {
        // Refused so the singleton cannot be duplicated.
        throw new CloneNotSupportedException();
    }

    @Override
    public String toString() {
        return registry.toString();
    }
}
