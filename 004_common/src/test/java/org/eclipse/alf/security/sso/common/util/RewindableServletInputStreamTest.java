package org.eclipse.alf.security.sso.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

import org.junit.Test;

public class RewindableServletInputStreamTest {

    private static ServletInputStream body(final byte[] data) {
        final ByteArrayInputStream in = new ByteArrayInputStream(data);
        return new ServletInputStream() {
            public int read() {
                return in.read();
            }
            public boolean isFinished() {
                return in.available() == 0;
            }
            public boolean isReady() {
                return true;
            }
            public void setReadListener(ReadListener readListener) {
            }
        };
    }

    private static String readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[7];
        int n;
        while ((n = is.read(buf, 0, buf.length)) >= 0) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    @Test
    public void bodyCanBeReadAgainAfterReset() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 500; i++) {
            sb.append("<e>").append(i).append("</e>");
        }
        String text = sb.toString();
        RewindableServletInputStream is = new RewindableServletInputStream(body(text.getBytes("UTF-8")));
        assertTrue(is.markSupported());
        is.mark(Integer.MAX_VALUE);
        assertEquals(text, readAll(is));
        assertTrue(is.isFinished());
        is.reset();
        assertFalse(is.isFinished());
        assertEquals('<', is.read());
        is.mark(0);
        assertEquals(text.substring(1), readAll(is));
        is.reset();
        assertEquals('e', is.read());
    }
}
