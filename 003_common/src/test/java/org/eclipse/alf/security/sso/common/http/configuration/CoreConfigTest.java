/*
 * Checks CoreConfig as CoreConfigBuilder reads it from XML files written into a temporary folder:
 * typed getters with defaults, include files, three kinds of variable expansion, derived and
 * cloned configs, encrypted settings, the cookie manager the config sets up, and how the remote
 * data URL is composed. The tests share JVM-wide system properties, which are cleared after each
 * test.
 */
package org.eclipse.alf.security.sso.common.http.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;

import org.eclipse.alf.security.sso.common.IRequestContext;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.http.CoreTestSupport;
import org.eclipse.alf.security.sso.common.http.configuration.builder.CoreConfigBuilder;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CoreConfig as CoreConfigBuilder builds it from files, and as the gatekeeper's config loader
 * then prepares it.
 */
public class CoreConfigTest {

    /**
     * JUnit gives each test a fresh directory and deletes it afterwards; the builder gets it as
     * the config directory, and the include in the first test is expected to resolve against it.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * System properties are global to the JVM, so a password or log directory set by one test
     * would otherwise leak into the next.
     */
    @After
    public void clearProperties() {
        System.clearProperty(EncryptedSettingCryptoProvider.PASSWORD_PROPERTY);
        System.clearProperty("test.log.dir");
    }

    private void write(String name, String xml) throws Exception {
        FileOutputStream os = new FileOutputStream(new File(dir.getRoot(), name));
        os.write(xml.getBytes("UTF-8"));
        os.close();
    }

    /**
     * Wraps the given parameter elements in a CoreConfig root, writes them to core.xml and builds
     * with the temporary folder as the base directory.
     */
    private CoreConfig build(String parameters) throws Exception {
        write("core.xml", "<CoreConfig>" + parameters + "</CoreConfig>");
        return new CoreConfigBuilder(dir.getRoot().getAbsolutePath()).build("core.xml");
    }

    /**
     * Only getCoreConfig answers the config; every other call on this context returns null.
     */
    private static IRequestContext context(final CoreConfig config) {
        return (IRequestContext) Proxy.newProxyInstance(CoreConfigTest.class.getClassLoader(),
                new Class<?>[] { IRequestContext.class },
                (proxy, method, args) -> method.getName().equals("getCoreConfig") ? config : null);
    }

    @Test
    public void typedReadsDefaultsIncludeAndExpansion() throws Exception {
        write("realm.xml", "<CoreConfig><parameter name=\"Realm\">sales</parameter></CoreConfig>");
        // The parameters exercise a non-numeric value, a name given with a capitalised Name
        // attribute and surrounding spaces, an include, a registered variable, a system property,
        // and references to other parameters.
        CoreConfig config = build("<parameter name=\"SecurityTokenTTL\">100</parameter>"
                + "<parameter name=\"MaxCookieSize\">big</parameter>"
                + "<parameter Name=\" UseTokensInServerCookies \">no</parameter>"
                + "<include file=\"realm.xml\"/>"
                + "<parameter name=\"axis2xml\">${CONFIG_DIR}/axis2.xml</parameter>"
                + "<parameter name=\"LogDir\">${test.log.dir}/gk</parameter>"
                + "<parameter name=\"FederationServerURL\">https://fs.example.test/${CoreConfig[\"Realm\"]}</parameter>"
                + "<parameter name=\"App\">crm</parameter>"
                + "<parameter name=\"AppPath\">/${CoreConfig[\"Realm\"]}/${CoreConfig[\"App\"]}</parameter>");

        // "100" parses to 100, while "big" is expected to give the default 4096 rather than throw.
        assertEquals(100, config.getIntParameter("SecurityTokenTTL", 28800));
        assertEquals(4096, config.getIntParameter("MaxCookieSize", 4096));
        // The test expects "no" to read as false, and the spaced, Name-attributed parameter to be
        // found under its trimmed name.
        assertFalse(config.getBooleanParameter("UseTokensInServerCookies", true));
        // The one-argument boolean getter returns null for a missing name; the two-argument form
        // returns the given default.
        assertNull(config.getBooleanParameter("SkipFederationOnTrustedPrincipal"));
        assertEquals(Boolean.TRUE, config.getBooleanParameter("SkipFederationOnTrustedPrincipal", Boolean.TRUE));
        assertEquals(60L, config.getLongParameter("RemoteDataTTLInSeconds", 60L));
        // Realm is defined only in the included realm.xml.
        assertEquals("sales", config.getParameter("Realm"));
        assertEquals("dflt", config.getParameter("Missing", "dflt"));

        // The property is set after the build and still takes effect, so expansion happens only in
        // the explicit expand calls that follow, not while building.
        System.setProperty("test.log.dir", "/var/log");
        config.registerSubstitutionVariable("${CONFIG_DIR}", "/etc/gk");
        // The test expects a variable registered with a null value not to break expansion of the
        // others.
        config.registerSubstitutionVariable("${DEP_DIR}", null);
        config.expandSubstitutionVariables();
        config.expandSystemPropertyVariables();
        // ${CONFIG_DIR} becomes /etc/gk, giving /etc/gk/axis2.xml, and ${test.log.dir} becomes
        // /var/log, giving /var/log/gk.
        assertEquals("/etc/gk/axis2.xml", config.getParameter("axis2xml"));
        assertEquals("/var/log/gk", config.getParameter("LogDir"));

        // ${CoreConfig["..."]} references resolve on the context-taking getParameter: Realm is
        // sales, so the URL ends in /sales, and AppPath resolves two references in one value to
        // /sales/crm.
        IRequestContext ctx = context(config);
        assertEquals("https://fs.example.test/sales", config.getParameter(ctx, "FederationServerURL", ""));
        assertEquals("/sales/crm", config.getParameter(ctx, "AppPath", ""));
    }

    @Test
    public void derivedConfigsLeaveTheirBaseUntouched() throws Exception {
        // The service config is built on top of the base: it overrides Realm to hr, inherits
        // SecurityTokenTTL 100, and leaves the base's Realm at sales.
        CoreConfig base = build("<parameter name=\"Realm\">sales</parameter><parameter name=\"SecurityTokenTTL\">100</parameter>");
        CoreConfig service = new CoreConfigBuilder().build(
                CoreTestSupport.om("<CoreConfig><parameter name=\"Realm\">hr</parameter></CoreConfig>"), base);
        assertEquals("hr", service.getParameter("Realm"));
        assertEquals("100", service.getParameter("SecurityTokenTTL"));
        assertEquals("sales", base.getParameter("Realm"));

        // The clone must own its parameter map and cookie manager: after changing Realm and the
        // cookie size on the copy, the base still reads sales and the default 4096.
        CoreConfig copy = (CoreConfig) base.clone();
        copy.setStringParameter("Realm", "it");
        copy.getCookieManager().setMaxCookieSize(10);
        assertEquals("sales", base.getParameter("Realm"));
        assertEquals(4096, base.getCookieManager().getMaxCookieSize());
        assertNotSame(base.getParameters(), copy.getParameters());

        // what DynamicCoreConfigProvider does with request-time base parameters
        CoreConfig overlay = new CoreConfig(base.getParameters());
        // The overlay starts from the base's parameters and takes the service's on top; writing
        // TTL 5 to it must not reach the base, which keeps 100.
        overlay.copyFrom(service);
        assertEquals("hr", overlay.getParameter("Realm"));
        overlay.setStringParameter("SecurityTokenTTL", "5");
        assertEquals("100", base.getParameter("SecurityTokenTTL"));
    }

    @Test
    public void encryptedSettingsAreDecryptedAndPlainOnesPassThrough() throws Exception {
        // Values without the ENC( prefix pass through unchanged and null stays null, with no
        // password set.
        EncryptedSettingCryptoProvider crypto = EncryptedSettingCryptoProvider.getInstance();
        assertEquals("plain", crypto.decrypt("plain"));
        assertNull(crypto.decrypt(null));

        // With the password property set, encrypt returns text wrapped in ENC(...) that decrypts
        // back to the same value.
        System.setProperty(EncryptedSettingCryptoProvider.PASSWORD_PROPERTY, "config-key");
        String encrypted = crypto.encrypt("s3cret");
        assertTrue(encrypted.startsWith("ENC("));
        assertEquals("s3cret", crypto.decrypt(encrypted));

        // For Type htf:encstring, an ENC(...) value is decrypted at build time and plain text
        // passes as is; a CookieEncryptionPassword being present turns cookie encryption on.
        String xml = "<parameter name=\"CookieEncryptionPassword\" Type=\"htf:encstring\">" + encrypted + "</parameter>"
                + "<parameter name=\"Other\" Type=\"htf:encstring\">not encrypted</parameter>";
        CoreConfig config = build(xml);
        assertEquals("s3cret", config.getParameter("CookieEncryptionPassword"));
        assertEquals("not encrypted", config.getParameter("Other"));
        assertTrue(config.getCookieManager().getEncryptCookies());

        // With the property cleared, decrypting an ENC value throws SSOException, so the password
        // is expected to be read on each decrypt.
        System.clearProperty(EncryptedSettingCryptoProvider.PASSWORD_PROPERTY);
        try {
            crypto.decrypt(encrypted);
            fail("decrypted without a key");
        } catch (SSOException expected) {
        }
    }

    @Test
    public void cookieManagerFollowsTheCookieParameters() throws Exception {
        // Each cookie parameter is reflected on the manager, and an empty config leaves encryption
        // off.
        CoreConfig config = build("<parameter name=\"LightweightCookies\">true</parameter>"
                + "<parameter name=\"BindCookiesToUserIP\">false</parameter>"
                + "<parameter name=\"MaxCookieChunks\">2</parameter>"
                + "<parameter name=\"CookieEncryptionPassword\">cookie-key</parameter>");
        assertTrue(config.getCookieManager().getLightweightCookies());
        assertFalse(config.getCookieManager().getBindCookiesToUserIP());
        assertEquals(2, config.getCookieManager().getMaxCookieChunks());
        assertTrue(config.getCookieManager().getEncryptCookies());
        assertFalse(build("").getCookieManager().getEncryptCookies());

        // A password with an unloadable provider class must fail the build with SSOException
        // rather than give a manager that writes unencrypted cookies.
        try {
            build("<parameter name=\"CookieEncryptionPassword\">cookie-key</parameter>"
                    + "<parameter name=\"CookieEncryptionJCEProviderId\">NONE</parameter>"
                    + "<parameter name=\"CookieEncryptionJCEProviderClass\">no.such.Provider</parameter>");
            fail("cookies would go unencrypted");
        } catch (SSOException expected) {
        }
    }

    @Test
    public void remoteDataURLFollowsTheOverwrites() throws Exception {
        // With no overwrites set, the request URL comes back unchanged and the port argument is
        // not used.
        CoreConfig config = build("");
        assertEquals("https://gk.example.test/app/x", config.getRemoteDataURL("https://gk.example.test/app/x", 8443));

        config.setStringParameter(CoreConfigConstants.REMOTEDATA_SVR_FORCE_SERVER_PORT, "true");
        config.setStringParameter(CoreConfigConstants.REMOTEDATA_SVR_URI_OVERWRITE, "/app/rd");
        assertEquals("https://gk.example.test:8443/app/rd", config.getRemoteDataURL("https://gk.example.test/app/x", 8443));

        // The protocol, host and port overwrites each replace their part; port 8080 takes the
        // place of the server port 8443.
        config.setStringParameter(CoreConfigConstants.REMOTEDATA_SVR_PROTO_OVERWRITE, "http");
        config.setStringParameter(CoreConfigConstants.REMOTEDATA_SVR_HOSTNAME_OVERWRITE, "internal");
        config.setStringParameter(CoreConfigConstants.REMOTEDATA_SVR_PORT_OVERWRITE, "8080");
        assertEquals("http://internal:8080/app/rd", config.getRemoteDataURL("https://gk.example.test/app/x", 8443));

        // An explicit remote data endpoint takes precedence over the request URL and every
        // overwrite.
        config.setStringParameter(CoreConfigConstants.REMOTE_DATA_SERVER_EPR, "https://rd.example.test/rd");
        assertEquals("https://rd.example.test/rd", config.getRemoteDataURL("https://gk.example.test/app/x", 8443));
    }
}
