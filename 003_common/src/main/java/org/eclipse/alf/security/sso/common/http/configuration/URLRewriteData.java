/*
 * Holds optional overrides for the protocol, host, port and file of a URL, and builds rewritten
 * URL strings from them. The static rewrite parses a URL and uses each override that is not blank
 * in place of the matching part; it leaves out the port when it is the default for http or https.
 * The instance rewrite methods pass in the stored overrides. The port is stored as a string, and
 * only values from 1 to 65535 are accepted.
 */
package org.eclipse.alf.security.sso.common.http.configuration;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.alf.security.sso.common.util.StringHelper;

public class URLRewriteData
{
    /**
     * Null or blank means "keep the original part". Protocol and host are stored without any
     * checks.
     */
    private String targetURLProtocol = null;
    private String targetURLHost = null;
    private String targetURLPort = null;
    private String targetURLFile = null;

    public URLRewriteData() {
    }

    public URLRewriteData(
            String targetURLProtocol,
            String targetURLHost,
            String targetURLPort,
            String targetURLFile)
    {
        this.targetURLProtocol = targetURLProtocol;
        this.targetURLHost = targetURLHost;
        this.targetURLPort = targetURLPort;
        this.targetURLFile = targetURLFile;
    }

    public void reset() {
        this.targetURLProtocol = null;
        this.targetURLHost = null;
        this.targetURLPort = null;
        this.targetURLFile = null;
    }

    public String getTargetURLProtocol() {
        return targetURLProtocol;
    }

    public void setTargetURLProtocol(
            String targetURLProtocol)
    {
        this.targetURLProtocol = targetURLProtocol;
    }

    public String getTargetURLHost() {
        return targetURLHost;
    }

    public void setTargetURLHost(
            String targetURLHost)
    {
        this.targetURLHost = targetURLHost;
    }

    public String getTargetURLPort() {
        return targetURLPort;
    }

    /**
     * Converts the int to a string and applies the range check in the String overload.
     */
    public void setTargetURLPort(
            int targetURLPort)
    {
        setTargetURLPort(new Integer(targetURLPort));
    }

    public void setTargetURLPort(
            Integer targetURLPort)
    {
        if (targetURLPort != null) {
            setTargetURLPort(Integer.toString(targetURLPort.intValue()));
        } else {
            this.targetURLPort = null;
        }
    }

    /**
     * An unparsable or out-of-range value is ignored and the previous port stays. For example,
     * "8080" is stored, "70000" or "abc" leaves the old value, and a blank value clears it to
     * null.
     */
    public void setTargetURLPort(
            String targetURLPort)
    {
        if (StringHelper.isNotBlank(targetURLPort)) {
            Integer portInt = null;
            try {
                portInt = new Integer(targetURLPort);
            } catch (NumberFormatException e) {
                /* ignore - we'll just return */
                return;
            }
            if (portInt == null) {
                return;
            }
            int port = portInt.intValue();
            if (port < 1) {
                return;
            }
            if (port > 65535) {
                return;
            }
            this.targetURLPort = targetURLPort;
        } else {
            this.targetURLPort = null;
        }
    }

    public String getTargetURLFile() {
        return targetURLFile;
    }

    /**
     * Blank values become null, so isEmpty and rewrite treat an empty string the same as no
     * override.
     */
    public void setTargetURLFile(
            String targetURLFile)
    {
        if (StringHelper.isBlank(targetURLFile)) {
            this.targetURLFile = null;
        } else {
            this.targetURLFile = targetURLFile;
        }
    }

    /**
     * Returns true when no part would be overridden, that is, when all four values are null or
     * blank.
     */
    public boolean isEmpty() {
        boolean hasTargetURLProtocol = StringHelper.isNotBlank(targetURLProtocol);
        boolean hasTargetURLHost = StringHelper.isNotBlank(targetURLHost);
        boolean hasTargetURLPort = StringHelper.isNotBlank(targetURLPort);
        boolean hasTargetURLFile = StringHelper.isNotBlank(targetURLFile);

        boolean hasAnyOverwriteFragment = (hasTargetURLProtocol || hasTargetURLHost || hasTargetURLPort || hasTargetURLFile);

        return !hasAnyOverwriteFragment;
    }

    /**
     * Uses the same range check as the port setter: the value must parse as an integer from 1 to
     * 65535.
     */
    public static boolean isValidPort(
            String port)
    {
        if (StringHelper.isBlank(port)) {
            return false;
        }
        Integer portInt = null;
        try {
            portInt = new Integer(port);
        } catch (NumberFormatException e) {
            return false;
        }

        if (portInt == null) {
            return false;
        }
        if (portInt.intValue() < 1) {
            return false;
        }
        if (portInt.intValue() > 65535) {
            return false;
        }

        return true;
    }

    public String rewrite(
            URL urlObj)
    {
        return rewrite(urlObj.toString());
    }

    public String rewrite(
            String url)
    {
        return rewrite(url, getTargetURLProtocol(), getTargetURLHost(), getTargetURLPort(), getTargetURLFile());
    }

    public static String rewrite(
            String url,
            String httpProtocolOverload,
            String httpHostOverload,
            String httpPortOverload,
            String httpFileOverload)
    {
        String resultURL = null;
        URL urlObj = null;

        try {
            urlObj = new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }

        // Protocol...
        String protocol = StringHelper.isNotBlank(httpProtocolOverload) ? httpProtocolOverload : urlObj.getProtocol();
        // Only the output is lowercased and trimmed; the default-port check below still uses the
        // untrimmed protocol.
        resultURL = protocol.toLowerCase().trim();

        resultURL += "://";

        // Host...
        String host = StringHelper.isNotBlank(httpHostOverload) ? httpHostOverload : urlObj.getHost();
        resultURL += host;

        // port...
        String port = null;
        // A port override is checked here as well, because callers of the static method may pass
        // any string.
        if (StringHelper.isNotBlank(httpPortOverload)) {
            if (!isValidPort(httpPortOverload)) {
                return null;
            }
            port = httpPortOverload;
        } else {
            // URL.getPort returns -1 when the URL gives no explicit port, so no port is added in
            // that case.
            int urlPort = urlObj.getPort();
            if ((urlPort >= 1) && (urlPort <= 65535)) {
                port = Integer.toString(urlPort);
            }
        }
        // 80 for http and 443 for https are left out, whether they came from the override or from
        // the original URL.
        if (StringHelper.isNotBlank(port)) {
            if (("http".equalsIgnoreCase(protocol)) && (port.equals("80"))) {
                // Omit default port...
            } else if (("https".equalsIgnoreCase(protocol)) && (port.equals("443"))) {
                // Omit default port...
            } else {
                // Non-default port...
                resultURL += ":" + port;
            }
        }

        // file...
        String file = StringHelper.isNotBlank(httpFileOverload) ? httpFileOverload : urlObj.getFile();
        // URL.getFile includes the path and query but not the fragment, so any "#..." part is
        // dropped.
        resultURL += file;

        return resultURL;
    }

    @Override
    public String toString() {
        String templateURL = "http://_host_:0/_app_/_file_";

        return rewrite(templateURL);
    }
}
