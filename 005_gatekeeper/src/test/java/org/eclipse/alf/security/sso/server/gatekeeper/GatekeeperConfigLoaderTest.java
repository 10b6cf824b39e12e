/*
 * Builds a FilterConfig proxy that points at the test configuration file and hands it to
 * GatekeeperConfigLoader. It then checks what the loaded GatekeeperConfig answers: which URIs are
 * protected and which service configuration a URI or relying-party URI selects. It also checks the
 * DMZ SOAP match, the keystore provider and a browser token expiration leeway.
 */
package org.eclipse.alf.security.sso.server.gatekeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

import org.eclipse.alf.security.sso.common.RPURI;
import org.eclipse.alf.security.sso.common.token.SSOTokenTicketTypeFactory;
import org.eclipse.alf.security.sso.server.gatekeeper.config.GatekeeperConfig;
import org.eclipse.alf.security.sso.server.gatekeeper.config.GatekeeperConfigLoader;
import org.eclipse.alf.security.sso.server.gatekeeper.config.GatekeeperServiceConfig;
import org.junit.Test;

/**
 * Loads test-resources gatekeeper/gatekeeper-services-config.xml (naming browser-policy.xml and
 * trust.jks) the way the filter does, and asks the loaded configuration about it.
 */
public class GatekeeperConfigLoaderTest {

	/**
	 * Empty parameter map passed to every lookup that takes request parameters, so only the URI
	 * varies between the checks.
	 */
	private static final Map<String, String[]> NO_PARAMS = new HashMap<String, String[]>();

	/** A filter configuration whose only init parameter names the test configuration file. */
	static FilterConfig filterConfig() throws Exception {
		// Resolves the class path resource to a real file; new File(URI) throws if the URI is not
		// a plain file URI, for example a resource inside a jar.
		final File file = new File(GatekeeperConfigLoaderTest.class.getResource("/gatekeeper/gatekeeper-services-config.xml").toURI());
		// This servlet context proxy answers only getRealPath, giving the configuration file's
		// folder for any path asked, and null for every other method; a method returning a
		// primitive would throw on that null.
		final ServletContext servletContext = (ServletContext) Proxy.newProxyInstance(
				GatekeeperConfigLoaderTest.class.getClassLoader(), new Class<?>[] { ServletContext.class },
				(proxy, method, args) -> method.getName().equals("getRealPath") ? file.getParent() : null);
		return (FilterConfig) Proxy.newProxyInstance(GatekeeperConfigLoaderTest.class.getClassLoader(),
				new Class<?>[] { FilterConfig.class }, (proxy, method, args) -> {
					if (method.getName().equals("getServletContext")) {
						return servletContext;
					}
					// Two init parameter names are answered: the configuration file path, and the
					// log4j repository selector switch set to "false"; any other name gives null,
					// as do all other FilterConfig methods.
					if (method.getName().equals("getInitParameter")) {
						if ("gatekeeper.config.filename".equals(args[0])) {
							return file.getPath();
						}
						if ("gatekeeper.log4j.use-repo-selector".equals(args[0])) {
							return "false";
						}
					}
					return null;
				});
	}

	@Test
	public void loadsProtectionServicesPolicyAndKeystore() throws Exception {
		GatekeeperConfig config = new GatekeeperConfigLoader().load(filterConfig(), null);

		// The test configuration makes /app/orders protected, but not a path under /app/public or
		// a path outside /app.
		assertTrue(config.isProtectedURI("/app/orders", NO_PARAMS));
		assertFalse(config.isProtectedURI("/app/public/logo.png", NO_PARAMS));
		assertFalse(config.isProtectedURI("/other/page", NO_PARAMS));

		// The default service is named web and also serves /app/orders; /app/services/... selects
		// api, and an unmatched URI gives null rather than the default.
		GatekeeperServiceConfig web = config.getDefaultServiceConfig();
		assertEquals("web", web.getName());
		assertEquals("web", config.getServiceConfigByURI("/app/orders", NO_PARAMS).getName());
		assertEquals("api", config.getServiceConfigByURI("/app/services/orders", NO_PARAMS).getName());
		assertNull(config.getServiceConfigByURI("/other/page", NO_PARAMS));
		// Lookup by relying-party URI takes the string form of a three-part RPURI; an unknown last
		// part gives null.
		assertEquals("api", config.getServiceConfigByRPURI(new RPURI("ws", "app", "api").toString()).getName());
		assertNull(config.getServiceConfigByRPURI(new RPURI("ws", "app", "none").toString()));
		// a browser request (no SOAP action) in the SOAP DMZ
		assertNotNull(config.getServiceConfigByName("api").matchDMZSOAPRequest("/app/services/wsdl", NO_PARAMS, null, false));

		// The keystore named trust in the configuration is registered with the global core
		// configuration.
		assertNotNull(config.getGlobalCoreConfig().getKeystoreProvider("trust"));
		// For TGT tickets, the web service's browser token policy has an expiration leeway of 90.
		assertEquals(90L, web.getBrowserTokenPolicy(SSOTokenTicketTypeFactory.createTicketType("TGT"))
				.getExpirationPolicy().getExpirationLeeway());
	}
}
