/*
 * Writes an SSO token into cookies through CookieManagers built from inline CoreConfig XML and
 * reads it back in two steps: extract the raw payload, then decode it. The forms covered are
 * encrypted, compressed and IP-bound; plain, unbound and chunked; and lightweight, plus a
 * lightweight cookie lying beside server cookies, and a cookie whose value has been changed.
 */
package org.eclipse.alf.security.sso.common.http.cookie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.servlet.http.Cookie;

import org.eclipse.alf.security.sso.common.RPURI;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.http.CoreTestSupport;
import org.eclipse.alf.security.sso.common.http.configuration.builder.CoreConfigBuilder;
import org.eclipse.alf.security.sso.common.token.SSOToken;
import org.eclipse.alf.security.sso.common.token.SSOTokenFactory;
import org.junit.Test;

/**
 * A token written as server cookies by the CookieManager a CoreConfig sets up, and read back as
 * ServerCookiesTokenResolver reads it.
 */
public class CookieManagerTest {

    /**
     * Reads select cookies by this relying party's type and realm.
     */
    private static final RPURI RP = RPURI.createRPURI("web", "test", "app1");

    private static CookieManager manager(String parameters) throws Exception {
        return new CoreConfigBuilder().build(CoreTestSupport.om("<CoreConfig>" + parameters + "</CoreConfig>")).getCookieManager();
    }

    /**
     * createCookieData binds the token to the relying party and the IP, and createCookie turns it
     * into one or more cookies for path /app; the result becomes an array because reading takes
     * the form getCookies returns.
     */
    private static Cookie[] write(CookieManager cm, SSOToken token, String ip) throws Exception {
        List<Cookie> cookies = cm.createCookie(cm.createCookieData(RP, token, ip), "/app");
        return cookies.toArray(new Cookie[cookies.size()]);
    }

    /**
     * The raw server payload is pulled from the matching cookies first and then decoded into
     * cookie data.
     */
    private static ICookieData read(CookieManager cm, Cookie[] cookies) throws SSOException {
        String raw = cm.extractRawServerCookiePayload(cookies, RP.getType(), RP.getRealm(), null);
        return cm.getCookie(cookies, RP.getType(), RP.getRealm(), raw, null);
    }

    @Test
    public void tokenSurvivesTheServerCookieInEveryForm() throws Exception {
        SSOToken token = SSOTokenFactory.createSSOToken(CoreTestSupport.assertionXml());

        // defaults: compressed, bound to the IP, persistent; plus encryption
        CookieManager cm = manager("<parameter name=\"CookieEncryptionPassword\">cookie-key</parameter>");
        Cookie[] cookies = write(cm, token, "10.0.0.7");
        // Server cookies carry the alfssohX prefix, and lightweight ones alfssolX.
        assertTrue(cookies[0].getName().startsWith("alfssohX"));
        // The test expects a persistent cookie, with a max age of more than 7000 seconds.
        assertTrue(cookies[0].getMaxAge() > 7000);
        CookieData data = (CookieData) read(cm, cookies);
        assertEquals("10.0.0.7", data.getRemoteUserIP());
        assertEquals(RP, data.getRPURI());
        assertEquals("alice", data.getToken().getSubjectName());
        assertTrue(data.getToken().compareTo(token));

        // plain, unbound, in several chunks
        cm = manager("<parameter name=\"CookieCompression\">false</parameter>"
                + "<parameter name=\"BindCookiesToUserIP\">false</parameter>"
                + "<parameter name=\"MaxCookieSize\">400</parameter>");
        cookies = write(cm, token, "10.0.0.7");
        assertTrue(cookies.length > 1);
        data = (CookieData) read(cm, cookies);
        // Without IP binding, the IP reads back as an empty string, not the address written.
        assertEquals("", data.getRemoteUserIP());
        assertEquals("alice", data.getToken().getSubjectName());

        // lightweight: only the token's checksum travels
        cm = manager("<parameter name=\"LightweightCookies\">true</parameter>");
        cookies = write(cm, token, "10.0.0.7");
        assertTrue(cookies[0].getName().startsWith("alfssolX"));
        LightweightCookieData light = (LightweightCookieData) read(cm, cookies);
        // The lightweight content is a fixed 40 characters, whatever the size of the token.
        assertEquals(40, light.getCookieContent().length());

        // a lightweight cookie left from an earlier setting beside the server cookies
        Cookie[] heavy = write(manager(""), token, "10.0.0.7");
        // The lightweight cookie comes first, and a reader with default settings must still take
        // the token from the server cookie behind it.
        Cookie[] both = new Cookie[] { cookies[0], heavy[0] };
        assertEquals("alice", ((CookieData) read(manager(""), both)).getToken().getSubjectName());
    }

    @Test
    public void tamperedCookieIsRejected() throws Exception {
        SSOToken token = SSOTokenFactory.createSSOToken(CoreTestSupport.assertionXml());

        CookieManager cm = manager("<parameter name=\"CookieEncryptionPassword\">cookie-key</parameter>");
        Cookie[] cookies = write(cm, token, "10.0.0.7");
        // Changing one character at index 20 alters the encrypted payload without changing its
        // length.
        cookies[0].setValue(flip(cookies[0].getValue(), 20));
        // no token: what doesn't decrypt reads as none, what decrypts to garbage fails to decompress
        try {
            // If read returns token data, assertNull fails the test; both null and SSOException
            // count as rejection.
            assertNull(read(cm, cookies));
        } catch (SSOException rejected) {
        }
    }

    /**
     * Writes 'A', or 'B' if the character is already 'A', so the value always changes; the index
     * must be less than the value's length.
     */
    private static String flip(String value, int index) {
        char c = value.charAt(index);
        return value.substring(0, index) + (c == 'A' ? 'B' : 'A') + value.substring(index + 1);
    }
}
