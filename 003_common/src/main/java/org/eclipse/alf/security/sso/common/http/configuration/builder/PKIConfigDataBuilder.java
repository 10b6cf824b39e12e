/*
 * Parses one signature or encryption configuration element into a PKIConfigData from its
 * KeystoreId, PKAlias, PKPassword and CertificateInclusionMethod children. The result starts as
 * base.clone() or a new object, and each parsed value overwrites it only when non-blank, so
 * unspecified fields inherit from base. The password goes through SecretElementBuilder, then
 * property expansion, then EncryptedSettingCryptoProvider.decrypt. A secret parse failure makes
 * build return null, which PKIConfigBuilder treats as a failed build.
 */
package org.eclipse.alf.security.sso.common.http.configuration.builder;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.http.configuration.EncryptedSettingCryptoProvider;
import org.eclipse.alf.security.sso.common.http.configuration.PKIConfigData;
import org.eclipse.alf.security.sso.common.util.SSOHelper;
import org.eclipse.alf.security.sso.common.util.StringHelper;

public class PKIConfigDataBuilder {
	private static final Logger log = Logger.getLogger(PKIConfigDataBuilder.class);

	// configuration element names
	public static final String SIGNATURE_CONFIG_DATA_LN = "SignatureConfig";
	public static final String ENCRYPTION_CONFIG_DATA_LN = "EncryptionConfig";

	public static final String KEYSTORE_ID_LN = "KeystoreId";
	public static final String PK_ALIAS_LN = "PKAlias";
	public static final String PK_PASSWORD_LN = "PKPassword";
	public static final String CERTIFICATE_INCLUSION_METHOD_LN = "CertificateInclusionMethod";

	public PKIConfigDataBuilder() {
		if(log.isDebugEnabled()) {
		}
	}

	/*
	 * base is the current set of PKI configuration data. Any non set values will be set from base.
	 * This essentially provides inheritance.
	 */
	public PKIConfigData build(OMElement element, PKIConfigData base) {
		PKIConfigData retVal;
		// The starting values come from the clone. A null element returns them unchanged, so
		// build(null, base) yields base's values.
		if(base != null) {retVal = (PKIConfigData)base.clone();}
		else {
			retVal = new PKIConfigData();
		}

		if(element == null) {return retVal;}

		// parse keystore ID
		OMElement keystoreIdEl = element.getFirstChildWithName(new QName(KEYSTORE_ID_LN));
		String keystoreId = null;
		if(keystoreIdEl != null) {
			// The text is trimmed before system-property expansion, so surrounding whitespace in
			// the element is never expanded or stored.
			keystoreId = keystoreIdEl.getText().trim();
			keystoreId = SSOHelper.expandSystemProperties(keystoreId);
		}
		// parse certificate alias
		OMElement certificateAliasEl = element.getFirstChildWithName(new QName(PK_ALIAS_LN));
		String alias = null;
		if(certificateAliasEl != null) {
			alias = certificateAliasEl.getText().trim();
			alias = SSOHelper.expandSystemProperties(alias);
		}
		// parse certificate password		
		OMElement certificatePasswordEl = element.getFirstChildWithName(new QName(PK_PASSWORD_LN));
		String certPassword = null;
		if(certificatePasswordEl != null) {
			SecretElementBuilder secretElementBuilder = new SecretElementBuilder();
			try {
				certPassword = secretElementBuilder.parse(certificatePasswordEl);
			} catch(SSOException e) {
				// A failing secret element aborts the whole build with null instead of keeping
				// base; callers log this and fall back.
				return null;
			}
		}
		// This sits outside the if above, so it also receives null when there is no PKPassword
		// element.
		certPassword = SSOHelper.expandSystemProperties(certPassword);

		try
		{                                                                                           
			EncryptedSettingCryptoProvider configCryptoProvider = EncryptedSettingCryptoProvider.getInstance();
			certPassword = configCryptoProvider.decrypt(certPassword);
		}
		catch(Exception e)
		{                                                                                          
			// A decryption failure is only logged: certPassword keeps its expanded value and
			// parsing continues.
			log.error("Error decrypting password: " +e.getMessage(), e);
		}       

		// parse certificate inclusion method
		String certInclusionMethod = null;
		OMElement certificateInclusionMethodEl = element.getFirstChildWithName(new QName(CERTIFICATE_INCLUSION_METHOD_LN));
		if(certificateInclusionMethodEl != null) {
			certInclusionMethod = certificateInclusionMethodEl.getText();
			if(certInclusionMethod != null) {
				certInclusionMethod = certInclusionMethod.trim();
				certInclusionMethod = SSOHelper.expandSystemProperties(certInclusionMethod);
				// Values that map to UNKNOWN are replaced by DirectReference with an error log, so
				// an unsupported method still yields a usable setting.
				PKIConfigData.CertificateInclusionMethod cimCode = PKIConfigData.getCertificateInclusionMethod(certInclusionMethod);
				if(cimCode == PKIConfigData.CertificateInclusionMethod.UNKNOWN) {
					log.error("Unknown or unsupported certificate inclusion method: "+"" +
							certInclusionMethod+". Assuming DirectReference");
					certInclusionMethod = "DirectReference";
				} else {
					if(log.isDebugEnabled()) {
						log.debug("Certificate inclusion method: "+certInclusionMethod);
					}
				}
			} else {
				// Null text also falls back to DirectReference. An absent element leaves
				// certInclusionMethod null, so base's method is kept.
				log.error("Unspecified certificate inclusion method. \"DirectReference\" will be used");
				certInclusionMethod = "DirectReference";
			}
		}

		// Only non-blank values overwrite base; e.g. if the base has alias "a" and the element
		// gives only KeystoreId, the result keeps alias "a" with the new keystore id.
		if(StringHelper.isNotBlank(keystoreId)) {
			retVal.setKeystoreId(keystoreId);
		}
		if(StringHelper.isNotBlank(alias)) {
			retVal.setCertAlias(alias);
		}
		// The password follows the same rule, so a missing or blank secret keeps the inherited key
		// password.
		if(StringHelper.isNotBlank(certPassword)) {
			retVal.setKeyPass(certPassword);
		}
		if(StringHelper.isNotBlank(certInclusionMethod)) {
			retVal.setCertInclusionMethod(certInclusionMethod);
		}

		return retVal;
	}
}
