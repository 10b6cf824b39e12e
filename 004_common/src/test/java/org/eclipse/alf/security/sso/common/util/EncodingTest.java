package org.eclipse.alf.security.sso.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Base64 and EscapeCharHelper
 */
public class EncodingTest {

    @Test
    public void base64RoundTrip() {
        byte[] data = new byte[200];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        String flat = Base64.encodeToString(data, false);
        String lines = Base64.encodeToString(data, true);
        assertTrue(flat.indexOf('\n') < 0);
        assertTrue(lines.indexOf('\n') > 0);
        assertArrayEquals(data, Base64.decode(flat));
        assertArrayEquals(data, Base64.decode(lines));
        assertEquals("aGk=", Base64.encodeToString("hi".getBytes(), false));
        assertNull(Base64.decode("a*b="));
    }

    @Test
    public void urlEscapingRoundTrip() {
        String s = "a b&c=d/\u00e9";
        String escaped = EscapeCharHelper.forURL(s);
        assertEquals("a+b%26c%3Dd%2F%C3%A9", escaped);
        assertEquals(s, EscapeCharHelper.fromURL(escaped));
        assertEquals("100%", EscapeCharHelper.fromURL("100%"));
    }

    @Test
    public void htmlEscaping() {
        assertEquals("&lt;a href=&quot;x&quot;&gt;O&#39;s &amp;&lt;/a&gt;", EscapeCharHelper.forHTML("<a href=\"x\">O's &</a>"));
    }

    @Test
    public void base64CookieEscapingRoundTrip() {
        String b64 = "ab+/cd==";
        String cookie = EscapeCharHelper.forBase64TokenInClientCookie(b64);
        assertTrue(cookie.indexOf('+') < 0 && cookie.indexOf('/') < 0 && cookie.indexOf('=') < 0);
        assertEquals(b64, EscapeCharHelper.fromBase64TokenInClientCookie(cookie));
    }
}
