package org.eclipse.alf.security.sso.server.gatekeeper.spi;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.server.gatekeeper.GatekeeperFilter;
import org.eclipse.alf.security.sso.server.gatekeeper.filterloader.GatekeeperFilterLoader;
import org.eclipse.alf.security.sso.server.gatekeeper.filterloader.GatekeeperFilterLoaderHelper;
import org.eclipse.alf.security.sso.server.gatekeeper.filterloader.GatekeeperFilterLoaderRegistry;
import org.eclipse.alf.security.sso.server.gatekeeper.spi.impl.GatekeeperSPIProviderImpl;
import org.eclipse.alf.security.sso.server.gatekeeper.spi.impl.MockGatekeeperSPIProvider;

/**
 * This class is used for creating GatekeeperSPIProvider object instances. Created instances can be used to control the
 * single gatekeeper's behavior. For example, one can use <code>GatekeeperSPIProvider</code> instances to control whether the gatekeeper
 * enforces SSO policy or not, to register event listeners or to perform security token validation or creation.
 *
 */
public class GatekeeperSPIProviderFactory {
	/**
	 * The log4j logger.
	 */
	private static final Logger log = Logger.getLogger(GatekeeperSPIProviderFactory.class);

	/**
	 * When this property is present and its trimmed value equals "true" in any case,
	 * createSPIProvider returns a mock provider and never touches the filter loader registry.
	 */
	private static final String SYSTEM_PROPERTY_USEMOCKPROVIDER = "sso.gatekeeper.spi.use-mock-provider";

	/**
	 * This holder class provides GatekeeperSPIProviderFactory instance creation, which is necessary for lazy factory instantiation and
	 * synchronization.
	 */
	private static class GatekeeperSPIProviderFactoryHolder {
		/**
		 * The <code>GatekeeperSPIProviderFactory</code> singleton instance object.
		 */
		private static GatekeeperSPIProviderFactory instance = new GatekeeperSPIProviderFactory();
	}

	/**
	 * Always returns the <code>GatekeeperSPIProviderFactory</code> singleton instance object.
	 *
	 * @return The <code>GatekeeperSPIProviderFactory</code> singleton instance object.
	 */
	public static synchronized GatekeeperSPIProviderFactory getInstance() {
		// The JVM initializes the holder class once, on first access, so every call returns the
		// same instance.
		return GatekeeperSPIProviderFactoryHolder.instance;
	}

	/**
	 * Defines whether <code>GatekeeperSPIProvider</code> objects can be created by this factory or not. <b>Note</b> that disabling this
	 * property has <u>no impact</u> on previously created <code>GatekeeperSPIProvider</code> objects. By default it is <code>true</code>
	 * (enabled).
	 */
	private boolean enabled = true;

	/**
	 * Private constructor to prevent <code>GatekeeperSPIProviderFactory</code> instantiation.
	 */
	private GatekeeperSPIProviderFactory() {
	}

	/**
	 * Creates new <code>GatekeeperSPIProvider</code> instance.
	 *
	 * @return <code>GatekeeperSPIProvider</code> instance.
	 * @throws GatekeeperSPIException
	 *             in case of errors.
	 */
	public GatekeeperSPIProvider createSPIProvider() throws GatekeeperSPIException {
		// A null path is treated like an empty one, so this shares the registry entry of
		// createSPIProvider("").
		return createSPIProvider(null);
	}

	/**
	 * Creates new <code>GatekeeperSPIProvider</code> instance using specified gatekeeper filter realPath.
	 *
	 * @param realPath
	 *            Gatekeeper filter's real path.
	 * @return <code>GatekeeperSPIProvider</code> instance.
	 * @throws GatekeeperSPIException
	 *             in case of errors.
	 */
	public GatekeeperSPIProvider createSPIProvider(String realPath) throws GatekeeperSPIException {
		// A disabled factory returns null instead of throwing, so callers must handle null.
		if (!isEnabled())
			return null;

		// Generate mock provider when requested via system property
		if (System.getProperties().containsKey(SYSTEM_PROPERTY_USEMOCKPROVIDER)
				&& "true".equalsIgnoreCase(System.getProperties().get(SYSTEM_PROPERTY_USEMOCKPROVIDER).toString().trim()))
			return new MockGatekeeperSPIProvider();

		// Null and blank paths both become "", so they map to one registry key. The slash is added
		// before normalizing, so that key is built from "/".
		if (realPath == null || realPath.trim().length() == 0)
			realPath = "";
		realPath = GatekeeperFilterLoaderHelper.normalizePath(realPath + "/");

		GatekeeperFilter gatekeeperFilter = null;

		GatekeeperFilterLoaderRegistry filterLoaderRegistry = GatekeeperFilterLoaderRegistry.getInstance();

		// Loaders are cached per normalized path, so all providers for one path share one loader
		// and filter.
		GatekeeperFilterLoader gatekeeperFilterLoader = filterLoaderRegistry.get(realPath);
		// If there's no filter loader for specified path, create new one
		if (gatekeeperFilterLoader == null) {
			// Nothing is stored until the loader has initialized, reports the SPI factory enabled,
			// and yields a filter. Any earlier exit leaves the registry unchanged, so the next
			// call builds and initializes a fresh loader.
			gatekeeperFilterLoader = new GatekeeperFilterLoader();
			try {
				gatekeeperFilterLoader.init();
			} catch (ServletException e) {
				throw new GatekeeperSPIException("Error initializing gatekeeper filter loader: " + e.getMessage(), e);
			}
			// Double check in case SPI provider factory is disabled
			if (!gatekeeperFilterLoader.isSPIFactoryEnabled())
				return null;
			gatekeeperFilter = gatekeeperFilterLoader.getGatekeeperFilter();
			if (gatekeeperFilter == null) {
				String errorMessage = "Failed to create configuration provider: "
						+ "failed to resolve gatekeeper filter from registry and was unable to create it properly";
				log.error(errorMessage);
				log.error("GatekeeperFilterLoaderRegistry dump: " + filterLoaderRegistry.toString());
				throw new GatekeeperSPIException(errorMessage);
			}
			filterLoaderRegistry.put(realPath, gatekeeperFilterLoader);
		} else {
			// Check if we can use filter loader created for path
			gatekeeperFilter = gatekeeperFilterLoader.getGatekeeperFilter();
			if (gatekeeperFilter == null) {
				String errorMessage = "Failed to create configuration provider: "
						+ "failed to resolve gatekeeper filter from filter loader object";
				log.error(errorMessage);
				throw new GatekeeperSPIException(errorMessage);
			}
			// Here the filter is checked before the enablement flag, so a cached loader with no
			// filter throws even when the SPI factory is disabled.
			if (!gatekeeperFilterLoader.isSPIFactoryEnabled())
				return null;
		}

		return new GatekeeperSPIProviderImpl(gatekeeperFilter);
	}

	/**
	 * Returns whether <code>GatekeeperSPIProvider</code> objects can be created by this factory or not.
	 *
	 * @return True if objects can be created by this factory, false otherwise.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Cloning always fails, so the holder's instance stays the only one.
		throw new CloneNotSupportedException();
	}

}
