/*
 * Reads PKI settings from an Axiom XML tree into a PKIConfig that holds signature and encryption
 * data for both the inflow and the outflow. build starts from base.clone() or from a new
 * PKIConfig, then looks for InflowConfig and OutflowConfig children. For each one it calls
 * buildPKIConfigData with the SignatureConfig or EncryptionConfig child name, passing the slot's
 * current value as the base. PKIConfigDataBuilder then overwrites only the values the XML gives. A
 * missing child or a failed build keeps the base, so partial configuration leaves inherited
 * settings in place.
 */
package org.eclipse.alf.security.sso.common.http.configuration.builder;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.http.configuration.PKIConfig;
import org.eclipse.alf.security.sso.common.http.configuration.PKIConfigData;

public class PKIConfigBuilder {
	private static final Logger log = Logger.getLogger(PKIConfigBuilder.class);

	// element local names
	public static final String INFLOW_CONFIG_LN = "InflowConfig";
	public static final String OUTFLOW_CONFIG_LN = "OutflowConfig";

	public static final String SIGNATURE_CONFIG_DATA_LN = "SignatureConfig";
	public static final String ENCRYPTION_CONFIG_DATA_LN = "EncryptionConfig";

	/**
	 * Builds from el itself rather than from a child. Returns null only when el is null. Falls
	 * back to base, with an error log, when PKIConfigDataBuilder returns null, which it does when
	 * the password secret element fails to parse.
	 */
	public PKIConfigData buildPKIConfigData(OMElement el, PKIConfigData base) {
		if(el == null) { return null; }

		PKIConfigDataBuilder pkiConfigDataBuilder = new PKIConfigDataBuilder();
		PKIConfigData pkiConfig = pkiConfigDataBuilder.build(el, base);
		if(pkiConfig != null) {return pkiConfig;}

		log.error("Failed to build <"+el.getLocalName()+"> element.");
		return base;
	}

	/**
	 * Looks up the first child of el named localName. A missing child is only a warning and base
	 * comes back unchanged; e.g. an InflowConfig with just SignatureConfig leaves the inflow
	 * encryption config as the clone held it.
	 */
	public PKIConfigData buildPKIConfigData(OMElement el,String localName, PKIConfigData base) {
		if(el == null) { return null; }

		OMElement pkiConfigEl = el.getFirstChildWithName(new QName(localName));
		if(pkiConfigEl != null) {
			PKIConfigDataBuilder pkiConfigDataBuilder = new PKIConfigDataBuilder();
			PKIConfigData pkiConfig = pkiConfigDataBuilder.build(pkiConfigEl, base);
			if(pkiConfig != null) {return pkiConfig;}
			
			log.error("Failed to build <"+localName+"> element.");
			return base;
		} else {
			log.warn("<"+localName+"> element is missing");
			return base;
		}
	}
	
	@SuppressWarnings("unchecked")
	public PKIConfig build(OMElement element,PKIConfig base) {
		if(element == null) { return null; }
		
		PKIConfig pkiConfig;
		// Starting from base.clone() lets this element override only what it names; with no base,
		// all four slots start from a new PKIConfig.
		if(base != null) {pkiConfig = base.clone();}
		else {
			pkiConfig = new PKIConfig();
		}
		
		// Each getter result is passed as the base, so every slot inherits whatever the starting
		// config already held for it.
		OMElement inflowConfigEl = element.getFirstChildWithName(new QName(INFLOW_CONFIG_LN));
		if(inflowConfigEl != null) {
			pkiConfig.setInflowSignatureConfig(
					buildPKIConfigData(inflowConfigEl,SIGNATURE_CONFIG_DATA_LN,pkiConfig.getInflowSignatureConfig()));
			pkiConfig.setInflowEncryptionConfig(						
					buildPKIConfigData(inflowConfigEl,ENCRYPTION_CONFIG_DATA_LN,pkiConfig.getInflowEncryptionConfig()));
		} else {
			// A missing flow element leaves both of that flow's slots as inherited; it is logged
			// only at debug level.
			if(log.isDebugEnabled()) {
				log.debug("<"+INFLOW_CONFIG_LN+"> element is missing");
			}
		}

		// Same lookup for the outflow pair, applied after the inflow so both flows come from one
		// element.
		OMElement outflowConfigEl = element.getFirstChildWithName(new QName(OUTFLOW_CONFIG_LN));
		if(outflowConfigEl != null) {
			pkiConfig.setOutflowSignatureConfig(
					buildPKIConfigData(outflowConfigEl,SIGNATURE_CONFIG_DATA_LN,pkiConfig.getOutflowSignatureConfig()));
			pkiConfig.setOutflowEncryptionConfig(
					buildPKIConfigData(outflowConfigEl,ENCRYPTION_CONFIG_DATA_LN,pkiConfig.getOutflowEncryptionConfig()));
		} else {
			if(log.isDebugEnabled()) {
				log.debug("<"+OUTFLOW_CONFIG_LN+"> element is missing");
			}
		}

		return pkiConfig;
	}
}
