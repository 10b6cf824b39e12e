/*
 * Exposes a gatekeeper filter to outside callers: it reads and changes its enablement switches,
 * registers event listeners, and looks up services, configuration values and relying-party URIs.
 * It also issues, validates and inspects SSO tokens. Every method except the two listener methods
 * and the no-argument requestSecurityToken first calls initFromSPI on the wrapped filter and turns
 * a ServletException into a GatekeeperSPIException, so callers need no separate setup step.
 * Per-service settings come from the filter's GatekeeperConfig, chosen by name, by URI or, when
 * none is given, the default service. A shared mutex serializes the enablement flag update, writes
 * to the global core configuration, and listener registration. Enablement changes are announced
 * through the filter's event manager, tokens are obtained through WSTrustClientHelper, and
 * validation applies the service's browser or web-services token policy.
 */
package org.eclipse.alf.security.sso.server.gatekeeper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.ExtendedResult;
import org.eclipse.alf.security.sso.common.Message;
import org.eclipse.alf.security.sso.common.RPURI;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfig;
import org.eclipse.alf.security.sso.common.token.SSOClaim;
import org.eclipse.alf.security.sso.common.token.SSOToken;
import org.eclipse.alf.security.sso.common.token.SSOTokenFactory;
import org.eclipse.alf.security.sso.common.token.SSOTokenTicketTypeFactory;
import org.eclipse.alf.security.sso.common.token.saml.policy.SAML1Policy;
import org.eclipse.alf.security.sso.common.util.Base64;
import org.eclipse.alf.security.sso.common.util.SSOHelper;
import org.eclipse.alf.security.sso.common.util.StringHelper;
import org.eclipse.alf.security.sso.common.ws.client.WSTrustClientException;
import org.eclipse.alf.security.sso.common.ws.client.WSTrustClientResult;
import org.eclipse.alf.security.sso.common.ws.federation.passive.WSFedConstants;
import org.eclipse.alf.security.sso.server.gatekeeper.config.GatekeeperConfig;
import org.eclipse.alf.security.sso.server.gatekeeper.config.GatekeeperConfigConstants;
import org.eclipse.alf.security.sso.server.gatekeeper.config.GatekeeperServiceConfig;
import org.eclipse.alf.security.sso.server.gatekeeper.events.GatekeeperEventListener;
import org.eclipse.alf.security.sso.server.gatekeeper.events.GatekeeperEventManager;
import org.eclipse.alf.security.sso.server.gatekeeper.events.GatekeeperEvents;
import org.eclipse.alf.security.sso.server.gatekeeper.events.impl.GatekeeperEventImpl;
import org.eclipse.alf.security.sso.server.gatekeeper.spi.GatekeeperSPIException;
import org.eclipse.alf.security.sso.server.gatekeeper.spi.GatekeeperSPIProvider;

public class GatekeeperSPIProviderImpl implements GatekeeperSPIProvider {

    private static final Logger log = Logger.getLogger(GatekeeperSPIProviderImpl.class);
    /**
     * Single lock shared by every synchronized block in this class, so a compare-and-set of the
     * enablement flag, a write to the global core configuration and a listener add or remove made
     * through this instance never interleave with one another.
     */
    private Object mutex = new Object ();
    /**
     * Filter that supplies the configuration, the enablement flag and the event manager used by
     * all methods; it is assigned once by the public constructor.
     */
    private GatekeeperFilterImpl gatekeeperFilter = null;
    
    /**
     * Hidden no-argument constructor, so instances are built only through the constructor that
     * supplies the filter every method dereferences.
     */
    private GatekeeperSPIProviderImpl () {
        // private default constructor
    }
    
    /**
     * The filter is stored as given; a null filter is not rejected here and surfaces as a
     * NullPointerException on the first method call.
     */
    public GatekeeperSPIProviderImpl (GatekeeperFilterImpl gatekeeperFilter) {
        this.gatekeeperFilter = gatekeeperFilter;
    }

    /**
     * Makes sure the filter is initialized, then reports its current enablement flag.
     * isBrowserSSOEnabled and isWebServicesSSOEnabled call this as well, so they run initFromSPI a
     * second time.
     */
    public boolean isGatekeeperEnabled () throws GatekeeperSPIException {
        
        if (log.isTraceEnabled()) {
            log.trace("Resolving gatekeeper enablement");            
        }

        try {
            // Initialization is invoked at the start of the call instead of in the constructor, so
            // whichever method is used first sets the filter up; the ServletException cause is
            // kept in the wrapping exception.
            gatekeeperFilter.initFromSPI();
        }
        catch (ServletException e) {
            String errorMessage = "Error initializing gatkeeeper";
            log.error(errorMessage);
            throw new GatekeeperSPIException(errorMessage, e);
        }
        boolean gatekeeperEnabled = gatekeeperFilter.getGatekeeperEnabled();
        if (log.isTraceEnabled()) {
            log.trace("Resolved Gatekeeper enablement status: " + gatekeeperEnabled);            
        }
        return gatekeeperEnabled;
        
    }
    
    /**
     * Sets the filter's enablement flag and raises an enablement-changed event carrying the new
     * status only when the value actually changes. For example, with the flag false,
     * enableGatekeeper(true) sets it and raises one event with status true; a second
     * enableGatekeeper(true) finds no change and raises nothing.
     */
    public void enableGatekeeper (boolean enabled) throws GatekeeperSPIException {

        try {
            gatekeeperFilter.initFromSPI();
        }
        catch (ServletException e) {
            String errorMessage = "Error initializing gatkeeeper";
            log.error(errorMessage);
            throw new GatekeeperSPIException(errorMessage, e);
        }
        
        boolean changed;
        // Comparing and setting under the same lock means two concurrent calls from this provider
        // with the same value cannot both see a change, so only one of them raises the event.
        synchronized (mutex) {
            changed = !Boolean.valueOf(enabled).equals(gatekeeperFilter.getGatekeeperEnabled());
            gatekeeperFilter.setGatekeeperEnabled(enabled);
        }

        // The event is raised after the lock is released, so listeners run without holding the
        // mutex; the event manager is used here without the null check the listener methods apply.
        if (changed) {
            GatekeeperEventImpl event = new GatekeeperEventImpl(new GatekeeperEvents.EvOnGatekeeperEnablementStatusChanged());
            event.addParameter(GatekeeperEvents.EvOnGatekeeperEnablementStatusChanged.PROP_NEW_STATUS, Boolean.valueOf(enabled));
            gatekeeperFilter.getGatekeeperEventManager().raiseEvent(event);
        }

        if (log.isTraceEnabled()) {
            log.trace("Set Gatekeeper enablement: " + enabled);            
        }

    }

    /**
     * Reports FALSE whenever the gatekeeper as a whole is disabled, whatever the stored setting
     * says; otherwise it parses the BrowserSSOEnabled parameter of the global core configuration,
     * with the configured default passed to getParameter. Example: with the parameter stored as
     * DMZ and the gatekeeper disabled the result is FALSE, and after enabling the gatekeeper the
     * same call returns what fromString yields for DMZ.
     */
    public GatekeeperEnablementType isBrowserSSOEnabled () throws GatekeeperSPIException {
        
        if (log.isTraceEnabled()) {
            log.trace("Resolving gatekeeper browser SSO enablement");            
        }

        try {
            gatekeeperFilter.initFromSPI();
        }
        catch (ServletException e) {
            String errorMessage = "Error initializing gatkeeeper";
            log.error(errorMessage);
            throw new GatekeeperSPIException(errorMessage, e);
        }

        // A null configuration after initialization is reported as an SPI exception rather than
        // left to fail later with a NullPointerException.
        GatekeeperConfig gatekeeperConfig = gatekeeperFilter.getGatekeeperConfig();
        if (gatekeeperConfig == null) {
            String errorMessage = "Failed to initialize gatekeeper";
            log.error(errorMessage);
            throw new GatekeeperSPIException(errorMessage);
        }

        // The SSO switches live in the global core configuration, not in any per-service one, so a
        // missing global configuration is fatal here as well.
        CoreConfig globalCoreConfig = gatekeeperConfig.getGlobalCoreConfig();
        if (globalCoreConfig == null) {
            String errorMessage = "Failed to resolve global core configuration object";
            log.error(errorMessage);
            throw new GatekeeperSPIException(errorMessage);
        }

        GatekeeperEnablementType browserSSOEnabled;
        // The gatekeeper check comes after the configuration lookups, so a missing configuration
        // is reported even while the gatekeeper is disabled.
        if (!isGatekeeperEnabled()) {
            browserSSOEnabled = GatekeeperEnablementType.FALSE;
        }
        else {
            String browserRequestsEnabledConfigString = globalCoreConfig.getParameter("BrowserSSOEnabled", GatekeeperConfigConstants.BROWSER_SSO_ENABLED_DEFAULT);
            browserSSOEnabled = GatekeeperEnablementType.fromString (browserRequestsEnabledConfigString);
        }

        if (log.isTraceEnabled()) {
            log.trace("Resolved Gatekeeper browser SSO status: " + browserSSOEnabled);            
        }

        return browserSSOEnabled;
        
    }

    /**
     * Stores the browser SSO setting, as its string form, in the global core configuration. TRUE
     * and DMZ first switch the whole gatekeeper on, raising an event if it was off, because the
     * read side reports FALSE while it is off; FALSE leaves the gatekeeper flag untouched. A null
     * argument passes both comparisons and then fails with a NullPointerException at toString.
     */
    public void enableBrowserSSO (GatekeeperEnablementType enabled) throws GatekeeperSPIException {

        try {
            gatekeeperFilter.initFromSPI();
        }
        catch (ServletException e) {
            String errorMessage = "Error initializing gatkeeeper";
            log.error(errorMessage);
            throw new GatekeeperSPIException(errorMessage, e);
        }

        GatekeeperConfig gatekeeperConfig = gatekeeperFilter.getGatekeeperConfig();
        if (gatekeeperConfig == null) {
            String errorMessage = "Failed to initialize gatekeeper";
            log.error(errorMessage);
            throw new GatekeeperSPIException(errorMessage);
        }

        CoreConfig globalCoreConfig = gatekeeperConfig.getGlobalCoreConfig();
        if (globalCoreConfig == null) {
            String errorMessage = "Failed to resolve global core configuration object";
            log.error(errorMessage);
            throw new GatekeeperSPIException(errorMessage);
        }

        if (enabled == GatekeeperEnablementType.TRUE || enabled == GatekeeperEnablementType.DMZ) {
            enableGatekeeper(true);
        }
            
        // The stored string is what isBrowserSSOEnabled later hands to fromString, so the toString
        // and fromString forms of the enablement type have to match for the value to read back
        // unchanged.
        synchronized (mutex) {
            globalCoreConfig.setStringParameter("BrowserSSOEnabled", enabled.toString());
        }

        if (log.isTraceEnabled()) {
            log.trace("Set browser SSO enablement: " + enabled);            
        }

    }

    /**
     * Follows the same rules as the browser variant, but for the WebServicesSSOEnabled parameter
     * and its own default: FALSE while the gatekeeper is disabled, otherwise the parsed stored
     * value.
     */
    public GatekeeperEnablementType isWebServicesSSOEnabled () throws GatekeeperSPIException {
        
        if (log.isTraceEnabled()) {
            log.trace("Resolving gatekeeper web services SSO enablement");            
        }

        try {
            gatekeeperFilter.initFromSPI();
        }
        catch (ServletException e) {
            String errorMessage = "Error initializing gatkeeeper";
            log.error(errorMessage);
            throw new GatekeeperSPIException(errorMessage, e);
        }

        GatekeeperConfig gatekeeperConfig = gatekeeperFilter.getGatekeeperConfig();
        if (gatekeeperConfig == null) {
            String errorMessage = "Failed to initialize gatekeeper";
            log.error(errorMessage);
            throw new GatekeeperSPIException(errorMessage);
        }

        CoreConfig globalCoreConfig = gatekeeperConfig.getGlobalCoreConfig();
        if (globalCoreConfig == null) {
            String errorMessage = "Failed to resolve global core configuration object";
            log.error(errorMessage);
            throw new GatekeeperSPIException(errorMessage);
        }

        GatekeeperEnablementType webServicesSSOEnabled;
        if (!isGatekeeperEnabled()) {
            webServicesSSOEnabled = GatekeeperEnablementType.FALSE;
        }
        else {
            String webServicesSSOEnabledConfigString = globalCoreConfig.getParameter("WebServicesSSOEnabled", GatekeeperConfigConstants.WEB_SERVICES_SSO_ENABLED_DEFAULT);
            webServicesSSOEnabled = GatekeeperEnablementType.fromString (webServicesSSOEnabledConfigString);
        }

        if (log.isTraceEnabled()) {
            log.trace("Resolved Gatekeeper web services SSO status: " + webServicesSSOEnabled);            
        }

        return webServicesSSOEnabled;
        
    }

    /**
     * Mirrors enableBrowserSSO for the WebServicesSSOEnabled parameter: TRUE or DMZ also switches
     * the gatekeeper on, FALSE only changes the stored value, and null fails at toString.
     */
    public void enableWebServicesSSO (GatekeeperEnablementType enabled) throws GatekeeperSPIException {

        try {
            gatekeeperFilter.initFromSPI();
        }
        catch (ServletException e) {
            String errorMessage = "Error initializing gatkeeeper";
            log.error(errorMessage);
            throw new GatekeeperSPIException(errorMessage, e);
        }

        GatekeeperConfig gatekeeperConfig = gatekeeperFilter.getGatekeeperConfig();
        if (gatekeeperConfig == null) {
            String errorMessage = "Failed to initialize gatekeeper";
            log.error(errorMessage);
            throw new GatekeeperSPIException(errorMessage);
        }

        CoreConfig globalCoreConfig = gatekeeperConfig.getGlobalCoreConfig();
        if (globalCoreConfig == null) {
            String errorMessage = "Failed to resolve global core configuration object";
            log.error(errorMessage);
            throw new GatekeeperSPIException(errorMessage);
        }

        if (enabled == GatekeeperEnablementType.TRUE || enabled == GatekeeperEnablementType.DMZ) {
            enableGatekeeper(true);
        }
            
        synchronized (mutex) {
            globalCoreConfig.setStringParameter("WebServicesSSOEnabled", enabled.toString());
        }

        if (log.isTraceEnabled()) {
            log.trace("Set web services SSO enablement: " + enabled);            
        }

    }

    /**
     * Registers a listener with the filter's event manager so that it receives events such as the
     * one raised by enableGatekeeper. A null listener is logged and ignored, and nothing is
     * registered when the filter has no event manager. This method does not call initFromSPI, so
     * it works with whatever manager the filter holds at that moment.
     */
    public void addEventListener (GatekeeperEventListener listener) throws GatekeeperSPIException {
        
        if (listener == null) {
            log.error("Failed to add event listener: null listener");
            return;
        }

        GatekeeperEventManager gatekeeperEventManager = gatekeeperFilter.getGatekeeperEventManager();
        synchronized (mutex) {
            if (gatekeeperEventManager != null) {
                gatekeeperEventManager.addListener(listener);
            }
        }
        
        if (log.isDebugEnabled()) {
            log.debug("Added gatekeeper event listener with id \"" + listener.getListenerID() + "\" : " + listener.getClass().getName());
        }

    }
    
    /**
     * Counterpart of addEventListener with the same handling: a null listener is logged and
     * ignored, nothing is removed when the filter has no event manager, and initFromSPI is not
     * called.
     */
    public void removeEventListener (GatekeeperEventListener listener) throws GatekeeperSPIException {
        
        if (listener == null) {
            log.error("Failed to remove event listener: null listener");
            return;
        }

        GatekeeperEventManager gatekeeperEventManager = gatekeeperFilter.getGatekeeperEventManager();
        synchronized (mutex) {
            if (gatekeeperEventManager != null) {
                gatekeeperEventManager.removeListener(listener);
            }
        }
        
        if (log.isDebugEnabled()) {
            log.debug("Removed gatekeeper event listener with id \"" + listener.getListenerID() + "\" : " + listener.getClass().getName());
        }

    }

    
    /**
     * Initializes the filter and delegates to the configuration's protected-URI check. The
     * parameter map is passed on as given, including null, whereas resolveServiceName substitutes
     * an empty map.
     */
    public Boolean isServiceEntryPointProtected (String serviceEntryPointURI, Map<String,String[]> serviceEntryPointHttpParams) throws GatekeeperSPIException {

        try {
            gatekeeperFilter.initFromSPI();
        }
        catch (ServletException e) {
            String errorMessage = "Error initializing gatkeeeper";
            log.error(errorMessage);
            throw new GatekeeperSPIException(errorMessage, e);
        }

        GatekeeperConfig gatekeeperConfig = gatekeeperFilter.getGatekeeperConfig();
        if (gatekeeperConfig == null) {
            String errorMessage = "Failed to initialize gatekeeper";
            log.error(errorMessage);
            throw new GatekeeperSPIException(errorMessage);
        }

        return gatekeeperConfig.isProtectedURI(serviceEntryPointURI, serviceEntryPointHttpParams);
    }

    /**
     * Looks up a parameter in the default core configuration of one service, or of the default
     * service when serviceName is null. It returns null when the service or its core configuration
     * cannot be found, and otherwise whatever getParameter gives for the trimmed name, so " Foo "
     * and "Foo" find the same entry.
     */
    public String getConfigurationParameter (String serviceName, String configParamName) throws GatekeeperSPIException {
        
        // Argument checks run before initialization, so a null name fails with
        // NullPointerException, and an empty or whitespace-only name with
        // IllegalArgumentException, without touching the filter.
        if (configParamName == null) {
            throw new NullPointerException("Configuration parameter name cannot be null");
        }
        configParamName = configParamName.trim();
        if (configParamName.length() == 0) {
            throw new IllegalArgumentException("Configuration parameter name cannot be empty");            
        }
        
        if (log.isTraceEnabled()) {
            log.trace("Resolving configuration parameter \"" + configParamName + "\" for service name \"" + serviceName + "\"");
        }

        try {
            gatekeeperFilter.initFromSPI();
        }
        catch (ServletException e) {
            String errorMessage = "Error initializing gatkeeeper";
            log.error(errorMessage);
            throw new GatekeeperSPIException(errorMessage, e);
        }

        GatekeeperConfig gatekeeperConfig = gatekeeperFilter.getGatekeeperConfig();
        if (gatekeeperConfig == null) {
            String errorMessage = "Failed to initialize gatekeeper";
            log.error(errorMessage);
            throw new GatekeeperSPIException(errorMessage);
        }

        GatekeeperServiceConfig serviceConfig = null;
        // Only null selects the default service here; a blank name is looked up by name as given,
        // whereas requestSecurityToken also sends blank names to the default service.
        if (serviceName != null) {
            serviceConfig = gatekeeperConfig.getServiceConfigByName(serviceName);
        }
        else {
            serviceConfig = gatekeeperConfig.getDefaultServiceConfig();
        }
        
        if (serviceConfig == null) {
            if (log.isDebugEnabled()) {
                log.debug("Failed to find service configuration for service name: \"" + serviceName + "\"");
            }
            return null;
        }

        CoreConfig coreConfig = serviceConfig.getDefaultCoreConfig();
        if (coreConfig == null) {
            if (log.isDebugEnabled()) {
                log.debug("Failed to find core configuration for service name: \"" + serviceName + "\"");
            }
            return null;
        }

        String paramValue = coreConfig.getParameter(configParamName);

        if (log.isTraceEnabled()) {
            log.trace("Resolved " + configParamName + "=" + paramValue);
        }

        return paramValue;


    }


    /**
     * Maps a request URI and its HTTP parameters to the name of the matching service
     * configuration. A blank URI selects the default service, and null is returned when no service
     * matches.
     */
    public String resolveServiceName (String serviceEntryPointURI, Map<String,String[]> serviceEntryPointHttpParams) throws GatekeeperSPIException {
        
        // The query string is built only for the trace message; when it is blank, the URI is
        // logged without a trailing question mark.
        if (log.isTraceEnabled()) {
            String httpParamsAsString = SSOHelper.getHttpParamsMapAsQueryString(serviceEntryPointHttpParams, false);
            String uri = serviceEntryPointURI + (StringHelper.isBlank(httpParamsAsString) ? "" : ("?" +  httpParamsAsString));
            log.trace("Resolving RPURI for service entry point \"" + uri + "\"");            
        }

        try {
            gatekeeperFilter.initFromSPI();
        }
        catch (ServletException e) {
            String errorMessage = "Error initializing gatkeeeper";
            log.error(errorMessage);
            throw new GatekeeperSPIException(errorMessage, e);
        }

        GatekeeperConfig gatekeeperConfig = gatekeeperFilter.getGatekeeperConfig();
        if (gatekeeperConfig == null) {
            String errorMessage = "Failed to initialize gatekeeper";
            log.error(errorMessage);
            throw new GatekeeperSPIException(errorMessage);
        }

        GatekeeperServiceConfig serviceConfig = null;
        if (StringHelper.isNotBlank(serviceEntryPointURI)) {
            // A null parameter map is replaced by an empty one before the lookup, so
            // getServiceConfigByURI always receives a map.
            serviceConfig = gatekeeperConfig.getServiceConfigByURI(serviceEntryPointURI, (serviceEntryPointHttpParams == null ? new HashMap<String,String[]>() : serviceEntryPointHttpParams));
        }
        else {
            serviceConfig = gatekeeperConfig.getDefaultServiceConfig();
        }
        if (serviceConfig != null) {
            return serviceConfig.getName();
        }

        if (log.isDebugEnabled()) {
            String s;
            s = SSOHelper.getHttpParamsMapAsQueryString(serviceEntryPointHttpParams, false);
            log.debug("Failed to find core configuration for service entry point URI: \"" + s + "\"");
        }
        
        return null;
    }
    
    /**
     * Returns the relying-party URI of the named service, or of the default service when the name
     * is null, as a string. Null is returned when the service is unknown or has no RPURI.
     */
    public String getRPURI (String serviceName) throws GatekeeperSPIException {
        
        if (log.isTraceEnabled()) {
            log.trace("Resolving RPURI for service entry point \"" + serviceName + "\"");            
        }

        try {
            gatekeeperFilter.initFromSPI();
        }
        catch (ServletException e) {
            String errorMessage = "Error initializing gatkeeeper";
            log.error(errorMessage);
            throw new GatekeeperSPIException(errorMessage, e);
        }

        GatekeeperConfig gatekeeperConfig = gatekeeperFilter.getGatekeeperConfig();
        if (gatekeeperConfig == null) {
            String errorMessage = "Failed to initialize gatekeeper";
            log.error(errorMessage);
            throw new GatekeeperSPIException(errorMessage);
        }

        GatekeeperServiceConfig serviceConfig = null;
        if (serviceName != null) {
            serviceConfig = gatekeeperConfig.getServiceConfigByName(serviceName);
        }
        else {
            serviceConfig = gatekeeperConfig.getDefaultServiceConfig();
        }
        if (serviceConfig != null && serviceConfig.getRpuri() != null) {
            RPURI rpuri = serviceConfig.getRpuri();
            return rpuri.toString();
        }

        if (log.isDebugEnabled()) {
            log.debug("Failed to find core configuration for service name: \"" + serviceName + "\"");
        }
        
        return null;
        
    }

    /**
     * The no-argument form always throws a RuntimeException. Tokens are requested through the
     * overload below, whose RequestSecurityTokenRunner carries the service name, the credentials
     * and the output options.
     */
    public RequestSecurityTokenRunner requestSecurityToken () {
        throw new RuntimeException("This method should never be invoked");
    }

    /**
     * Obtains a TGT-type SSO token for the user held in ctx from the WS-Trust client. It returns
     * the raw token string or, when ctx asks for it, a Base64 form, which may be compressed first.
     * The service's RPURI is passed to the request; if no service or RPURI is found, this is only
     * logged and the request goes ahead with a null RPURI.
     */
    public String requestSecurityToken (RequestSecurityTokenRunner ctx) throws GatekeeperSPIException {
        
        String serviceName = ctx.getServiceName();
        String username = ctx.getAuthnUsername();
        String password = ctx.getAuthnPassword();
        String loginAsUsername = ctx.getLoginAsUsername();
        ctx.getHttpRequest();
        
        if (log.isTraceEnabled()) {
            String tmpServiceName = serviceName == null ? "(unspecified, using default)" : serviceName;
            log.trace("Requesting security token with " + "service name \"" + tmpServiceName + "\" for user \"" + username + "\"");            
        }

        try {
            gatekeeperFilter.initFromSPI();
        }
        catch (ServletException e) {
            String errorMessage = "Error initializing gatkeeeper";
            log.error(errorMessage);
            throw new GatekeeperSPIException(errorMessage, e);
        }

        GatekeeperConfig gatekeeperConfig = gatekeeperFilter.getGatekeeperConfig();
        if (gatekeeperConfig == null) {
            String errorMessage = "Failed to initialize gatekeeper";
            log.error(errorMessage);
            throw new GatekeeperSPIException(errorMessage);
        }

        GatekeeperServiceConfig serviceConfig = null;
        // Blank service names, not only null ones, fall back to the default service here.
        if (StringHelper.isNotBlank(serviceName)) {
            serviceConfig = gatekeeperConfig.getServiceConfigByName(serviceName);
        }
        else {
            serviceConfig = gatekeeperConfig.getDefaultServiceConfig();
        }
        String rpuri = null;
        if (serviceConfig != null && serviceConfig.getRpuri() != null) {
            rpuri = serviceConfig.getRpuri().toString();
        }
        else {
            if (log.isDebugEnabled()) {
                log.debug("Failed to find core configuration for service name: \"" + serviceName + "\"");
            }
        }

        String tokenString = null;
        try {
            // A null password selects the username-only request and any other value the
            // username-and-password request; loginAsUsername and the TGT ticket type are forwarded
            // in both cases.
            if (password == null) {
                tokenString = WSTrustClientHelper.getSSOTokenWithUsernameOnly(null, username, loginAsUsername, SSOTokenTicketTypeFactory.createTicketType("TGT"), rpuri);
            }
            else {
                tokenString = WSTrustClientHelper.getSSOTokenWithUsernameAndPassword(null, username, password, loginAsUsername, SSOTokenTicketTypeFactory.createTicketType("TGT"), rpuri);
            }
        }
        catch (WSTrustClientException e) {
            // The trust client failure is turned into a result object. Its message becomes the SPI
            // exception's message and its code selects the reason code; any code not listed maps
            // to UNKNOWN, so the thrown exception in this branch always carries a reason code.
            WSTrustClientResult trustClientResult = WSTrustClientResult.createFromWSTrustClientException(e);
            GatekeeperSPIException newEx = new GatekeeperSPIException(trustClientResult.getMessageObject(), e);
            // map the trust client result code to an SPI reason code
            switch (trustClientResult.getCode()) {
            
                case WSTrustClientResult.RESULT_ERR_STS_ERROR:
                    newEx.setReasonCode(GatekeeperSPIException.ReasonCode.STS_ERROR);
                    break;
                case WSTrustClientResult.RESULT_ERR_SOAP_FAULT:
                    newEx.setReasonCode(GatekeeperSPIException.ReasonCode.SOAP_FAULT);
                    break;
                case WSTrustClientResult.RESULT_ERR_UNSPECIFIED_STS_ERROR:
                    newEx.setReasonCode(GatekeeperSPIException.ReasonCode.UNSPECIFIED_STS_ERROR);
                    break;
                case WSTrustClientResult.RESULT_ERR_CONNECTION_REFUSED:
                    newEx.setReasonCode(GatekeeperSPIException.ReasonCode.CONNECTION_REFUSED);
                    break;
                case WSTrustClientResult.RESULT_ERR_INVALID_USERID_OR_PASSWORD:
                    newEx.setReasonCode(GatekeeperSPIException.ReasonCode.INVALID_USERID_OR_PASSWORD);
                    break;
                case WSTrustClientResult.RESULT_ERR_READ_TIMED_OUT:
                    newEx.setReasonCode(GatekeeperSPIException.ReasonCode.READ_TIMED_OUT);
                    break;
                default:
                    newEx.setReasonCode(GatekeeperSPIException.ReasonCode.UNKNOWN);
                    break;
            }
            
            throw newEx;
            
        }
        catch (SSOException e) {
            // An SSOException is rethrown with its own message as the exception text, while the
            // log entry adds context.
            String errorMessage = "SSOException caught while obtaining security token: " + e.getMessage();
            log.error(errorMessage, e);
            throw new GatekeeperSPIException(e.getMessage(), e);
        }
        catch (Throwable e) {
            // Any other Throwable, Errors included, is logged and wrapped, so failures from the
            // token request reach the caller only as a GatekeeperSPIException.
            String errorMessage = "Unexpected error while obtaining security token: " + e.getMessage();
            log.error(errorMessage, e);
            throw new GatekeeperSPIException(errorMessage, e);
        }

        // Compression applies only together with Base64, and isResultCompressed is ignored when
        // encoding is off. When both flags are set, the token's UTF-8 bytes are compressed,
        // COMPRESSED_TOKEN_MAGIC is placed in front of the compressed bytes, and the combined
        // array is Base64-encoded, so the marker comes first in the decoded data.
        if (ctx.isResultBase64Encoded()) {
            try {
                byte[] source = tokenString.getBytes("UTF-8");
                if (ctx.isResultCompressed()) {
                    source = SSOHelper.compress(source);
                    source = SSOHelper.concat(WSFedConstants.COMPRESSED_TOKEN_MAGIC, source);
                }
                tokenString = Base64.encodeToString(source, false);
            }
            catch (IOException e) {
                log.error("Error processing token transformation", e);
                throw new GatekeeperSPIException("Error processing token transformation", e);
            }
            catch (SSOException e) {
                log.error("Error compressing token", e);
                throw new GatekeeperSPIException("Error compressing token", e);
            }
        }

        return tokenString;
        
    }
    
    /**
     * Parses the token string, selects a SAML1 policy of the resolved service for the token's
     * ticket type, and returns the token's own validation result copied into a
     * GatekeeperSPIExtendedResult. The WebServices selector uses the web-services policy; Browser
     * and any other value, including null, use the browser policy. localValidation appears only in
     * the trace message.
     */
    public ExtendedResult validateSecurityToken (String serviceName, String ssoToken, GatekeeperSPIProvider.TokenValidationPolicy policySelector, boolean localValidation) throws GatekeeperSPIException {
        if (log.isTraceEnabled()) {
            log.trace("Validating security token (local=" + localValidation + ")");            
        }

        try {
            gatekeeperFilter.initFromSPI();
        }
        catch (ServletException e) {
            String errorMessage = "Error initializing gatkeeeper";
            log.error(errorMessage);
            throw new GatekeeperSPIException(errorMessage, e);
        }

        GatekeeperConfig gatekeeperConfig = gatekeeperFilter.getGatekeeperConfig();
        if (gatekeeperConfig == null) {
            String errorMessage = "Failed to initialize gatekeeper";
            log.error(errorMessage);
            throw new GatekeeperSPIException(errorMessage);
        }

        GatekeeperServiceConfig serviceConfig = null;
        if (serviceName != null) {
            serviceConfig = gatekeeperConfig.getServiceConfigByName(serviceName);
        }
        else {
            serviceConfig = gatekeeperConfig.getDefaultServiceConfig();
        }

            
        SSOToken payloadToken = null;
        try {
            // The token is parsed before the service check below, so a malformed token is reported
            // even when the service is unknown.
            payloadToken = SSOTokenFactory.createSSOToken(ssoToken);
        }
        catch (SSOException e) {
            log.error("Invalid token string", e);
            throw new GatekeeperSPIException("Invalid token string", e);
        }
        
        ExtendedResult res = null;
        
        if (serviceConfig == null) {
            String errorMessage = "Failed to find service configuration for service name: \"" + serviceName + "\"";
            log.error(errorMessage);
            throw new GatekeeperSPIException(errorMessage);
        }

        SAML1Policy policy = serviceConfig.getBrowserTokenPolicy(payloadToken.getTicketType());

        if (policySelector == GatekeeperSPIProvider.TokenValidationPolicy.Browser) {
            policy = serviceConfig.getBrowserTokenPolicy(payloadToken.getTicketType());
        }
        else if (policySelector == GatekeeperSPIProvider.TokenValidationPolicy.WebServices) {
            policy = serviceConfig.getWsTokenPolicy(payloadToken.getTicketType());
        }
        else {
            policy = serviceConfig.getBrowserTokenPolicy(payloadToken.getTicketType());
        }
        // A service that has no policy for the token's ticket type makes validation fail here
        // instead of returning a result.
        if (policy == null) {
            throw new GatekeeperSPIException("Policy for validating token is not defined");
        }

        res = payloadToken.validateToken(policy);

        // Only the code and the message are carried over; the message is wrapped in a new Message
        // built from the original one.
        GatekeeperSPIExtendedResult spiResult = new GatekeeperSPIExtendedResult();
        spiResult.setCode(res.getCode());
        spiResult.setMessage(new Message(res.getMessage()));
        return spiResult;
        
    }

    /**
     * Parses a token string and copies its type, identity, issuer, subject, validity window and
     * claims into a new SSOTokenProperties. A missing gatekeeper configuration is only logged and
     * does not stop the call, since the token parsing below does not use it.
     */
    public SSOTokenProperties getTokenProperties (String ssoTokenString) throws GatekeeperSPIException {
        
        try {
            gatekeeperFilter.initFromSPI();
        }
        catch (ServletException e) {
            String errorMessage = "Error initializing gatkeeeper";
            log.error(errorMessage);
            throw new GatekeeperSPIException(errorMessage, e);
        }

        GatekeeperConfig gatekeeperConfig = gatekeeperFilter.getGatekeeperConfig();
        if (gatekeeperConfig == null) {
            String errorMessage = "Failed to initialize gatekeeper";
            log.error(errorMessage);
        }

        SSOToken ssoToken = null;
        try {
            ssoToken = SSOTokenFactory.createSSOToken(ssoTokenString);
        }
        catch (SSOException e) {
            log.error("Invalid token string", e);
            throw new GatekeeperSPIException("Invalid token string", e);
        }

        SSOTokenProperties ssoTokenProperties = new SSOTokenProperties();
        ssoTokenProperties.setTicketType(ssoToken.getTicketType().getTicketTypeName());
        ssoTokenProperties.setNativeTokenType(ssoToken.getNativeTokenType());
        ssoTokenProperties.setNativeTokenVersion(ssoToken.getNativeTokenVersion());
        ssoTokenProperties.setNativeTokenQName(ssoToken.getNativeTokenQName());
        ssoTokenProperties.setId(ssoToken.getId());
        ssoTokenProperties.setIssuer(ssoToken.getIssuer());
        ssoTokenProperties.setSubjectName(ssoToken.getSubjectName());
        try {
            // If the certificate or public key cannot be read, that field is left null instead of
            // failing the whole call, so the other properties are still returned.
            ssoTokenProperties.setSubjectX509Certificate(ssoToken.getSubjectX509Certificate());
        }
        catch (SSOException e) {
            ssoTokenProperties.setSubjectX509Certificate(null);
        }
        try {
            ssoTokenProperties.setSubjectPublicKey(ssoToken.getSubjectPublicKey());
        }
        catch (SSOException e) {
            ssoTokenProperties.setSubjectPublicKey(null);
        }
        ssoTokenProperties.setIssueInstant(ssoToken.getIssueInstant());
        ssoTokenProperties.setExpired(ssoToken.isExpired());
        ssoTokenProperties.setNotBefore(ssoToken.getNotBefore());
        ssoTokenProperties.setNotOnOrAfter(ssoToken.getNotOnOrAfter());

        // A null claim iterator yields no claims. Claims with a null name are skipped, while a
        // claim with a null value is still added under its name.
        Iterator<SSOClaim> it = ssoToken.getSSOClaims();
        if (it != null) {
            while (it.hasNext()) {
                SSOClaim claim = it.next();
                String claimName = claim.getName();
                String claimValue = claim.getValue();
                if (claimName != null) {
                    ssoTokenProperties.addClaim(claimName, claimValue);
                }
            }
        }
        
        return ssoTokenProperties;
        
    }

}
