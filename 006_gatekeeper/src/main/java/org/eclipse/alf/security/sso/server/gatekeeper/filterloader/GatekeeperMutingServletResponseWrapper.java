/*
 * Overrides the body, status, header, cookie and buffer methods of HttpServletResponseWrapper.
 * Body writes go to a discarding output stream; cookies, redirects and errors are logged at debug
 * level and dropped; the status, header, content and buffer setters do nothing. Methods not
 * overridden here still reach the wrapped response.
 */
package org.eclipse.alf.security.sso.server.gatekeeper.filterloader;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.io.NullServletOutputStream;

/**
 * Response wrapper that mutes the application: its body, status, redirects, errors, headers and
 * cookies are swallowed, so the wrapped response stays as the gatekeeper left it. Used while the
 * application's logout code runs during sign-out cleanup.
 */
public class GatekeeperMutingServletResponseWrapper extends HttpServletResponseWrapper {

    private static final Logger log = Logger.getLogger(GatekeeperMutingServletResponseWrapper.class);

    /**
     * One discarding stream backs both getOutputStream and getWriter, so output written either way
     * is lost, and using both raises no IllegalStateException.
     */
    private final ServletOutputStream outputStream = new NullServletOutputStream();
    /**
     * Created on the first getWriter call and reused afterwards.
     */
    private PrintWriter writer = null;

    public GatekeeperMutingServletResponseWrapper(HttpServletResponse httpResponse) {
        super(httpResponse);
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        return outputStream;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (writer == null) {
            // Always UTF-8, since setCharacterEncoding does nothing here; the encoding only
            // decides how many bytes reach the discarding stream.
            writer = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"));
        }
        return writer;
    }

    @Override
    public void addCookie(Cookie cookie) {
        if (log.isDebugEnabled()) {
            // The cookie may be null, in which case its name is logged as null; either way nothing
            // reaches the wrapped response.
            log.debug("Muted cookie \"" + (cookie != null ? cookie.getName() : null) + "\"");
        }
    }

    @Override
    public void sendRedirect(String location) throws IOException {
        // The redirect is not sent, so this call leaves the wrapped response's status and Location
        // as they were and does not commit it.
        if (log.isDebugEnabled()) {
            log.debug("Muted redirect to \"" + location + "\"");
        }
    }

    @Override
    public void sendError(int sc) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("Muted error " + sc);
        }
    }

    @Override
    public void sendError(int sc, String msg) throws IOException {
        // Delegates to the one-argument form so both variants log and mute the same way; the
        // message is dropped.
        sendError(sc);
    }

    /**
     * Status changes are ignored, so the status already set on the wrapped response survives.
     */
    @Override
    public void setStatus(int sc) {
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setStatus(int sc, String sm) {
    }

    @Override
    public void setHeader(String name, String value) {
    }

    @Override
    public void addHeader(String name, String value) {
    }

    @Override
    public void setDateHeader(String name, long date) {
    }

    @Override
    public void addDateHeader(String name, long date) {
    }

    @Override
    public void setIntHeader(String name, int value) {
    }

    @Override
    public void addIntHeader(String name, int value) {
    }

    @Override
    public void setContentType(String type) {
    }

    @Override
    public void setContentLength(int len) {
    }

    @Override
    public void setContentLengthLong(long len) {
    }

    @Override
    public void setCharacterEncoding(String charset) {
    }

    @Override
    public void setBufferSize(int size) {
    }

    /**
     * Flushing does nothing, so nothing the application writes commits the wrapped response.
     */
    @Override
    public void flushBuffer() throws IOException {
    }

    /**
     * reset and resetBuffer never reach the wrapped response, so headers and content already set
     * on it are not cleared.
     */
    @Override
    public void reset() {
    }

    @Override
    public void resetBuffer() {
    }
}
