/*
 * Checks that each credentials type written as a WS-Security token is read back by
 * AuthnCredentialsFactory as the same type with the same values. It covers UsernameTokens for
 * plain, NTLM and digest passwords, and binary tokens for X.509 and OTP. Both the XML-string path
 * and the SecurityToken path are exercised.
 */
package org.eclipse.alf.security.sso.common.ws.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.apache.axiom.om.OMElement;

import org.eclipse.alf.security.sso.common.credentials.AuthnCredentialsFactory;
import org.eclipse.alf.security.sso.common.credentials.IAuthnCredentials;
import org.eclipse.alf.security.sso.common.credentials.NTLMCredentials;
import org.eclipse.alf.security.sso.common.credentials.OTPTokenCredentials;
import org.eclipse.alf.security.sso.common.credentials.UsernamePasswordCredentials;
import org.eclipse.alf.security.sso.common.credentials.X509Credentials;
import org.eclipse.alf.security.sso.common.token.OTPTokenFactory;
import org.junit.Test;

/**
 * The WS-Security tokens as the credentials write and read them: each credentials type comes
 * back from its XML as the same type with the same values.
 */
public class WSSecExtModelTest {

    /**
     * One shared factory instance serves every credentials type in both tests.
     */
    private final AuthnCredentialsFactory factory = AuthnCredentialsFactory.getInstance();

    @Test
    public void usernameTokensComeBackAsTheirCredentialsType() throws Exception {
        // Written as XML and parsed back, a username/password pair keeps both values.
        UsernamePasswordCredentials plain = (UsernamePasswordCredentials) factory.createFromXMLString(
            factory.createUsernamePasswordCredentials("alice", "secret").toXMLString());
        assertEquals("alice", plain.getUsername());
        assertEquals("secret", plain.getPassword());

        // no password element, and the domain as extension element
        String ntlmXml = factory.createNTLMCredentials("CORP", "bob").toXMLString();
        assertFalse(ntlmXml, ntlmXml.contains("Password"));
        IAuthnCredentials ntlm = factory.createFromXMLString(ntlmXml);
        assertTrue(ntlm instanceof NTLMCredentials);
        assertEquals("CORP", ((NTLMCredentials) ntlm).getDomain());
        assertEquals("bob", ntlm.getSubjectName());
        // The same NTLM type also comes back through the SecurityToken path, not only from the XML
        // string.
        assertTrue(factory.createFromSecurityToken(ntlm.toSecurityToken()) instanceof NTLMCredentials);

        // a digest password is not taken as the password
        String digest = plain.toXMLString().replace("#PasswordText", "#PasswordDigest");
        assertNull(((UsernamePasswordCredentials) factory.createFromXMLString(digest)).getPassword());
    }

    @Test
    public void binaryTokensAreToldApartByValueType() throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        // The signing certificate in the sts.jks test resource, under alias sts, serves as the
        // X.509 credential.
        ks.load(getClass().getClassLoader().getResourceAsStream("token/sts.jks"), "changeit".toCharArray());
        X509Certificate cert = (X509Certificate) ks.getCertificate("sts");

        IAuthnCredentials x509 = factory.createFromXMLString(factory.createX509Credentials(cert).toXMLString());
        assertTrue(x509 instanceof X509Credentials);
        // The certificate read back equals the one written, both from XML and through the
        // SecurityToken below.
        assertEquals(cert, ((X509Credentials) x509).getCert());
        IAuthnCredentials fromToken = factory.createFromSecurityToken(factory.createX509Credentials(cert).toSecurityToken());
        assertEquals(cert, ((X509Credentials) fromToken).getCert());

        // an OTP token is a binary token too, but not an X.509 one
        OTPTokenCredentials otp = factory.createOTPTokenCredentials("one-time-42");
        OMElement otpEl = otp.toOMElement();
        // The OTP element is rejected by the X.509 check and accepted by the OTP check, telling
        // the two binary token kinds apart.
        assertFalse(X509Credentials.isCompatibleElement(otpEl));
        assertTrue(OTPTokenCredentials.isCompatibleElement(otpEl));
        // The one-time value survives being written as an element and read back through
        // OTPTokenFactory.
        assertEquals("one-time-42", OTPTokenFactory.createOTPToken(otpEl).getTokenValue());
        assertTrue(factory.createFromSecurityToken(otp.toSecurityToken()) instanceof OTPTokenCredentials);
    }
}
