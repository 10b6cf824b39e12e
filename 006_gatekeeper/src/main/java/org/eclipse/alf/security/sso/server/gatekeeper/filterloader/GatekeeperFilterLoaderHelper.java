package org.eclipse.alf.security.sso.server.gatekeeper.filterloader;

import java.io.UnsupportedEncodingException;

import org.eclipse.alf.security.sso.common.util.Base64;
import org.eclipse.alf.security.sso.common.util.FileIOHelper;

/**
 * Path, property and encoding helpers of the filter loader. It uses the shared common classes
 * only, which the gatekeeper class loader takes from the parent.
 */
public class GatekeeperFilterLoaderHelper {

    private static final String VAR_START = "${";
    private static final String VAR_END = "}";

    /**
     * Turns back slashes into slashes and collapses runs of slashes; a trailing slash is kept.
     */
    public static String normalizePath(String path) {
        return FileIOHelper.normalizePath(path);
    }

    /**
     * Replaces each <code>${name}</code> with the value of system property <code>name</code>.
     * A reference to an unset property stays as it is.
     */
    public static String expandSystemProperties(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        int from = 0;
        int start;
        while ((start = s.indexOf(VAR_START, from)) >= 0) {
            int end = s.indexOf(VAR_END, start + VAR_START.length());
            if (end < 0) {
                break;
            }
            String name = s.substring(start + VAR_START.length(), end);
            String value = name.length() > 0 ? System.getProperty(name) : null;
            sb.append(s, from, start);
            sb.append(value != null ? value : s.substring(start, end + VAR_END.length()));
            from = end + VAR_END.length();
        }
        sb.append(s.substring(from));
        return sb.toString();
    }

    /**
     * @return the Base64 encoding of the text's UTF-8 bytes, without line breaks; null for null
     */
    public static String B64Encode(String s) {
        if (s == null) {
            return null;
        }
        try {
            return Base64.encodeToString(s.getBytes("UTF-8"), false);
        } catch (UnsupportedEncodingException muted) {
            return null;
        }
    }
}
