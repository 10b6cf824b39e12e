/*
 * Extends the PKIConfig parsing to policy elements, where a flow may also inherit from the
 * application's or the relying party's PKI settings. build clones base or starts empty. It then
 * walks every child of InflowConfig and OutflowConfig in document order and dispatches on the
 * local name. Plain SignatureConfig and EncryptionConfig inherit from the slot's current value;
 * Application* names inherit from applicationPKIConfig and RelyingParty* names from rpPKIConfig.
 * Each matching child replaces its slot, so when several children target one slot the last wins.
 * Unrecognised children are skipped without a log.
 */
package org.eclipse.alf.security.sso.common.http.configuration.builder;

import java.util.Iterator;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.http.configuration.PKIConfig;
import org.eclipse.alf.security.sso.common.http.configuration.PKIConfigData;

/**
 * Adds a four-argument build overload. The inherited two-argument build is still available and
 * looks only for the plain SignatureConfig and EncryptionConfig names.
 */
public class PKIConfigBuilderForPolicy extends PKIConfigBuilder {
	private static final Logger log = Logger.getLogger(PKIConfigBuilderForPolicy.class);

	// element local names
	public static final String APPLICATION_SIGNATURE_CONFIG_LN = "ApplicationSignatureConfig";
	public static final String APPLICATION_ENCRYPTION_CONFIG_LN = "ApplicationEncryptionConfig";

	public static final String RELYING_PARTY_SIGNATURE_CONFIG_LN = "RelyingPartySignatureConfig";
	public static final String RELYING_PARTY_ENCRYPTION_CONFIG_LN = "RelyingPartyEncryptionConfig";

	@SuppressWarnings("unchecked")
	public PKIConfig build(OMElement element,PKIConfig base,PKIConfig applicationPKIConfig,
			PKIConfig rpPKIConfig) {
		// A null element gives null rather than a default config, the same as the parent build.
		if(element == null) { return null; }
		
		PKIConfig pkiConfig;
		if(base != null) {pkiConfig = base.clone();}
		else {
			pkiConfig = new PKIConfig();
		}
		
		OMElement inflowConfigEl = element.getFirstChildWithName(new QName(INFLOW_CONFIG_LN));
		if(inflowConfigEl != null) {
			
			// Iterates all children instead of doing a first-child lookup, so several elements for
			// one slot are applied in order; e.g. SignatureConfig followed by
			// ApplicationSignatureConfig leaves the application-derived value, because that branch
			// ignores the slot's earlier result.
			Iterator<OMElement> it = inflowConfigEl.getChildElements();
			while(it != null && it.hasNext()) {
				OMElement current = it.next();
				
				if(current.getLocalName().equals(SIGNATURE_CONFIG_DATA_LN)) {
					// The plain element takes the slot's present value as its base, which may
					// already reflect an earlier sibling.
					pkiConfig.setInflowSignatureConfig(
							buildPKIConfigData(current,pkiConfig.getInflowSignatureConfig()));
				} else if(current.getLocalName().equals(APPLICATION_SIGNATURE_CONFIG_LN)) {
					// With no applicationPKIConfig the base stays null, so only the values written
					// in the element are set. If that build fails, buildPKIConfigData returns this
					// null base and the slot becomes null.
					PKIConfigData appPKIInflowSignatureConfig = null;
					if(applicationPKIConfig != null) {
						appPKIInflowSignatureConfig = applicationPKIConfig.getInflowSignatureConfig();
					}
					pkiConfig.setInflowSignatureConfig(
							buildPKIConfigData(current,appPKIInflowSignatureConfig));
				} else if(current.getLocalName().equals(RELYING_PARTY_SIGNATURE_CONFIG_LN)) {
					// Same as the application branch but inherits from the relying-party config,
					// again with a null base when none is given.
					PKIConfigData rpPKIInflowSignatureConfig = null;
					if(rpPKIConfig != null) {
						rpPKIInflowSignatureConfig = rpPKIConfig.getInflowSignatureConfig();
					}
					pkiConfig.setInflowSignatureConfig(
							buildPKIConfigData(current,rpPKIInflowSignatureConfig));
				} else if(current.getLocalName().equals(ENCRYPTION_CONFIG_DATA_LN)) {
					// Encryption settings use the same three-way choice of base, kept in the
					// inflow encryption slot.
					pkiConfig.setInflowEncryptionConfig(
							buildPKIConfigData(current,pkiConfig.getInflowEncryptionConfig()));
				} else if(current.getLocalName().equals(APPLICATION_ENCRYPTION_CONFIG_LN)) {
					// Application inflow encryption settings become the base when an application
					// config exists.
					PKIConfigData appPKIInflowEncryptionConfig = null;
					if(applicationPKIConfig != null) {
						appPKIInflowEncryptionConfig = applicationPKIConfig.getInflowEncryptionConfig();
					}
					pkiConfig.setInflowEncryptionConfig(
							buildPKIConfigData(current,appPKIInflowEncryptionConfig));
				} else if(current.getLocalName().equals(RELYING_PARTY_ENCRYPTION_CONFIG_LN)) {
					// Relying-party inflow encryption settings become the base when a
					// relying-party config exists.
					PKIConfigData rpPKIInflowEncryptionConfig = null;
					if(rpPKIConfig != null) {
						rpPKIInflowEncryptionConfig = rpPKIConfig.getInflowEncryptionConfig();
					}
					pkiConfig.setInflowEncryptionConfig(
							buildPKIConfigData(current,rpPKIInflowEncryptionConfig));
				}
			}
		} else {
			if(log.isDebugEnabled()) {
				log.debug("<"+INFLOW_CONFIG_LN+"> element is missing");
			}
		}

		// Outflow children follow the same six-way dispatch, reading the outflow slots of the
		// application and relying-party configs.
		OMElement outflowConfigEl = element.getFirstChildWithName(new QName(OUTFLOW_CONFIG_LN));
		if(outflowConfigEl != null) {
			Iterator<OMElement> it = outflowConfigEl.getChildElements();
			while(it != null && it.hasNext()) {
				OMElement current = it.next();

				if(current.getLocalName().equals(SIGNATURE_CONFIG_DATA_LN)) {
					pkiConfig.setOutflowSignatureConfig(
							buildPKIConfigData(current,pkiConfig.getOutflowSignatureConfig()));
				} else if(current.getLocalName().equals(APPLICATION_SIGNATURE_CONFIG_LN)) {
					// The application branch still ignores the slot's current value, so its
					// position among siblings decides whether it wins.
					PKIConfigData appPKIOutflowSignatureConfig = null;
					if(applicationPKIConfig != null) {
						appPKIOutflowSignatureConfig = applicationPKIConfig.getOutflowSignatureConfig();
					}
					pkiConfig.setOutflowSignatureConfig(
							buildPKIConfigData(current,appPKIOutflowSignatureConfig));
				} else if(current.getLocalName().equals(RELYING_PARTY_SIGNATURE_CONFIG_LN)) {
					// The relying-party outflow signature serves as the base when rpPKIConfig is
					// present; otherwise the build starts from nothing.
					PKIConfigData rpPKIOutflowSignatureConfig = null;
					if(rpPKIConfig != null) {
						rpPKIOutflowSignatureConfig = rpPKIConfig.getOutflowSignatureConfig();
					}
					pkiConfig.setOutflowSignatureConfig(
							buildPKIConfigData(current,rpPKIOutflowSignatureConfig));
				} else if(current.getLocalName().equals(ENCRYPTION_CONFIG_DATA_LN)) {
					pkiConfig.setOutflowEncryptionConfig(
							buildPKIConfigData(current,pkiConfig.getOutflowEncryptionConfig()));
				} else if(current.getLocalName().equals(APPLICATION_ENCRYPTION_CONFIG_LN)) {
					PKIConfigData appPKIOutflowEncryptionConfig = null;
					if(applicationPKIConfig != null) {
						appPKIOutflowEncryptionConfig = applicationPKIConfig.getOutflowEncryptionConfig();
					}
					pkiConfig.setOutflowEncryptionConfig(
							buildPKIConfigData(current,appPKIOutflowEncryptionConfig));
				} else if(current.getLocalName().equals(RELYING_PARTY_ENCRYPTION_CONFIG_LN)) {
					PKIConfigData rpPKIOutflowEncryptionConfig = null;
					if(rpPKIConfig != null) {
						rpPKIOutflowEncryptionConfig = rpPKIConfig.getOutflowEncryptionConfig();
					}
					pkiConfig.setOutflowEncryptionConfig(
							buildPKIConfigData(current,rpPKIOutflowEncryptionConfig));
				}
			}
		} else {
			if(log.isDebugEnabled()) {
				log.debug("<"+OUTFLOW_CONFIG_LN+"> element is missing");
			}
		}

		// The result holds all four slots, each either inherited, rebuilt from XML, or set to null
		// by a failed build with a null base.
		return pkiConfig;
	}
}
