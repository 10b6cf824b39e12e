/*
 * Turns on the mock SPI through a system property, gets a provider from
 * GatekeeperSPIProviderFactory and requests a token for one user. It checks the token as XML: a
 * SAML 1.1 Assertion whose authentication statement names that user and which holds exactly one
 * XML signature. The signature is validated with the public key of the sts certificate from the
 * single JKS keystore under crypto/ on the class path. The name is then changed and validation
 * must fail.
 */
package org.eclipse.alf.security.sso.server.gatekeeper.spi.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.KeySelector;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.alf.security.sso.server.gatekeeper.spi.GatekeeperSPIProvider;
import org.eclipse.alf.security.sso.server.gatekeeper.spi.GatekeeperSPIProviderFactory;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MockGatekeeperSPIProviderTest {

    /**
     * SAML 1.0 assertion namespace, which SAML 1.1 assertions also use, as the MinorVersion check
     * below shows.
     */
    private static final String SAML_NS = "urn:oasis:names:tc:SAML:1.0:assertion";

    @Test
    public void factoryHandsOutMockWhoseTokenVerifiesWithTheKeystoreCertificate() throws Exception {
        GatekeeperSPIProvider spi;
        // The padded upper-case value means the factory is expected to trim it and ignore case;
        // clearing it in finally keeps it from reaching later tests in the same JVM.
        System.setProperty("sso.gatekeeper.spi.use-mock-provider", " TRUE ");
        try {
            spi = GatekeeperSPIProviderFactory.getInstance().createSPIProvider("/srv/app");
        } finally {
            System.clearProperty("sso.gatekeeper.spi.use-mock-provider");
        }
        // The property is read when createSPIProvider runs, since it is already cleared at this
        // point.
        assertTrue(spi instanceof MockGatekeeperSPIProvider);

        // Builder-style request: only the user name is set before invoke returns the token as XML
        // text.
        String token = spi.requestSecurityToken().username("alice").invoke();
        assertNotNull(token);

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(token.getBytes("UTF-8")));
        Element assertion = doc.getDocumentElement();
        assertEquals("Assertion", assertion.getLocalName());
        assertEquals("1", assertion.getAttribute("MajorVersion"));
        assertEquals("1", assertion.getAttribute("MinorVersion"));
        // Marks AssertionID as the element's ID attribute so the signature reference resolves to
        // it; a DOM parsed without a schema has no ID attributes.
        assertion.setIdAttribute("AssertionID", true);
        Element authn = (Element) assertion.getElementsByTagNameNS(SAML_NS, "AuthenticationStatement").item(0);
        assertEquals("alice", authn.getElementsByTagNameNS(SAML_NS, "NameIdentifier").item(0).getTextContent());

        // the keystore the mock loads: the one JKS file in the class path folder crypto/
        File[] keystores = new File(getClass().getClassLoader().getResource("crypto").toURI()).listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".jks");
            }
        });
        // There must be exactly one .jks file there, so the certificate below comes from the
        // keystore the mock loads.
        assertEquals(1, keystores.length);
        KeyStore ks = KeyStore.getInstance("JKS");
        InputStream is = new FileInputStream(keystores[0]);
        ks.load(is, "changeit".toCharArray());
        is.close();
        Certificate cert = ks.getCertificate("sts");

        NodeList sigs = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        assertEquals(1, sigs.getLength());
        // The key selector offers only this public key, whatever KeyInfo the signature carries.
        DOMValidateContext ctx = new DOMValidateContext(KeySelector.singletonKeySelector(cert.getPublicKey()), sigs.item(0));
        // the mock signs with RSA-SHA1, which the JDK's secure validation mode refuses
        ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
        XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
        assertTrue(signature.validate(ctx));
        // The first reference points at the assertion by its ID, so the signature covers the
        // assertion element.
        assertEquals("#" + assertion.getAttribute("AssertionID"),
                ((javax.xml.crypto.dsig.Reference) signature.getSignedInfo().getReferences().get(0)).getURI());

        // any change to the signed assertion breaks the signature
        authn.getElementsByTagNameNS(SAML_NS, "NameIdentifier").item(0).setTextContent("mallory");
        // A fresh context and unmarshal are used to validate again; the document was changed in
        // place, so the digest over the assertion no longer matches.
        DOMValidateContext ctx2 = new DOMValidateContext(KeySelector.singletonKeySelector(cert.getPublicKey()), sigs.item(0));
        ctx2.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
        assertTrue(!XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx2).validate(ctx2));
    }
}
