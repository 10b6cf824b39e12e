package org.eclipse.alf.security.sso.common.token.saml.impl;

import java.security.PublicKey;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.opensaml.SAMLAssertion;

/**
 * Signature helpers for SAML1HandlerImpl.
 */
public class SAML1Helper {

	private static final Logger log = Logger.getLogger(SAML1Helper.class);

	/**
	 * Returns the public key named by the KeyInfo of the assertion's signature: a KeyValue, or the
	 * key of the first X.509 certificate. Null when the assertion is unsigned, has no KeyInfo or
	 * the key cannot be read.
	 */
	public static PublicKey getPublicKeyFromSignature(SAMLAssertion assertion) {
		XMLSignature signature = getSignature(assertion);
		if (signature == null || signature.getKeyInfo() == null) {
			return null;
		}
		KeyInfo keyInfo = signature.getKeyInfo();
		try {
			return keyInfo.getPublicKey();
		} catch (XMLSecurityException e) {
			log.error("Failed to read the public key of the assertion signature", e);
			return null;
		}
	}

	/**
	 * Two signed assertions are the same token when their signature values are equal; two unsigned
	 * ones when their XML is equal. A signed and an unsigned assertion differ.
	 */
	public static boolean compareSignatures(SAMLAssertion assertion, SAMLAssertion other) {
		if (assertion == null || other == null) {
			return assertion == other;
		}
		XMLSignature signature = getSignature(assertion);
		XMLSignature otherSignature = getSignature(other);
		if (signature == null && otherSignature == null) {
			return assertion.toString().equals(other.toString());
		}
		if (signature == null || otherSignature == null) {
			return false;
		}
		try {
			return Arrays.equals(signature.getSignatureValue(), otherSignature.getSignatureValue());
		} catch (XMLSecurityException e) {
			log.error("Failed to read the assertion signature value", e);
			return false;
		}
	}

	private static XMLSignature getSignature(SAMLAssertion assertion) {
		if (assertion == null || !assertion.isSigned()) {
			return null;
		}
		Object nativeSignature = assertion.getNativeSignature();
		return (nativeSignature instanceof XMLSignature) ? (XMLSignature) nativeSignature : null;
	}
}
