/*
 * Parses a PrincipalEndorsmentMethods element into a PrincipalEndorsmentConfig with up to two
 * credentials: a username/password pair and an X.509 signature configuration. The username comes
 * from trimmed text, and the password from SecretElementBuilder plus property expansion and
 * decryption, as in PKIConfigDataBuilder. The signature part walks the children of
 * X509CertificateSignature and builds a PKIConfigData through PKIConfigDataBuilder. Its base is
 * the application's or relying party's outflow signature config, or none. Each credential is set
 * only when it passes its checks, so a weak part is left out rather than failing the whole build.
 */
package org.eclipse.alf.security.sso.common.http.configuration.builder;

import java.util.Iterator;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.http.configuration.EncryptedSettingCryptoProvider;
import org.eclipse.alf.security.sso.common.http.configuration.PKIConfig;
import org.eclipse.alf.security.sso.common.http.configuration.PKIConfigData;
import org.eclipse.alf.security.sso.common.http.configuration.PrincipalEndorsmentConfig;
import org.eclipse.alf.security.sso.common.util.SSOHelper;
import org.eclipse.alf.security.sso.common.util.StringHelper;

public class PrincipalEndorsmentConfigBuilder {
	private static final Logger log = Logger.getLogger(PrincipalEndorsmentConfigBuilder.class);

	public static final String PRINCIPAL_ENDORSMENT_METHODS_LN = "PrincipalEndorsmentMethods";

	public static final String USERNAME_CREDENTIAL_LN = "UsernameCredential";
	public static final String USERNAME_LN = "Username";
	public static final String PASSWORD_LN = "Password";
	public static final String X509CERTSIGNATURE_CREDENTIAL_LN = "X509CertificateSignature";
	public static final String RELYING_PARTY_SIGNATURE_CONFIG_LN = "RelyingPartySignatureConfig";
	public static final String RELYING_PARTY_ENCRYPTION_CONFIG_LN = "RelyingPartyEncryptionConfig";
	public static final String APPLICATION_SIGNATURE_CONFIG_LN = "ApplicationSignatureConfig";
	public static final String APPLICATION_ENCRYPTION_CONFIG_LN = "ApplicationEncryptionConfig";

	public PrincipalEndorsmentConfigBuilder() {
		if(log.isDebugEnabled()) {
		}
	}

	/**
	 * A null element yields an empty config. A wrongly named root element yields null, and so does
	 * a failing password secret element.
	 */
	public PrincipalEndorsmentConfig build(OMElement element, PKIConfig applicationPKIConfig, PKIConfig rpPKIConfig) {
		PrincipalEndorsmentConfig retVal = new PrincipalEndorsmentConfig();

		if(element == null) {return retVal;}

		// The root's own name is checked, unlike the other builders here, which look only at
		// children.
		if(!element.getLocalName().equals(PRINCIPAL_ENDORSMENT_METHODS_LN)) {
			log.error("Invalid configuration element <"+element.getLocalName()+"> " +
					"when expectin <"+PRINCIPAL_ENDORSMENT_METHODS_LN+">");
			return null;
		}

		// parse user credential
		OMElement usernameCredentialEl = element.getFirstChildWithName(new QName(USERNAME_CREDENTIAL_LN));
		if(usernameCredentialEl != null) {
			OMElement usernameEl = usernameCredentialEl.getFirstChildWithName(new QName(USERNAME_LN));
			String username = null;
			if(usernameEl != null) {
				username = usernameEl.getText().trim();
				username = SSOHelper.expandSystemProperties(username);
			}

			OMElement passwordEl = usernameCredentialEl.getFirstChildWithName(new QName(PASSWORD_LN));
			String password = null;
			if(passwordEl != null) {
				SecretElementBuilder secretElementBuilder = new SecretElementBuilder();
				try {
					password = secretElementBuilder.parse(passwordEl);
					password = SSOHelper.expandSystemProperties(password);


					// A decryption failure is logged and the expanded password is used as is.
					try
					{
						EncryptedSettingCryptoProvider configCryptoProvider = EncryptedSettingCryptoProvider.getInstance();
						password = configCryptoProvider.decrypt(password);
					}
					catch(Exception e)
					{
						log.error("Error decrypting password: " +e.getMessage(), e);
					}
				} catch(SSOException e) {
					// A failed secret returns null for the whole endorsement config, discarding
					// the username and skipping the signature part.
					return null;
				}
			}

			// A blank username drops the credential pair entirely. With a valid username, an empty
			// password becomes the empty string before storing.
			if(StringHelper.isBlank(username)) {
				log.error("Username empty in endorsing credentials configuration, skipping configuration");
			} else {
				if(StringHelper.isEmpty(password)) {
					password = "";
				}
				retVal.setUsernamePasswordCredentials(username,password);
			}
		}

		// parse signature config
		OMElement signatureCredentialEl = element.getFirstChildWithName(new QName(X509CERTSIGNATURE_CREDENTIAL_LN));
		if(signatureCredentialEl != null) {
			PKIConfigData signatureConfig = null;
			
			// One builder instance serves every child, since PKIConfigDataBuilder keeps no state
			// between build calls.
			PKIConfigDataBuilder signatureConfigDataBuilder = new PKIConfigDataBuilder();

			// Children are processed in order and each recognised one replaces signatureConfig, so
			// the last of the three names wins; e.g. ApplicationSignatureConfig followed by
			// SignatureConfig leaves a config built with no base.
			Iterator<OMElement> it = signatureCredentialEl.getChildElements();
			while(it != null && it.hasNext()) {
				OMElement currentEl = it.next();
				
				if(currentEl.getLocalName().equals(APPLICATION_SIGNATURE_CONFIG_LN)) {
					// The application config's outflow signature settings serve as the base for
					// this element.
					signatureConfig = signatureConfigDataBuilder.build(currentEl,applicationPKIConfig.getOutflowSignatureConfig());
					if (log.isDebugEnabled()) {
						log.debug("Using application signature configuration");
					}
					continue;
				}
				
				if(currentEl.getLocalName().equals(RELYING_PARTY_SIGNATURE_CONFIG_LN)) {
					// The relying party's outflow signature settings serve as the base here.
					signatureConfig = signatureConfigDataBuilder.build(currentEl,rpPKIConfig.getOutflowSignatureConfig());
					if (log.isDebugEnabled()) {
						log.debug("Using relying party signature configuration");
					}
					continue;
				}
				
				if(currentEl.getLocalName().equals(PKIConfigDataBuilder.SIGNATURE_CONFIG_DATA_LN)) {
					// A null base means only the fields written in the element are set.
					signatureConfig = signatureConfigDataBuilder.build(currentEl,null);
					if (log.isDebugEnabled()) {
						log.debug("Built signature configuration object");
					}
					continue;
				}
				
				// Unknown children are logged at info level and do not clear an earlier result.
				log.info("<" + currentEl.getLocalName()
						+ "> element is unknown.");
			}
			
			// The config is kept only with a non-blank keystore id and alias; e.g. a
			// SignatureConfig with KeystoreId but no PKAlias and no base is dropped with no log. A
			// null build result, from a failed password secret, also fails this check.
			boolean validPKIConfig = (signatureConfig != null) &&
					(StringHelper.isNotBlank(signatureConfig.getKeystoreId())) &&
					(StringHelper.isNotBlank(signatureConfig.getCertAlias()));
			
			if(validPKIConfig) {
				retVal.setSignatureConfig(signatureConfig);
			}
		}

		return retVal;
	}
}
