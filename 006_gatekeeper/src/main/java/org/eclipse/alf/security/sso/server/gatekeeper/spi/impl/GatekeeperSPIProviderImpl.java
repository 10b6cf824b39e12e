/*
 * Wraps one GatekeeperFilter and forwards every GatekeeperSPIProvider call to the SPI object that
 * the filter returns, so callers get a provider without handling the filter themselves. The public
 * constructor fixes the class loader once: the one from the filter's loader if there is a loader,
 * otherwise the constructing thread's context class loader. Every forwarding method follows the
 * same order: check the filter, save the current context class loader, switch to the gatekeeper
 * loader when one is set, fetch the SPI from the filter and call it, then restore the saved loader
 * in a finally block. isGatekeeperEnabled also combines the SPI's flag with the filter loader's
 * own flag.
 */
package org.eclipse.alf.security.sso.server.gatekeeper.spi.impl;

import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.ExtendedResult;
import org.eclipse.alf.security.sso.server.gatekeeper.GatekeeperFilter;
import org.eclipse.alf.security.sso.server.gatekeeper.events.GatekeeperEventListener;
import org.eclipse.alf.security.sso.server.gatekeeper.filterloader.GatekeeperFilterLoader;
import org.eclipse.alf.security.sso.server.gatekeeper.spi.GatekeeperSPIException;
import org.eclipse.alf.security.sso.server.gatekeeper.spi.GatekeeperSPIProvider;

public class GatekeeperSPIProviderImpl implements GatekeeperSPIProvider {
	private static final Logger log = Logger.getLogger(GatekeeperSPIProviderImpl.class);

	/**
	 * A null filter is logged and rejected with IllegalArgumentException, so any instance built
	 * here holds a filter. The fallback loader is the context class loader of the thread running
	 * this constructor, not of later callers. If the filter's loader returns a null class loader,
	 * the field stays null and later calls skip the switch.
	 */
	public GatekeeperSPIProviderImpl(GatekeeperFilter gatekeeperFilter) {
		if (gatekeeperFilter == null) {
			String errorMessage = "Provider not initialized properly: gatekeeper filter is null";
			log.error(errorMessage);
			throw new IllegalArgumentException(errorMessage);
		}
		this.gatekeeperFilter = gatekeeperFilter;
		gatekeeperFilterLoader = gatekeeperFilter.getGatekeeperFilterLoader();
		if (gatekeeperFilterLoader != null)
			gatekeeperClassLoader = gatekeeperFilterLoader.getGatekeeperClassLoader();
		else
			gatekeeperClassLoader = Thread.currentThread().getContextClassLoader();
	}

	/**
	 * Leaves all three fields null, so an instance made this way fails every forwarding method's
	 * null check with GatekeeperSPIException.
	 */
	private GatekeeperSPIProviderImpl() {
	}

	/**
	 * Returns true only when both flags agree. For example, loader enabled and SPI false gives
	 * false; no loader and SPI true gives true; loader disabled and SPI true gives false.
	 */
	@Override
	public boolean isGatekeeperEnabled() throws GatekeeperSPIException {
		if (gatekeeperFilter == null) {
			String errorMessage = "Provider not initialized properly: gatekeeper filter is null";
			log.error(errorMessage);
			throw new GatekeeperSPIException(errorMessage);
		}
		// The loader is read from the filter on each call, not from the field. With no loader only
		// the SPI's flag decides the result.
		GatekeeperFilterLoader gatekeeperFilterLoader = gatekeeperFilter.getGatekeeperFilterLoader();
		boolean gatekeeperFilterLoaderEnabled = gatekeeperFilterLoader == null
				|| gatekeeperFilterLoader.isGatekeeperEnabled();

		if (gatekeeperFilter == null) {
			String errorMessage = "Provider not initialized properly: gatekeeper filter is null";
			log.error(errorMessage);
			throw new GatekeeperSPIException(errorMessage);
		}
		boolean gatekeeperFilterEnabled;
		// The caller's loader is saved before switching, so the finally block can restore it even
		// when getSPI or the SPI call throws.
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			// When no gatekeeper loader was resolved, the SPI runs under whatever loader the
			// calling thread already has.
			if (gatekeeperClassLoader != null)
				Thread.currentThread().setContextClassLoader(gatekeeperClassLoader);
			// The SPI is fetched from the filter on every call while the gatekeeper loader is
			// active, rather than kept in a field.
			GatekeeperSPIProvider spi = gatekeeperFilter.getSPI();
			gatekeeperFilterEnabled = spi.isGatekeeperEnabled();
		} finally {
			Thread.currentThread().setContextClassLoader(contextClassLoader);
		}
		// The loader-level flag is computed before the SPI is consulted, and both are always
		// evaluated.
		return gatekeeperFilterEnabled && gatekeeperFilterLoaderEnabled;
	}

	/**
	 * Only the SPI's flag is changed. The filter loader's flag is not touched, so
	 * isGatekeeperEnabled can still return false after enableGatekeeper(true) if the loader
	 * reports disabled.
	 */
	@Override
	public void enableGatekeeper(boolean enabled) throws GatekeeperSPIException {

		if (gatekeeperFilter == null) {
			String errorMessage = "Provider not initialized properly: gatekeeper filter is null";
			log.error(errorMessage);
			throw new GatekeeperSPIException(errorMessage);
		}
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			if (gatekeeperClassLoader != null)
				Thread.currentThread().setContextClassLoader(gatekeeperClassLoader);
			GatekeeperSPIProvider spi = gatekeeperFilter.getSPI();
			spi.enableGatekeeper(enabled);
		} finally {
			Thread.currentThread().setContextClassLoader(contextClassLoader);
		}
	}

	/**
	 * The enablement value comes from the SPI unchanged. The return inside try runs before
	 * finally, so the caller's loader is restored after the value is computed.
	 */
	@Override
	public GatekeeperEnablementType isBrowserSSOEnabled() throws GatekeeperSPIException {

		if (gatekeeperFilter == null) {
			String errorMessage = "Provider not initialized properly: gatekeeper filter is null";
			log.error(errorMessage);
			throw new GatekeeperSPIException(errorMessage);
		}
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			if (gatekeeperClassLoader != null)
				Thread.currentThread().setContextClassLoader(gatekeeperClassLoader);
			GatekeeperSPIProvider spi = gatekeeperFilter.getSPI();
			return spi.isBrowserSSOEnabled();
		} finally {
			Thread.currentThread().setContextClassLoader(contextClassLoader);
		}

	}

	/**
	 * Passes the enablement value through unchanged, including null, with the same loader switch
	 * and restore as the getter.
	 */
	@Override
	public void enableBrowserSSO(GatekeeperEnablementType enabled) throws GatekeeperSPIException {

		if (gatekeeperFilter == null) {
			String errorMessage = "Provider not initialized properly: gatekeeper filter is null";
			log.error(errorMessage);
			throw new GatekeeperSPIException(errorMessage);
		}
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			if (gatekeeperClassLoader != null)
				Thread.currentThread().setContextClassLoader(gatekeeperClassLoader);
			GatekeeperSPIProvider spi = gatekeeperFilter.getSPI();
			spi.enableBrowserSSO(enabled);
		} finally {
			Thread.currentThread().setContextClassLoader(contextClassLoader);
		}
	}

	/**
	 * Same pattern as isBrowserSSOEnabled, applied to the web services setting.
	 */
	@Override
	public GatekeeperEnablementType isWebServicesSSOEnabled() throws GatekeeperSPIException {

		if (gatekeeperFilter == null) {
			String errorMessage = "Provider not initialized properly: gatekeeper filter is null";
			log.error(errorMessage);
			throw new GatekeeperSPIException(errorMessage);
		}
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			if (gatekeeperClassLoader != null)
				Thread.currentThread().setContextClassLoader(gatekeeperClassLoader);
			GatekeeperSPIProvider spi = gatekeeperFilter.getSPI();
			return spi.isWebServicesSSOEnabled();
		} finally {
			Thread.currentThread().setContextClassLoader(contextClassLoader);
		}
	}

	/**
	 * Forwards the web services setting as given; any validation is left to the SPI.
	 */
	@Override
	public void enableWebServicesSSO(GatekeeperEnablementType enabled) throws GatekeeperSPIException {

		if (gatekeeperFilter == null) {
			String errorMessage = "Provider not initialized properly: gatekeeper filter is null";
			log.error(errorMessage);
			throw new GatekeeperSPIException(errorMessage);
		}
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			if (gatekeeperClassLoader != null)
				Thread.currentThread().setContextClassLoader(gatekeeperClassLoader);
			GatekeeperSPIProvider spi = gatekeeperFilter.getSPI();
			spi.enableWebServicesSSO(enabled);
		} finally {
			Thread.currentThread().setContextClassLoader(contextClassLoader);
		}
	}

	/**
	 * This wrapper keeps no list of listeners. The listener is registered wherever the filter's
	 * SPI stores it, under the gatekeeper class loader.
	 */
	@Override
	public void addEventListener(GatekeeperEventListener listener) throws GatekeeperSPIException {

		if (gatekeeperFilter == null) {
			String errorMessage = "Provider not initialized properly: gatekeeper filter is null";
			log.error(errorMessage);
			throw new GatekeeperSPIException(errorMessage);
		}
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			if (gatekeeperClassLoader != null)
				Thread.currentThread().setContextClassLoader(gatekeeperClassLoader);
			GatekeeperSPIProvider spi = gatekeeperFilter.getSPI();
			spi.addEventListener(listener);
		} finally {
			Thread.currentThread().setContextClassLoader(contextClassLoader);
		}

	}

	/**
	 * Removal is forwarded the same way, so it only affects what the filter's SPI has registered.
	 */
	@Override
	public void removeEventListener(GatekeeperEventListener listener) throws GatekeeperSPIException {

		if (gatekeeperFilter == null) {
			String errorMessage = "Provider not initialized properly: gatekeeper filter is null";
			log.error(errorMessage);
			throw new GatekeeperSPIException(errorMessage);
		}
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			if (gatekeeperClassLoader != null)
				Thread.currentThread().setContextClassLoader(gatekeeperClassLoader);
			GatekeeperSPIProvider spi = gatekeeperFilter.getSPI();
			spi.removeEventListener(listener);
		} finally {
			Thread.currentThread().setContextClassLoader(contextClassLoader);
		}
	}

	@Override
	public Boolean isServiceEntryPointProtected(String serviceEntryPointURI, Map<String, String[]> serviceEntryPointHttpParams)
			throws GatekeeperSPIException {

		if (gatekeeperFilter == null) {
			String errorMessage = "Provider not initialized properly: gatekeeper filter is null";
			log.error(errorMessage);
			throw new GatekeeperSPIException(errorMessage);
		}
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			if (gatekeeperClassLoader != null)
				Thread.currentThread().setContextClassLoader(gatekeeperClassLoader);
			GatekeeperSPIProvider spi = gatekeeperFilter.getSPI();
			// The SPI's Boolean result is stored in a primitive and boxed again on return. A null
			// from the SPI therefore raises NullPointerException here instead of being returned as
			// null.
			boolean isServiceEntryPointProtected = spi.isServiceEntryPointProtected(serviceEntryPointURI,
					serviceEntryPointHttpParams);
			return isServiceEntryPointProtected;
		} finally {
			Thread.currentThread().setContextClassLoader(contextClassLoader);
		}
	}

	/**
	 * Both names are passed through unchanged; lookup and any default value are up to the SPI.
	 */
	@Override
	public String getConfigurationParameter(String serviceName, String configParamName) throws GatekeeperSPIException {

		if (gatekeeperFilter == null) {
			String errorMessage = "Provider not initialized properly: gatekeeper filter is null";
			log.error(errorMessage);
			throw new GatekeeperSPIException(errorMessage);
		}
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			if (gatekeeperClassLoader != null)
				Thread.currentThread().setContextClassLoader(gatekeeperClassLoader);
			GatekeeperSPIProvider spi = gatekeeperFilter.getSPI();
			return spi.getConfigurationParameter(serviceName, configParamName);
		} finally {
			Thread.currentThread().setContextClassLoader(contextClassLoader);
		}
	}

	/**
	 * Resolves the service name from the entry point URI and HTTP parameters, running under the
	 * gatekeeper loader.
	 */
	@Override
	public String resolveServiceName(String serviceEntryPointURI, Map<String, String[]> serviceEntryPointHttpParams)
			throws GatekeeperSPIException {

		if (gatekeeperFilter == null) {
			String errorMessage = "Provider not initialized properly: gatekeeper filter is null";
			log.error(errorMessage);
			throw new GatekeeperSPIException(errorMessage);
		}
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			if (gatekeeperClassLoader != null)
				Thread.currentThread().setContextClassLoader(gatekeeperClassLoader);
			GatekeeperSPIProvider spi = gatekeeperFilter.getSPI();
			return spi.resolveServiceName(serviceEntryPointURI, serviceEntryPointHttpParams);
		} finally {
			Thread.currentThread().setContextClassLoader(contextClassLoader);
		}
	}

	/**
	 * Forwards the service name and returns the SPI's value unchanged.
	 */
	@Override
	public String getRPURI(String serviceName) throws GatekeeperSPIException {

		if (gatekeeperFilter == null) {
			String errorMessage = "Provider not initialized properly: gatekeeper filter is null";
			log.error(errorMessage);
			throw new GatekeeperSPIException(errorMessage);
		}
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			if (gatekeeperClassLoader != null)
				Thread.currentThread().setContextClassLoader(gatekeeperClassLoader);
			GatekeeperSPIProvider spi = gatekeeperFilter.getSPI();
			return spi.getRPURI(serviceName);
		} finally {
			Thread.currentThread().setContextClassLoader(contextClassLoader);
		}
	}

	/**
	 * Takes a runner prepared by the caller and hands it to the SPI, returning the SPI's string
	 * result.
	 */
	@Override
	public String requestSecurityToken(RequestSecurityTokenRunner ctx) throws GatekeeperSPIException {

		if (gatekeeperFilter == null) {
			String errorMessage = "Provider not initialized properly: gatekeeper filter is null";
			log.error(errorMessage);
			throw new GatekeeperSPIException(errorMessage);
		}
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			if (gatekeeperClassLoader != null)
				Thread.currentThread().setContextClassLoader(gatekeeperClassLoader);
			GatekeeperSPIProvider spi = gatekeeperFilter.getSPI();
			return spi.requestSecurityToken(ctx);
		} finally {
			Thread.currentThread().setContextClassLoader(contextClassLoader);
		}
	}

	/**
	 * Builds a runner bound to this provider. This method neither checks the filter nor switches
	 * the class loader.
	 */
	@Override
	public RequestSecurityTokenRunner requestSecurityToken() {
		return new RequestSecurityTokenRunner(this);
	}

	/**
	 * All four arguments, including the localValidation choice, reach the SPI as given, and its
	 * ExtendedResult is returned as is.
	 */
	@Override
	public ExtendedResult validateSecurityToken(String serviceName, String ssoToken, TokenValidationPolicy policySelector,
			boolean localValidation) throws GatekeeperSPIException {

		if (gatekeeperFilter == null) {
			String errorMessage = "Provider not initialized properly: gatekeeper filter is null";
			log.error(errorMessage);
			throw new GatekeeperSPIException(errorMessage);
		}
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			if (gatekeeperClassLoader != null)
				Thread.currentThread().setContextClassLoader(gatekeeperClassLoader);
			GatekeeperSPIProvider spi = gatekeeperFilter.getSPI();
			return spi.validateSecurityToken(serviceName, ssoToken, policySelector, localValidation);
		} finally {
			Thread.currentThread().setContextClassLoader(contextClassLoader);
		}

	}

	/**
	 * Same forwarding pattern for reading the properties of a token.
	 */
	@Override
	public SSOTokenProperties getTokenProperties(String ssoToken) throws GatekeeperSPIException {
		if (gatekeeperFilter == null) {
			String errorMessage = "Provider not initialized properly: gatekeeper filter is null";
			log.error(errorMessage);
			throw new GatekeeperSPIException(errorMessage);
		}
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			if (gatekeeperClassLoader != null)
				Thread.currentThread().setContextClassLoader(gatekeeperClassLoader);
			GatekeeperSPIProvider spi = gatekeeperFilter.getSPI();
			return spi.getTokenProperties(ssoToken);
		} finally {
			Thread.currentThread().setContextClassLoader(contextClassLoader);
		}
	}

	/**
	 * Assigned only by the public constructor and never reassigned, which is why each method's
	 * null check matters only for the private constructor.
	 */
	private GatekeeperFilter gatekeeperFilter = null;

	private GatekeeperFilterLoader gatekeeperFilterLoader = null;

	/**
	 * May be null. Each forwarding method checks it before switching the thread's context class
	 * loader.
	 */
	private ClassLoader gatekeeperClassLoader = null;
}
