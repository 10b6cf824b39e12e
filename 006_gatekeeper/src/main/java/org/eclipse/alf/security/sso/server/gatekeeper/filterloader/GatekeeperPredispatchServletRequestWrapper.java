/*
 * Wraps an HTTP request so that its body can be read through a rewindable stream while parameters
 * come from a map captured when the wrapper is built. The constructor takes the parameter map
 * first and then wraps the request's input stream. As the servlet API requires, getInputStream and
 * getReader exclude each other, and two flags track which of them was used. resetAccessorMethod
 * clears those flags so the body can be read again through either accessor. All parameter lookups
 * go through the captured map.
 */
package org.eclipse.alf.security.sso.server.gatekeeper.filterloader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.util.RewindableServletInputStream;

public class GatekeeperPredispatchServletRequestWrapper extends HttpServletRequestWrapper {

    private static final Logger log = Logger.getLogger(GatekeeperPredispatchServletRequestWrapper.class);
    private RewindableServletInputStream inputStream = null;
    protected BufferedReader reader = null;
    /**
     * These flags are set by the first accessor call, and only resetAccessorMethod clears them.
     */
    private boolean usingReader = false;
    private boolean usingInputStream = false;
    private Map<String, String[]> parameterMap = null;

    public GatekeeperPredispatchServletRequestWrapper(HttpServletRequest httpRequest) throws IOException {
        super(httpRequest);

        log.isDebugEnabled();

        // The map is read once here, and every later parameter lookup uses this copy instead of
        // asking the wrapped request.
        parameterMap = httpRequest.getParameterMap();

        // One rewindable stream is made here; getInputStream returns it and the reader reads from
        // it.
        inputStream = new RewindableServletInputStream(httpRequest.getInputStream());
    }

    /**
     * Clears input and output flags
     */
    public void resetAccessorMethod() {
        // The reader field is kept, so a getReader call after a reset returns the reader built
        // earlier.
        usingReader = false;
        usingInputStream = false;
    }

    /**
     * Returns rewindable input stream
     * @see javax.servlet.ServletRequest#getInputStream()
     */
    @Override
    public ServletInputStream getInputStream() throws IOException {
        if (usingReader) {
            throw new IllegalStateException("Already using BufferedReader");
        }
        usingInputStream = true;
        return inputStream;
    }

    /**
     * Decides what encoding to use for reading in input stream and returns reader
     * @see javax.servlet.ServletRequest#getReader()
     */
    @Override
    public BufferedReader getReader() throws IOException {
        if (usingInputStream) {
            throw new IllegalStateException("Already using InputStream");
        }
        usingReader = true;
        // The reader is built once, so the encoding in effect at the first call is kept even if
        // the character encoding changes later.
        if (reader == null) {
            // Decide what encoding to use for the data
            String encoding = getCharacterEncoding();
            if (encoding == null) {
                encoding = "ISO-8859-1";
            }
            InputStreamReader r = new InputStreamReader(inputStream, encoding);
            reader = new BufferedReader(r);
        }
        return reader;
    }

    /**
     * Returns parameter value
     * @see javax.servlet.ServletRequest#getParameter(java.lang.String)
     */
    @Override
    public String getParameter(String name) {
        String[] values = getParameterValues(name);
        if (values != null) {
            // A name mapped to an empty array gives an empty string, while an unknown name gives
            // null.
            if (values.length == 0) {
                return "";
            }
            return values[0];
        }

        return null;
    }

    /**
     * Returns parameter map
     * @see javax.servlet.ServletRequest#getParameterMap()
     */
    @Override
    public Map<String, String[]> getParameterMap() {
        return parameterMap;
    }

    /**
     * Returns parameter name enumeration
     * @see javax.servlet.ServletRequest#getParameterNames()
     */
    @Override
    public Enumeration<String> getParameterNames() {
        // The names are copied into a new Vector, and a null map gives an empty enumeration.
        if (parameterMap != null) {
            Vector<String> retVal = new Vector<String>(parameterMap.size());

            Iterator<String> it = parameterMap.keySet().iterator();
            if (it != null) {
                while (it.hasNext()) {
                    String paramName = it.next();
                    retVal.add(paramName);
                }
            }
            return retVal.elements();
        }
        return new Vector<String>().elements();
    }

    /**
     * Retuns parameter values
     * @see javax.servlet.ServletRequest#getParameterValues(java.lang.String)
     */
    @Override
    public String[] getParameterValues(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Argument cannot be null");
        }
        String[] paramValues;
        if (parameterMap != null) {
            paramValues = parameterMap.get(name);
            return paramValues;
        }
        return null;
    }
}
