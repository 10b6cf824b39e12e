package org.eclipse.alf.security.sso.server.gatekeeper.config.builder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.RPURI;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfig;
import org.eclipse.alf.security.sso.common.http.configuration.DynamicCoreConfigProvider;
import org.eclipse.alf.security.sso.common.http.configuration.builder.CoreConfigBuilder;
import org.eclipse.alf.security.sso.common.http.configuration.builder.DynamicCoreConfigBuilder;
import org.eclipse.alf.security.sso.common.http.configuration.builder.PKIConfigBuilderForPolicy;
import org.eclipse.alf.security.sso.common.http.configuration.matcher.SOAPMatcher;
import org.eclipse.alf.security.sso.common.http.configuration.matcher.URIMatcher;
import org.eclipse.alf.security.sso.common.http.configuration.matcher.builder.SOAPMatcherBuilder;
import org.eclipse.alf.security.sso.common.http.configuration.matcher.builder.URIMatcherBuilder;
import org.eclipse.alf.security.sso.common.keystore.KeystoreProviderRegistry;
import org.eclipse.alf.security.sso.common.token.SSOTokenTicketType;
import org.eclipse.alf.security.sso.common.token.SSOTokenTicketTypeFactory;
import org.eclipse.alf.security.sso.common.token.sa.policy.SAPolicy;
import org.eclipse.alf.security.sso.common.token.sa.policy.builder.SAPolicyBuilder;
import org.eclipse.alf.security.sso.common.token.saml.policy.SAML1Policy;
import org.eclipse.alf.security.sso.common.token.saml.policy.builder.SAML1PolicyBuilder;
import org.eclipse.alf.security.sso.common.util.FileIOHelper;
import org.eclipse.alf.security.sso.common.util.SSOHelper;
import org.eclipse.alf.security.sso.common.util.StringHelper;
import org.eclipse.alf.security.sso.common.util.XMLHelper;
import org.eclipse.alf.security.sso.server.gatekeeper.config.GatekeeperConfig;
import org.eclipse.alf.security.sso.server.gatekeeper.config.GatekeeperServiceConfig;

/**
 * OMElements builder for {@link GatekeeperServiceConfig}
 */
public class GatekeeperServiceConfigBuilder {
	
	private static final Logger log = Logger.getLogger(GatekeeperServiceConfigBuilder.class);
	
	/**
	 * Local name of a Service configuration element
	 */
	public static final String SERVICE_CONFIG_LN = "Service";
	/**
	 * Local name of the ServiceEntryPoints element
	 */
	public static final String SERVICE_ENTRY_POINTS_LN = "ServiceEntryPoints";
	/**
	 * Local name of the BrowserRequests element
	 */
	public static final String BROWSER_REQUESTS_LN = "BrowserRequests";
	/**
	 * Local name of the SOAPRequests element
	 */
	public static final String SOAP_REQUESTS_LN = "SOAPRequests";
	/**
	 * Local name of the DMZ element
	 */
	public static final String DMZ_LN = "DMZ";
	/**
	 * Local name of the RelyingParty element
	 */
	public static final String RELYINGPARTY_LN = "RelyingParty";
	/**
	 * Local name of the type element
	 */
	public static final String RELYINGPARTY_TYPE_LN = "Type";
	/**
	 * Local name of the realm element
	 */
	public static final String RELYINGPARTY_REALM_LN = "Realm";
	/**
	 * Local name of the instance element
	 */
	public static final String RELYINGPARTY_INSTANCE_LN = "Instance";
	/**
	 * Local name of the LocalLogoutURI element
	 */
	public static final String LOCAL_LOGOUT_URI_LN = "LocalLogoutURI";
	/**
	 * Local name of the GlobalLogoutURI element
	 */
	public static final String GLOBAL_LOGOUT_URI_LN = "GlobalLogoutURI";
	/**
	 * Local name of the core configuration element
	 */
	public static final String CORE_CONFIG_LN = new CoreConfigBuilder().getLocalName();
	/**
	 * Local name of the dynamic configuration provider element
	 */
	public static final String DYNAMIC_CORE_CONFIG__LN = new DynamicCoreConfigBuilder().getLocalName();	
	/**
	 * Local name of the relying party PKI configuration element
	 */
	public static final String RELYING_PARTY_PKI_CONFIG_LN = "RelyingPartyPKIConfig";
	/**
	 * Local name of the browser requests token policies element
	 */
	public static final String BROWSER_TOKEN_POLICIES_LN = "BrowserTokenPolicies";
	/**
	 * Local name of the tokenPolicy element
	 */
	public static final String BROWSER_TOKEN_POLICY_LN = "BrowserTokenPolicy";
	/**
	 * Local name of the WS requests token policies element
	 */
	public static final String WS_TOKEN_POLICIES_LN = "WSTokenPolicies";
	/**
	 * Local name of the tokenPolicy element
	 */
	public static final String WS_TOKEN_POLICY_LN = "WSTokenPolicy";

	/**
	 * Local name of the SAtokenPolicy element
	 */
	public static final String SA_TOKEN_POLICY_LN = "SATokenPolicy";

	/**
	 * Attribute name of the name attribute
	 */
	public static final String ATTR_NAME = "name";	
	
	/**
	 * Attribute name for pointing to an external configuration file
	 */
	public static final String ATTR_FILE = "file";
	
	/**
	 * Attribute name for the type of the gatekeeper service
	 */
	public static final String ATTR_TYPE = "type";
	
	/**
	 * Attribute name for the the default gatekeeper service
	 */
	public static final String ATTR_DEFAULT = "default";	
	
	/**
	 * Attribute name for specifying the protection level for the service
	 */
	public static final String ATTR_PROTECTION_LEVEL = "protectionLevel";

	/**
	 * Attribute name for specifying the ticket types policies
	 */
	public static final String ATTR_TICKET_TYPE = "ticketType";

	/**
	 * Attribute value specifying that the ticket type is a SSO token
	 */
	public static final String ATTRVALUE_TOKEN_TYPE__SSO = "SSO";

	/**
	 * Attribute value specifying that the ticket type is a SA token
	 */
	public static final String ATTRVALUE_TOKEN_TYPE__SA = "SA";

	/**
	 * Attribute value for a service that only initiates requests (client)
	 */
	public static final String ATTRVALUE_TYPE_CALL_OUT = "out";
	
	/**
	 * Attribute value for a service that only accepts requests (server)
	 */
	public static final String ATTRVALUE_TYPE_CALL_IN = "in";
	
	/**
	 * Attribute value for a service that initiates and accepts requests 
	 */
	public static final String ATTRVALUE_TYPE_CALL_INOUT = "inout";

	/**
	 * Attribute value for a service accepts all kinds of requests
	 */
	public static final String ATTRVALUE_PROTECTION_LEVEL_ALL = "all";

	/**
	 * Attribute value for a service accepts only SOAP requests
	 */
	public static final String ATTRVALUE_PROTECTION_LEVEL_SOAP = "soap";

	/**
	 * Attribute value for a service accepts only Browser requests
	 */
	public static final String ATTRVALUE_PROTECTION_LEVEL_BROWSER = "browser";	
	
	/**
	 * Default service name
	 */
	public static final String ATTR_NAME_DEFAULT = "default";	
	
	/**
	 * Default service type (call in)
	 */
	public static final int ATTR_TYPE_DEFAULT = GatekeeperServiceConfig.SERVICE_TYPE_CALL_IN;
	
	/**
	 * Default protection level (all)
	 */
	public static final int ATTR_PROTECTION_LEVEL_DEFAULT = GatekeeperServiceConfig.SERVICE_PROTECTION_LEVEL_ALL;	
	
	/**
	 * Base path for loading referenced files
	 */
	private String basePath = null;	
	
	/**
	 * Reference to a containing GatekeeperConfig
	 */
	private GatekeeperConfig gatekeeperConfig = null;


	/**
	 * Default ctor
	 */
	public GatekeeperServiceConfigBuilder() {
		
	}
	
	/**
	 * Convenience ctor
	 * @param basePath
	 */
	public GatekeeperServiceConfigBuilder(String basePath){
		this.basePath = basePath;
	}
	
	/**
	 * Returns the root local name of a configuration element
	 */
	public String getLocalName(){
		return SERVICE_CONFIG_LN;
	}
	
	/**
	 * Builds a GatekeeperServiceConfig instance from an XML file
	 * 
	 * @param configName Location of the configuration file - either a file system path or a classpath element
	 * @return Build GatekeeperServiceConfig instance or <code>null</code> if parsing error
	 * @throws SSOException In case of missing data
	 */
	public GatekeeperServiceConfig build(String configName) throws SSOException{
		// Returns null when the resource cannot be loaded. The stream opened here is closed here,
		// while build(InputStream) leaves closing to its caller.
		GatekeeperServiceConfig retVal = null;
		
		// try load the file
		InputStream is = FileIOHelper.loadResource(this.basePath, configName);
		
		try {
		if(is != null){
			// we loaded the file ok, try to build the configuration
			retVal = build(is);
		}
		} finally {
		if(is != null){
			// close the input stream
			try {
				is.close();
			} catch (IOException e) {
				log.error("Error while closing input stream");
			}
		}
		}
		
		return retVal;
	}
	
	/**
	 * Builds the configuration object tree from an input stream
	 * 
	 * @param instream Input stream
	 * @return The built config or <code>null</code> if parsing errors
	 * @throws SSOException In case of missing data
	 */
	public GatekeeperServiceConfig build(InputStream instream) throws SSOException{
		// A null stream is an error here, whereas build(OMElement, ...) answers a null element
		// with null instead of throwing.
		if(instream == null) {
			String errMsg = "Invalid input stream: null";
			log.error(errMsg);
			throw new SSOException(errMsg);
		}
		
		StAXOMBuilder builder = null;
		try {
			builder = new StAXOMBuilder(instream);
		} catch (XMLStreamException e) {
			String errMsg = "Error obtaining StAXOMBuilder while trying to build config file object";
			log.error(errMsg, e);
			throw new SSOException(errMsg,e);
		}
		OMElement el = builder.getDocumentElement();
		
		if(el == null){
			String errMsg = "The OM builder returned empty document";
			log.error(errMsg);
			throw new SSOException(errMsg);
		}
		
		// build the config tree
		return build(el);
	}
	
	/**
	 * Builds the Gatekeeper configuration from an OMElement
	 * 
	 * @param element Stating OMElement or the service config element
	 * @return Build GatekeeperServiceConfig object or <code>null</code> if there are parsing errors
	 * @throws SSOException In case of missing data
	 * @see GatekeeperServiceConfig
	 */
	public GatekeeperServiceConfig build(OMElement element) throws SSOException {
		return build(element, null);
	}

	/**
	 * Builds the Gatekeeper configuration from an OMElement
	 * 
	 * @param element Stating OMElement or the service config element
	 * @param base Base GatekeeperServiceConfig instance (optional)
	 * @return Build GatekeeperServiceConfig object or <code>null</code> if there are parsing errors
	 * @throws SSOException In case of missing data
	 * @see GatekeeperServiceConfig
	 */
	public GatekeeperServiceConfig build(OMElement element, GatekeeperServiceConfig base) throws SSOException{
		
		if(element == null) {
			log.error("Cannot build configuration object from null element");
			return null;
		}
		
		// first find the service element
		OMElement el = null;		
		// The argument may be the <Service> element itself or its parent. For a parent, only the
		// first <Service> child is read, looked up by a QName carrying just the local name.
		if(element.getLocalName().equals(getLocalName())){
			// we got the correct element, no need for search
			el = element;
		} else {
			// try to select the service element
			el = element.getFirstChildWithName(new QName(getLocalName()));			
		}

		// stop if not found
		if (el == null){
			log.error("Config element cannot be found");
			return null;
		}
		
		// obtain the gatekeeper service config object we're reading into
		GatekeeperServiceConfig serviceConfig = null;
		// A base config is filled in place. When a later step returns null, it is left partly
		// updated, since nothing is rolled back.
		if(base != null){
			// we got a base config - extract reference
			serviceConfig = base;
		} else {
			// no base config - create a brand new one
			serviceConfig = new GatekeeperServiceConfig(this.gatekeeperConfig);
		}
		
		// Only a null value is replaced with "default"; this check does not treat a blank name as
		// missing.
		String name = XMLHelper.getAttribute(el, ATTR_NAME);
		if(name == null) {
			if(log.isDebugEnabled()){
				log.debug("<" + getLocalName() + "> @name attribute missing. Assuming: \"" + ATTR_NAME_DEFAULT + "\"");
			}
			// assume name = default
			name = ATTR_NAME_DEFAULT;
		}
		
		// isDefault is changed only for a value SSOHelper.toBoolean accepts. A blank or unparsable
		// value leaves the current setting, which is the base config's value when one is passed.
		String isDefaultAttrString = XMLHelper.getAttribute(el, ATTR_DEFAULT);
		if (StringHelper.isNotBlank(isDefaultAttrString)) {
			Boolean isDefaultBoolean = SSOHelper.toBoolean(isDefaultAttrString);
			if (isDefaultBoolean != null) {
				// set default on serviceConfig object
				serviceConfig.setIsDefault(isDefaultBoolean);
			}
		}
		
		// service type: 0 = out, 1 = in, 2 = inout
		String typeString = XMLHelper.getAttribute(el, ATTR_TYPE);
		// Matching is exact and case-sensitive: "IN" counts as unknown and falls back to 1, just
		// like a missing attribute. isCallInService below tests for 1 and 2, so renumbering these
		// values changes which services take incoming calls.
		int type = ATTR_TYPE_DEFAULT;
		if(typeString == null){
			// assume type = default 
			if(log.isDebugEnabled()){
				log.debug("<" + getLocalName() + "> @" + ATTR_TYPE +" attribute missing. Assuming: \"" + ATTR_TYPE_DEFAULT + "\"");
			}	
			type = ATTR_TYPE_DEFAULT;
		} else if (typeString.equals(ATTRVALUE_TYPE_CALL_IN)){
			type = GatekeeperServiceConfig.SERVICE_TYPE_CALL_IN;
		} else if (typeString.equals(ATTRVALUE_TYPE_CALL_OUT)){
			type = GatekeeperServiceConfig.SERVICE_TYPE_CALL_OUT;
		} else if (typeString.equals(ATTRVALUE_TYPE_CALL_INOUT)){
			type = GatekeeperServiceConfig.SERVICE_TYPE_CALL_INOUT;
		} else {
			if(log.isDebugEnabled()){
				log.debug("Unknown <" + getLocalName() + "> @" + ATTR_TYPE + " attribute. Assuming: \"" + ATTR_TYPE_DEFAULT + "\"");
			}			
			type = ATTR_TYPE_DEFAULT;
		}		
		// in and inout services accept incoming calls
		boolean isCallInService = type == GatekeeperServiceConfig.SERVICE_TYPE_CALL_IN || type == GatekeeperServiceConfig.SERVICE_TYPE_CALL_INOUT;
		
		// protection level: 0 = soap, 1 = browser, 2 = all
		String protectionLevelString = XMLHelper.getAttribute(el, ATTR_PROTECTION_LEVEL);
		int protectionLevel = ATTR_PROTECTION_LEVEL_DEFAULT;
		if(protectionLevelString == null) {
			// assume protection level = default
			if(log.isDebugEnabled()){
				log.debug("<" + getLocalName() + ">" + "  @" + ATTR_PROTECTION_LEVEL +" attribute missing. Assuming: \"" + ATTR_PROTECTION_LEVEL_DEFAULT + "\"");
			}
			protectionLevel = ATTR_PROTECTION_LEVEL_DEFAULT; 
		} else if (protectionLevelString.equals(ATTRVALUE_PROTECTION_LEVEL_ALL)){
			protectionLevel = GatekeeperServiceConfig.SERVICE_PROTECTION_LEVEL_ALL;
		} else if (protectionLevelString.equals(ATTRVALUE_PROTECTION_LEVEL_BROWSER)){
			protectionLevel = GatekeeperServiceConfig.SERVICE_PROTECTION_LEVEL_BROWSER;
		} else if (protectionLevelString.equals(ATTRVALUE_PROTECTION_LEVEL_SOAP)){
			protectionLevel = GatekeeperServiceConfig.SERVICE_PROTECTION_LEVEL_SOAP;
		} else {
			if(log.isDebugEnabled()){
				log.debug("Unknown <" + getLocalName() + "> @" + ATTR_PROTECTION_LEVEL + " attribute. Assuming: \"" + ATTR_PROTECTION_LEVEL_DEFAULT + "\"");
			}			
			protectionLevel = ATTR_PROTECTION_LEVEL_DEFAULT;
		}
		// now configure the read data
		serviceConfig.setName(name);
		serviceConfig.setType(type);
		serviceConfig.setProtectionLevel(protectionLevel);		
		
		// now parse the service entry points
		OMElement serviceURIsEl = el.getFirstChildWithName(new QName(SERVICE_ENTRY_POINTS_LN));		
		if(serviceURIsEl != null){			
			// see which kind of requests we filter
			OMElement browserRequestsURIsEl = serviceURIsEl.getFirstChildWithName(new QName(BROWSER_REQUESTS_LN));
			OMElement soapRequestsURIsEl = serviceURIsEl.getFirstChildWithName(new QName(SOAP_REQUESTS_LN));
			// see which kind of requests we filter in DMZ
			OMElement dmzEl = serviceURIsEl.getFirstChildWithName(new QName(DMZ_LN));			

			// save the URIMatchers added so that they can be used by inout services
			List<URIMatcher> browserURIMatchersAdded = new ArrayList<URIMatcher>();
			// These lists hold only the matchers built in this call, separate from any a base
			// config already holds, so the cross-over copies just these.
			List<SOAPMatcher>soapURIMatchersAdded = new ArrayList<SOAPMatcher>();
			
			// filter browser requests
			if(browserRequestsURIsEl != null){
				URIMatcherBuilder uriMatcherBuilder = new URIMatcherBuilder();
				Iterator<OMElement> uriMatcherIt = browserRequestsURIsEl.getChildrenWithName(new QName(uriMatcherBuilder.getLocalName()));
				if(uriMatcherIt != null && uriMatcherIt.hasNext()){
					OMElement uriMatcherEl; //working variable
					int urisAdded = 0;//working variable
					while(uriMatcherIt.hasNext()){
						uriMatcherEl = uriMatcherIt.next();
						URIMatcher uriMatcher = uriMatcherBuilder.build(uriMatcherEl);
						if(uriMatcher != null){
							// add to the list
							serviceConfig.addBrowserServiceURIMatcher(uriMatcher);
							// keep track
							browserURIMatchersAdded.add(uriMatcher);
							urisAdded ++;
							// log
							if(log.isDebugEnabled()){
								log.debug("<" + uriMatcherBuilder.getLocalName() + "> element loaded: " + uriMatcher.toString());
							}
						} else {
							// error parsing the element
							log.error("Failed to build <" + uriMatcherBuilder.getLocalName() + "> element, skipping");
						}
					}
					// Reached only when every <URIMatcher> child failed to build, since the
					// iterator had at least one element.
					if(urisAdded == 0){
						if(log.isDebugEnabled()){
							log.debug("<"+ BROWSER_REQUESTS_LN + "> element is missing. No browser requests will be authenticated.");
						}
					}
				} else {
					if(log.isDebugEnabled()){
						log.debug("No <" + uriMatcherBuilder.getLocalName() + "> found under <" + browserRequestsURIsEl.getLocalName() + ">");
					}
				}
			} else {
				if(isCallInService) {
					if(log.isDebugEnabled()){
						log.debug("<"+ BROWSER_REQUESTS_LN + "> element is missing. No browser requests will be authenticated.");
					}
				}
				// Null marks <BrowserRequests> as absent; the cross-over below depends on that,
				// not on the list being empty.
				browserURIMatchersAdded = null;
			}
			
			// filter SOAP Requests
			if(soapRequestsURIsEl != null){
				SOAPMatcherBuilder soapMatcherBuilder = new SOAPMatcherBuilder();
				Iterator<OMElement> soapMatcherIt = soapRequestsURIsEl.getChildrenWithName(new QName(soapMatcherBuilder.getLocalName()));
				if(soapMatcherIt != null && soapMatcherIt.hasNext()){
					OMElement soapMatcherEl; // working variable
					int urisAdded = 0; // working variable
					while(soapMatcherIt.hasNext()){
						soapMatcherEl = soapMatcherIt.next();
						SOAPMatcher soapMatcher = soapMatcherBuilder.build(soapMatcherEl);
						if(soapMatcher != null){
							// add to the list
							serviceConfig.addSOAPServiceSOAPMatcher(soapMatcher);
							// add to the current list
							soapURIMatchersAdded.add(soapMatcher);
							urisAdded ++;
							// log
							if(log.isDebugEnabled()){
								log.debug("<" + soapMatcherBuilder.getLocalName() + "> element loaded: " + soapMatcher.toString());
							}
						} else {
							// error parsing the matcher
							log.error("Failed to build <" + soapMatcherBuilder.getLocalName() + "> element, skipping");
						}
					}
					if(urisAdded == 0){
						if(log.isDebugEnabled()){
							log.debug("No <" + soapMatcherBuilder.getLocalName() + "> elements found.");
						}
					}
				} else {
					if(log.isDebugEnabled()){
						log.debug("No <" + soapMatcherBuilder.getLocalName() + "> found under <" + soapRequestsURIsEl.getLocalName() + ">");
					}
				}
			} else {
				if(isCallInService){
					if(log.isDebugEnabled()){
						log.debug("<"+ SOAP_REQUESTS_LN + "> element is missing.");
					}
				}
				// Null, not an empty list, marks <SOAPRequests> as absent. The block below copies
				// matchers across only for in and inout services, and only when one element is
				// absent (null) and the other produced at least one matcher. A present but empty
				// element gives an empty list and copies nothing. Each copy is a new instance, so
				// the browser and SOAP lists never share a matcher object. For example, with
				// protectionLevel "all" and only <SOAPRequests> holding two matchers, two browser
				// matchers are added, built from those two.
				soapURIMatchersAdded = null;
			}
			
			// if we had an OUT/IN call - then use the browser/soap matchers as SOAP/Browser matchers
			if(isCallInService){
				// error check
				if( (protectionLevel == GatekeeperServiceConfig.SERVICE_PROTECTION_LEVEL_ALL || protectionLevel == GatekeeperServiceConfig.SERVICE_PROTECTION_LEVEL_BROWSER)
						&& (browserURIMatchersAdded == null) && (soapURIMatchersAdded != null) && (soapURIMatchersAdded.size() > 0)){
					// the all request has been configured for browser and we have SOAP ONLY matchers
					for(URIMatcher uriMatcher : soapURIMatchersAdded){
						// use the soap matcher as a browser matcher
						serviceConfig.addBrowserServiceURIMatcher(new URIMatcher(uriMatcher));
					}
				}
				// error check
				if( (protectionLevel == GatekeeperServiceConfig.SERVICE_PROTECTION_LEVEL_ALL || protectionLevel == GatekeeperServiceConfig.SERVICE_PROTECTION_LEVEL_SOAP)
						&&	(soapURIMatchersAdded == null) && (browserURIMatchersAdded != null) && (browserURIMatchersAdded.size() > 0)){
					// the all request has been configured for soap and we have BROWSER ONLY matchers
					for(URIMatcher uriMatcher : browserURIMatchersAdded){
						// use the browser matcher as a soap matcher
						serviceConfig.addSOAPServiceSOAPMatcher(new SOAPMatcher(uriMatcher));
					}
				}
			}	
					
			// DMZ matchers go to their own lists. They are not copied across and do not take part
			// in the cross-over above.
			if(dmzEl != null){
				// see which kind of requests we filter in DMZ
				OMElement dmzbrowserRequestsURIsEl = dmzEl.getFirstChildWithName(new QName(BROWSER_REQUESTS_LN));
				OMElement dmzsoapRequestsURIsEl = dmzEl.getFirstChildWithName(new QName(SOAP_REQUESTS_LN));
								
				// filter browser requests in DMZ
				if(dmzbrowserRequestsURIsEl != null){
					URIMatcherBuilder uriMatcherBuilder = new URIMatcherBuilder();
					Iterator<OMElement> uriMatcherIt = dmzbrowserRequestsURIsEl.getChildrenWithName(new QName(uriMatcherBuilder.getLocalName()));
					if(uriMatcherIt != null && uriMatcherIt.hasNext()){
						OMElement uriMatcherEl; //working variable
						while(uriMatcherIt.hasNext()){
							uriMatcherEl = uriMatcherIt.next();
							URIMatcher uriMatcher = uriMatcherBuilder.build(uriMatcherEl);
							if(uriMatcher != null){
								serviceConfig.addDMZBrowserServiceURIMatcher(uriMatcher);
								// log
								if(log.isDebugEnabled()){
									log.debug("<" + uriMatcherBuilder.getLocalName() + "> element loaded: " + uriMatcher.toString());
								}
							} else {
								// error parsing the element
								log.error("Failed to build <" + uriMatcherBuilder.getLocalName() + "> element, skipping");
							}
						}
					} else {
						if(log.isDebugEnabled()){
							log.debug("No <" + uriMatcherBuilder.getLocalName() + "> found under <" + dmzbrowserRequestsURIsEl.getLocalName() + ">");
						}
					}
				}
				
				// filter SOAP Requests in DMZ
				if(dmzsoapRequestsURIsEl != null){
					SOAPMatcherBuilder soapMatcherBuilder = new SOAPMatcherBuilder();
					Iterator<OMElement> soapMatcherIt = dmzsoapRequestsURIsEl.getChildrenWithName(new QName(soapMatcherBuilder.getLocalName()));
					if(soapMatcherIt != null && soapMatcherIt.hasNext()){
						OMElement soapMatcherEl; // working variable
						while(soapMatcherIt.hasNext()){
							soapMatcherEl = soapMatcherIt.next();
							SOAPMatcher soapMatcher = soapMatcherBuilder.build(soapMatcherEl);
							if(soapMatcher != null){
								serviceConfig.addDMZSOAPServiceSOAPMatcher(soapMatcher);
								// log
								if(log.isDebugEnabled()){
									log.debug("<" + soapMatcherBuilder.getLocalName() + "> element loaded: " + soapMatcher.toString());
								}
							} else {
								// error parsing the matcher
								log.error("Failed to build <" + soapMatcherBuilder.getLocalName() + "> element, skipping");
							}
						}
					} else {
						if(log.isDebugEnabled()){
							log.debug("No <" + soapMatcherBuilder.getLocalName() + "> found under <" + dmzsoapRequestsURIsEl.getLocalName() + ">");
						}
					}
				}
			}
		
		} else {
			// no <ServiceEntryPoints> element found
			if(isCallInService){
				// Only in and inout services get the default-constructed matchers. An out service
				// without <ServiceEntryPoints> gets no browser or SOAP matchers.
				if(log.isDebugEnabled()){
					log.debug("<"+ SERVICE_ENTRY_POINTS_LN + "> element is missing. Assuming all: (*) uris are applicable");
				}
				//add universal matchers to filter all requests
				serviceConfig.addBrowserServiceURIMatcher(new URIMatcher());
				serviceConfig.addSOAPServiceSOAPMatcher(new SOAPMatcher());
			}			
		}	
		
		// read the relying party URI
		OMElement rpuriEl = el.getFirstChildWithName(new QName(RELYINGPARTY_LN));
		// Type, Realm and Instance each fall back to "anonymous" when absent or blank after
		// trimming. RPURI then decides whether the three values are valid together.
		if(rpuriEl != null){
			// starting parsing data
			String rpType = null;
			OMElement rpTypeEl = rpuriEl.getFirstChildWithName(new QName(RELYINGPARTY_TYPE_LN));
			if(rpTypeEl != null){
				rpType = rpTypeEl.getText().trim();				
			} 
			if(StringHelper.isBlank(rpType)){
				// the type of the relying party is missing - assume "anonymous"
				if(log.isDebugEnabled()){
					log.debug("<" + RELYINGPARTY_TYPE_LN + "> element is missing. Assuming \"anonymous\"");
				}
				rpType = "anonymous";
			}
			
			String rpRealm = null;
			OMElement rpRealmEl = rpuriEl.getFirstChildWithName(new QName(RELYINGPARTY_REALM_LN));
			if(rpRealmEl != null){
				rpRealm = rpRealmEl.getText().trim();				
			} 
			if(StringHelper.isBlank(rpRealm)){
				// the realm of the relying party is missing - assume "anonymous"
				if(log.isDebugEnabled()){
					log.debug("<" + RELYINGPARTY_REALM_LN + "> element is missing. Assuming \"anonymous\"");
				}
				rpRealm = "anonymous";
			}

			String rpInstance = null;
			OMElement rpInstanceEl = rpuriEl.getFirstChildWithName(new QName(RELYINGPARTY_INSTANCE_LN));
			if(rpInstanceEl != null){
				rpInstance = rpInstanceEl.getText().trim();				
			} 
			if(StringHelper.isBlank(rpInstance)){
				// the instance of the relying party is missing - assume "anonymous"
				if(log.isDebugEnabled()){
					log.debug("<" + RELYINGPARTY_INSTANCE_LN + "> element is missing. Assuming \"anonymous\"");
				}
				rpInstance = "anonymous";
			}			

			// try parse rpu
			RPURI rpuri = null;
			try {
				rpuri = new RPURI(rpType, rpRealm, rpInstance);
			} catch (SSOException e) {
				// we could not parse the RPURI with the given data
				log.error("<" + RELYINGPARTY_LN + "> element contains invalid data " + 
							"and cannot be used as relying party identification URI: " + 
							"rpType=\"" + rpType + "\", " +
							"rpRealm=\"" + rpRealm + "\", " +
							"rpInstance=\"" + rpInstance + "\"", e);
				// An invalid relying party ends the whole build with null instead of an exception,
				// even though name, type and matchers are already set on the config.
				return null;
			}		
			
			// set data on config
			serviceConfig.setRpuri(rpuri);
			
			if(log.isDebugEnabled()){
				log.debug("<" + RELYINGPARTY_LN + "> element parsed: \"" + rpuri.toString() + "\"");
			}
			
		} else {
			// the element is missing, so default to RPURI.anonymous
			if(log.isDebugEnabled()){
				log.debug("<" + RELYINGPARTY_LN + "> element is missing. Defaulting to " + RPURI.getAnonymous());
			}
			// Both branches set an rpuri before the token policy steps. Those steps hand
			// serviceConfig.getRpuri() to each policy, so moving this parsing below them would
			// give the policies whatever was set before.
			serviceConfig.setRpuri(RPURI.createRPURI());
		}
		
		// add single global logout URI if any
		OMElement globalLogoutURIEl = el.getFirstChildWithName(new QName(GLOBAL_LOGOUT_URI_LN));
		if(globalLogoutURIEl != null){
			// The child is looked up by the literal name "URIMatcher", not by URIMatcherBuilder's
			// local name.
			OMElement uriMatcherEl = globalLogoutURIEl.getFirstChildWithName(new QName("URIMatcher"));
			if(uriMatcherEl != null){
				URIMatcherBuilder uriMatcherBuilder = new URIMatcherBuilder();
				URIMatcher uriMatcher = uriMatcherBuilder.build(uriMatcherEl);
				
				if(uriMatcher == null){
					// error parsing element
					log.error("Error parsing logout URI for serivice \"" + serviceConfig.getName() + "\"");
					// A logout <URIMatcher> that fails to build ends the whole service build with
					// null, unlike entry point matchers, which are skipped.
					return null;
				}
				// add the uri matcher to the logout URI
				serviceConfig.setGlobalLogoutURI(uriMatcher);
				
			} else {
				// In this branch the global logout URI is not reset, so a value from a base config
				// stays. When <GlobalLogoutURI> itself is absent, the value is cleared.
				if(log.isDebugEnabled()){
					log.debug("<" + GLOBAL_LOGOUT_URI_LN + "><URIMatcher> element is missing "
							+ "for service + \"" + serviceConfig.getName() + "\". Logout will not be possible for this service");
				}
			}
		} else {
			if(isCallInService){
					log.debug("<" + GLOBAL_LOGOUT_URI_LN + "><URIMatcher> element is missing "
							+ "for service + \"" + serviceConfig.getName() + "\". Logout will not be possible for this service");
			}
			serviceConfig.setGlobalLogoutURI(null);
		}
		
		// add single logout URI if any
		OMElement logoutURIEl = el.getFirstChildWithName(new QName(LOCAL_LOGOUT_URI_LN));
		if(logoutURIEl != null){
			OMElement uriMatcherEl = logoutURIEl.getFirstChildWithName(new QName("URIMatcher"));
			if(uriMatcherEl != null){
				URIMatcherBuilder uriMatcherBuilder = new URIMatcherBuilder();
				URIMatcher uriMatcher = uriMatcherBuilder.build(uriMatcherEl);
				
				if(uriMatcher == null){
					// error parsing element
					log.error("Error parsing logout URI for serivice \"" + serviceConfig.getName() + "\"");
					return null;
				}
				// add the uri matcher to the logout URI
				serviceConfig.setLocalLogoutURI(uriMatcher);
				
			} else {
				if(log.isDebugEnabled()){
					log.debug("<" + LOCAL_LOGOUT_URI_LN + "><URIMatcher> element is missing "
							+ "for service + \"" + serviceConfig.getName() + "\". Logout will not be possible for this service");
				}
				// Unlike the global logout case, a <LocalLogoutURI> without a <URIMatcher> child
				// clears any value from a base config.
				serviceConfig.setLocalLogoutURI(null);
			}
		} else {
			if(isCallInService){
					log.debug("<" + LOCAL_LOGOUT_URI_LN + "> element is missing. Logout redirect is disabled for this service");
			}
			serviceConfig.setLocalLogoutURI(null);
		}

		// now start parsing PKI configuration for relying party
		OMElement pkiConfigEl = el.getFirstChildWithName(new QName(RELYING_PARTY_PKI_CONFIG_LN));
		if(pkiConfigEl != null){
			// The service's current PKI config is the base that the element overrides, and the
			// gatekeeper's global PKI config supplies the defaults.
			PKIConfigBuilderForPolicy pkiConfigBuilder = new PKIConfigBuilderForPolicy();
			// apply the service configuration overriding global seetings
			serviceConfig.setPkiConfig(pkiConfigBuilder.build(pkiConfigEl,
					serviceConfig.getPkiConfig(),	/* base pki config overriden by service config */
					gatekeeperConfig.getPkiConfig(), /* global config - defaults fro this service */
					null)
			);
		} else {
			// element is missing
			if(log.isDebugEnabled()){
				log.debug("<" + RELYING_PARTY_PKI_CONFIG_LN + "> element is missing.");
			}
		} 

		// start parsing core configuration (general settings for the gatekeeper)
		CoreConfig coreConfig = gatekeeperConfig.getGlobalCoreConfig();
		OMElement configEl = el.getFirstChildWithName(new QName(CORE_CONFIG_LN));
		String configFile = XMLHelper.getAttribute(configEl, ATTR_FILE);
		
		if(configEl != null){

			// now start parsing data
			CoreConfigBuilder builder = new CoreConfigBuilder(basePath);
			
			if(StringHelper.isNotBlank(configFile)){
				// we got a file location - try loading
					InputStream is = FileIOHelper.loadResource(basePath, configFile);
					
					if(is != null){
						// we loaded the file ok, try to build the configuration on top of the existing config
						try {
							coreConfig = builder.build(is, coreConfig);
						} finally {
						
						// The stream is closed right after building, before the result is checked.
						try {
							is.close();
						} catch (IOException e) {
							log.error("Error closing input stream");
						}
						
						}
						if(coreConfig == null){
							log.error("Failed to load core configuration");
                        }
					} else {
						log.error("Failed to load CoreConfig from \"" + configFile + "\" (basePath=\"" + basePath + "\"");
					}				
			}

			// parse the rest of the elements
			coreConfig = builder.build(configEl,
					coreConfig /* we pass the existing config as it may contain data from the file*/
			);			
			
			// The inline element was applied after the file, on top of whatever the file produced,
			// so inline settings are layered over file settings. If the file could not be opened,
			// the inline element was applied over the global config. If the file opened but did
			// not build, it was applied over null.
			serviceConfig.setCoreConfig(coreConfig);
			
		} else {
			// element is missing
			if(log.isDebugEnabled()){
				// Without the element, the service gets a clone of the global core config rather
				// than the global instance itself, or a new CoreConfig when there is no global
				// one.
				log.debug("<" + CORE_CONFIG_LN + "> element is missing. Assuming defaults");
			}
			// use a copy of the global core config, or a new empty config, with its cookie manager
			// set up from its parameters (the global one is built without)
			coreConfig = gatekeeperConfig.getGlobalCoreConfig() != null ? (CoreConfig)gatekeeperConfig.getGlobalCoreConfig().clone() : new CoreConfig();
			coreConfig.initializeCookieManager();
			serviceConfig.setCoreConfig(coreConfig);
		}

		// start parsing core configuration provider settings (general settings for the gatekeeper)
		OMElement dynamicCoreConfigEl = el.getFirstChildWithName(new QName(new DynamicCoreConfigBuilder().getLocalName()));
		if(dynamicCoreConfigEl != null){
			// now start parsing data
			DynamicCoreConfigBuilder builder = new DynamicCoreConfigBuilder(basePath);
			
			// coreConfig here is either the result of the <CoreConfig> branch or the service's
			// copy of the global config. When it is null, the provider falls back to the global config, both for
			// building and as its default. This step must stay before the token policy steps,
			// which reassign coreConfig.
			DynamicCoreConfigProvider coreConfigProvider = builder.build(dynamicCoreConfigEl,
					coreConfig == null ? gatekeeperConfig.getGlobalCoreConfig() : coreConfig);
			if(coreConfigProvider != null){
				coreConfigProvider.setDefaultCoreConfig(coreConfig == null ? gatekeeperConfig.getGlobalCoreConfig() : coreConfig);
			}
			serviceConfig.setCoreConfigProvider(coreConfigProvider);
		}

		// start parsing tokens policy
		SAPolicyBuilder saTokenPolicyBuilder = new SAPolicyBuilder();
		
		OMElement saTokenPolicyEl = el.getFirstChildWithName(new QName(SA_TOKEN_POLICY_LN));
		SAPolicy saTokenPolicy;

		if(saTokenPolicyEl != null){
			String saTokenPolicyFile = XMLHelper.getAttribute(saTokenPolicyEl, ATTR_FILE);
			
			if(StringHelper.isBlank(saTokenPolicyFile)){
				//we have no file - try parsing inline
				saTokenPolicy = saTokenPolicyBuilder.build(saTokenPolicyEl);
				
				// now see if we need to augment the keystore for signing
				coreConfig = serviceConfig.getDefaultCoreConfig();
				// From here on coreConfig holds the service's default core config, and the parsed
				// <CoreConfig> result is no longer reachable through it. For an inline policy, the
				// core registry is put into the policy's own registry in place.
				if(coreConfig != null && coreConfig.getKeystoreProviderRegistry() != null) {
					// yes - we need to add the signing info too
					KeystoreProviderRegistry coreKeystoreProviderRegistry = coreConfig.getKeystoreProviderRegistry();
					KeystoreProviderRegistry saTokenPolicyKeystoreProviderRegistry = saTokenPolicy.getKeystoreProviderRegistry();
					
					// now put the signing information within the saTP keystoreprovider registry
					saTokenPolicyKeystoreProviderRegistry.put(coreKeystoreProviderRegistry);
				}
				
				// now set the service ctx rpuri
				saTokenPolicy.setServiceContextRPURI(serviceConfig.getRpuri());
				serviceConfig.setSaPolicy(saTokenPolicy);
			} else {
				// try loading the file
				InputStream is = FileIOHelper.loadResource(basePath, saTokenPolicyFile);
				
				if(is != null) {
					// we loaded the file ok, try to build the configuration
					try {
					saTokenPolicy = saTokenPolicyBuilder.build(is);
					
					// now see if we need to augment the keystore for signing
					coreConfig = serviceConfig.getDefaultCoreConfig();
					if(coreConfig != null && coreConfig.getKeystoreProviderRegistry() != null) {
						// yes - we need to add the signing info too
						KeystoreProviderRegistry keystoreProviderRegistry = new KeystoreProviderRegistry();
						KeystoreProviderRegistry coreKeystoreProviderRegistry = coreConfig.getKeystoreProviderRegistry();
						KeystoreProviderRegistry saTokenPolicyKeystoreProviderRegistry = saTokenPolicy.getKeystoreProviderRegistry();
						
						// now put the signing information within the saTP keystoreprovider registry
						keystoreProviderRegistry.put(coreKeystoreProviderRegistry);
						// Core entries are put first and the policy's own entries second into a
						// fresh registry, which then replaces the policy's registry.
						keystoreProviderRegistry.put(saTokenPolicyKeystoreProviderRegistry);
						saTokenPolicy.setKeystoreProviderRegistry(keystoreProviderRegistry);
					}
					
					// now set the service ctx rpuri
					saTokenPolicy.setServiceContextRPURI(serviceConfig.getRpuri());
					serviceConfig.setSaPolicy(saTokenPolicy);
					} finally {
					
					try {
						is.close();
					} catch (IOException e) {
						log.error("Error closing input stream");
					}
					
					}
				} else {
					// An SA policy file that cannot be loaded still leaves a default SAPolicy on
					// the service. Browser and WS policy files that fail to load add nothing.
					log.error("Failed to load SATokenPolicy from \"" + saTokenPolicyFile + "\" (basePath=\"" + basePath + "\"");
					// create a defaults policy
					saTokenPolicy = new SAPolicy();
					serviceConfig.setSaPolicy(saTokenPolicy);
				}
			}
		} else {
			if(log.isDebugEnabled()){
				log.debug("<" + SA_TOKEN_POLICY_LN + "> element is missing. Using defaults");
			}
			// create a defaults policy
			saTokenPolicy = new SAPolicy();
			serviceConfig.setSaPolicy(saTokenPolicy);
		}
		
		// start parsing tokens policy
		SAML1PolicyBuilder samlPolicyBuilder = new SAML1PolicyBuilder();
		
		OMElement browserTokenPoliciesEl = el.getFirstChildWithName(new QName(BROWSER_TOKEN_POLICIES_LN));
		Iterator<OMElement> policiesElIt = null;
		if(browserTokenPoliciesEl != null){
			policiesElIt = browserTokenPoliciesEl.getChildrenWithName(new QName(BROWSER_TOKEN_POLICY_LN));
		}

		// The default "*" policy is added only when <BrowserTokenPolicies> is absent. A present
		// element with no <BrowserTokenPolicy> children adds no browser policy at all.
		if(policiesElIt != null){
			// build each policy and add it to the service config
			while(policiesElIt.hasNext()){
				OMElement browserTokenPolicyEl = policiesElIt.next();
				SAML1Policy browserTokenPolicy;
				
				String browserTokenPolicyFile = XMLHelper.getAttribute(browserTokenPolicyEl, ATTR_FILE);
				String browserTokenPolicyTicketType = XMLHelper.getAttribute(browserTokenPolicyEl, ATTR_TICKET_TYPE);
				// A blank ticketType registers the policy under "*", the same ticket type the
				// fallback policy uses.
				if(StringHelper.isBlank(browserTokenPolicyTicketType)){
					// we could not obtain the ticket type
					browserTokenPolicyTicketType = "*";
				}
				
				// we got a valid ticket type now
				SSOTokenTicketType ticketType = SSOTokenTicketTypeFactory.createTicketType(browserTokenPolicyTicketType);

				if(StringHelper.isBlank(browserTokenPolicyFile)){
					//we have no file - try parsing inline
					browserTokenPolicy = samlPolicyBuilder.build(browserTokenPolicyEl);
					
					// now see if we need to augment the keystore for signing
					coreConfig = serviceConfig.getDefaultCoreConfig();
					if(coreConfig != null && coreConfig.getKeystoreProviderRegistry() != null) {
						// yes - we need to add the signing info too
						KeystoreProviderRegistry coreKeystoreProviderRegistry = coreConfig.getKeystoreProviderRegistry();
						KeystoreProviderRegistry browserTokenPolicyKeystoreProviderRegistry = browserTokenPolicy.getKeystoreProviderRegistry();
						
						// now put the signing information within the btp keystoreprovider registry
						browserTokenPolicyKeystoreProviderRegistry.put(coreKeystoreProviderRegistry);
					}
					
					// now set the service ctx rpuri
					browserTokenPolicy.setServiceContextRPURI(serviceConfig.getRpuri());					
					serviceConfig.addBrowserTokenPolicy(ticketType, browserTokenPolicy);
				} else {
					// try loading the file
					InputStream is = FileIOHelper.loadResource(basePath, browserTokenPolicyFile);
					
					// A file that cannot be loaded skips only this policy; the loop goes on with
					// the next one.
					if(is != null){
						// we loaded the file ok, try to build the configuration
						try {
						browserTokenPolicy = samlPolicyBuilder.build(is);
						
						// now see if we need to augment the keystore for signing
						coreConfig = serviceConfig.getDefaultCoreConfig();
						if(coreConfig != null && coreConfig.getKeystoreProviderRegistry() != null) {
							// yes - we need to add the signing info too
							KeystoreProviderRegistry keystoreProviderRegistry = new KeystoreProviderRegistry();
							KeystoreProviderRegistry coreKeystoreProviderRegistry = coreConfig.getKeystoreProviderRegistry();
							KeystoreProviderRegistry browserTokenPolicyKeystoreProviderRegistry = browserTokenPolicy.getKeystoreProviderRegistry();
							
							// now put the signing information within the btp keystoreprovider registry
							keystoreProviderRegistry.put(coreKeystoreProviderRegistry);
							keystoreProviderRegistry.put(browserTokenPolicyKeystoreProviderRegistry);
							browserTokenPolicy.setKeystoreProviderRegistry(keystoreProviderRegistry);
						}						

						// now set the service ctx rpuri
						browserTokenPolicy.setServiceContextRPURI(serviceConfig.getRpuri());
						serviceConfig.addBrowserTokenPolicy(ticketType, browserTokenPolicy);
						} finally {
						
						try {
							is.close();
						} catch (IOException e) {
							log.error("Error closing input stream");
						}						
						}
					} else {
						// error loading the policy file
						log.error("Failed to load BrowserTokenPolicy from \"" + browserTokenPolicyFile + "\" (basePath=\"" + basePath + "\"");
					}
				}				
			}
		} else {
			// element is missing
			if(log.isDebugEnabled()){
				log.debug("<" + BROWSER_TOKEN_POLICY_LN + "> element is missing. Using defaults");
			}
			// as a fallback create a default empty policy which handles everything
			SAML1Policy browserTokenPolicy = new SAML1Policy();
			serviceConfig.addBrowserTokenPolicy(SSOTokenTicketTypeFactory.createTicketType("*"), browserTokenPolicy);
		}		

		// start parsing WS tokens policy
		OMElement wsTokenPoliciesEl = el.getFirstChildWithName(new QName(WS_TOKEN_POLICIES_LN));
		// The iterator variable is shared with the browser step. It is reset so that an absent
		// <WSTokenPolicies> reaches the fallback instead of reusing the consumed browser iterator.
		policiesElIt = null;
		if(wsTokenPoliciesEl != null){
			policiesElIt = wsTokenPoliciesEl.getChildrenWithName(new QName(WS_TOKEN_POLICY_LN));
		}

		if(policiesElIt != null){
			// build each policy and add it to the service config
			while(policiesElIt.hasNext()){
				OMElement wsTokenPolicyEl = policiesElIt.next();
				SAML1Policy wsTokenPolicy;
				String wsTokenPolicyFile = XMLHelper.getAttribute(wsTokenPolicyEl, ATTR_FILE);

				String wsTokenPolicyTokenType = XMLHelper.getAttribute(wsTokenPolicyEl, ATTR_TICKET_TYPE);
				if(StringHelper.isBlank(wsTokenPolicyTokenType)){
					// we could not obtain the ticket type
					wsTokenPolicyTokenType = "*";
				}
				
				// we got a valid ticket type now
				SSOTokenTicketType wsTicketType = SSOTokenTicketTypeFactory.createTicketType(wsTokenPolicyTokenType);
				
				if(StringHelper.isBlank(wsTokenPolicyFile)){
					//we have no file - try parsing inline
					wsTokenPolicy = samlPolicyBuilder.build(wsTokenPolicyEl);
					
					// now see if we need to augment the keystore for signing
				coreConfig = serviceConfig.getDefaultCoreConfig();
				if(coreConfig != null && coreConfig.getKeystoreProviderRegistry() != null) {
						// yes - we need to add the signing info too
						KeystoreProviderRegistry coreKeystoreProviderRegistry = coreConfig.getKeystoreProviderRegistry();
						KeystoreProviderRegistry wsTokenPolicyKeystoreProviderRegistry = wsTokenPolicy.getKeystoreProviderRegistry();
						
						// now put the signing information within the wstp keystoreprovider registry
						wsTokenPolicyKeystoreProviderRegistry.put(coreKeystoreProviderRegistry);
				}
					
					// now set the service ctx rpuri
					wsTokenPolicy.setServiceContextRPURI(serviceConfig.getRpuri());

					serviceConfig.addWsTokenPolicy(wsTicketType, wsTokenPolicy);
				} else {
					// try loading the file
					InputStream is = FileIOHelper.loadResource(basePath, wsTokenPolicyFile);
					
					try {
					if(is != null){
						// we loaded the file ok, try to build the configuration
						wsTokenPolicy = samlPolicyBuilder.build(is);
						
						// now see if we need to augment the keystore for signing
				coreConfig = serviceConfig.getDefaultCoreConfig();
				// In this file branch the core registry is put straight into the policy's own
				// registry, as in the inline branch, not into a fresh combined registry.
				if(coreConfig != null && coreConfig.getKeystoreProviderRegistry() != null) {
						// yes - we need to add the signing info too
						KeystoreProviderRegistry coreKeystoreProviderRegistry = coreConfig.getKeystoreProviderRegistry();
						KeystoreProviderRegistry wsTokenPolicyKeystoreProviderRegistry = wsTokenPolicy.getKeystoreProviderRegistry();
						
						// now put the signing information within the wstp keystoreprovider registry
						wsTokenPolicyKeystoreProviderRegistry.put(coreKeystoreProviderRegistry);
				}
						
						// now set the service ctx rpuri
						wsTokenPolicy.setServiceContextRPURI(serviceConfig.getRpuri());

						serviceConfig.addWsTokenPolicy(wsTicketType, wsTokenPolicy);
					} else {
						// error loading the policy file
						log.error("Failed to load WSTokenPolicy from \"" + wsTokenPolicyFile + "\" (basePath=\"" + basePath + "\"");
					}
					} finally {
					
					// The stream is closed only after the policy has been built and added, and
					// only when it was opened.
					if(is != null){
						try {
							is.close();
						} catch (IOException e) {
							log.error("Error closing input stream");
						}
					}
					}
				}				
			}
		} else {
			// element is missing
			if(log.isDebugEnabled()){
				log.debug("<" + WS_TOKEN_POLICY_LN + "> element is missing. Using defaults");
			}
			// as a fallback create a default empty policy which handles everything
			SAML1Policy wsTokenPolicy = new SAML1Policy();
			// Same rule as for browser policies: the "*" fallback is added only when
			// <WSTokenPolicies> is absent.
			serviceConfig.addWsTokenPolicy(SSOTokenTicketTypeFactory.createTicketType("*"), wsTokenPolicy);
		}		
	
		// When a base config was passed, this is that same object, not a copy.
		return serviceConfig;
	}

	/**
	 * Sets the base path for loading imported configuration files
	 * 
	 * @param basePath The basePath to set.
	 */
	public void setBasePath(String basePath) {
		// Used to resolve build(String) and the file attributes of <CoreConfig>, <SATokenPolicy>
		// and the token policies. It is also passed on to CoreConfigBuilder and
		// DynamicCoreConfigBuilder.
		this.basePath = basePath;
	}

	/**
	 * Sets the GatekeeperConfig object from which the service is built
	 * 
	 * @param gatekeeperConfig The gatekeeperConfig to set.
	 */
	public void setGatekeeperConfig(GatekeeperConfig gatekeeperConfig) {
		// Must be set before building from an element. It is given to each new service config and
		// read for the PKI and core config defaults.
		this.gatekeeperConfig = gatekeeperConfig;
	}
}
