package org.eclipse.alf.security.sso.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.servlet.http.HttpServletRequest;

import net.jpountz.xxhash.XXHash32;
import net.jpountz.xxhash.XXHashFactory;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.http.configuration.URLRewriteData;
import org.eclipse.alf.security.sso.common.ws.model.WSAbstractFactory;
import org.eclipse.alf.security.sso.common.ws.model.WSModelException;
import org.eclipse.alf.security.sso.common.ws.model.trust.element.RequestSecurityToken;
import org.eclipse.alf.security.sso.common.ws.model.trust.element.RequestSecurityTokenResponse;

/**
 * Provides simple helper functions for SSO data/business objects.
 */
public class SSOHelper {

    /**
     * Log instance for all SSO framework logging.
     */
    private static final Logger log = Logger.getLogger(SSOHelper.class);

    /**
     * Zulu time format.
     */
    public static final String ZULU_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * No instantiation for you.
     */
    private SSOHelper() {
        ;
    }

    /**
     * Overloads the passed in URL. The overload is specified into the passed in
     * URLRewriteData. If any section of the URLRewriteData is blank, the passed in URL's
     * corresponding section will be used.
     * 
     * I.e. if the rewrite data contains only an overload for the host, the new url will
     * have the passed in scheme:// and file.
     * 
     * If the rewrite data contains only an overload for the scheme and host, the new url
     * will have the passed in file.
     * 
     * If the rewrite data contains only an overload for the scheme, host and file, the
     * new url will have the new file overload.
     * 
     * @param url the URL to overload
     * @param urlRewriteData the overload parameters
     * @return the URL after overload or original URL if something bad happened
     */
    public static String overloadURL(final String url, final URLRewriteData urlRewriteData) {
        return overloadURL(url, urlRewriteData.getTargetURLProtocol(), urlRewriteData.getTargetURLHost(),
                urlRewriteData.getTargetURLPort(), urlRewriteData.getTargetURLFile());
    }

    /**
     * Overloads the passed in URL. If any of the overload parameters is blank, the passed
     * in URL's corresponding section will be used.
     * 
     * I.e. if only the host is overloaded, the new url will have the passed in scheme://
     * and file.
     * 
     * If only the scheme and host are overloaded, the new url will have the passed in
     * file.
     * 
     * If the scheme, host and file are overloaded, the new url will have the new file
     * overload.
     * 
     * @param url the URL to overload
     * @param httpProtocolOverload HTTP protocol value (HTTP or HTTPS)
     * @param httpHostOverload HTTP host
     * @param httpPortOverload HTTP port
     * @param httpFileOverload HTTP file
     * @return the URL after overload or original URL if something bad happened
     */
    public static String overloadURL(final String url, final String httpProtocolOverload,
            final String httpHostOverload, final String httpPortOverload, final String httpFileOverload) {

        String rv = null;
        URL urlObj = null;
        try {
            urlObj = new URL(url);
        } catch (MalformedURLException e) {
            log.error("Bad URL", e);
            return url;
        }

        String protocol = (StringHelper.isNotBlank(httpProtocolOverload) ? httpProtocolOverload : urlObj.getProtocol()).toLowerCase().trim();
        rv = protocol;

        rv += "://";

        rv += (StringHelper.isNotBlank(httpHostOverload) ? httpHostOverload : urlObj.getHost());

        // A non-empty port overload replaces the URL's own port. It must be a whole number from 1
        // to 65535.
        if (httpPortOverload != null && httpPortOverload.length() > 0) {
            boolean portValid = false;
            try {
                Integer portInt = new Integer(httpPortOverload);
                int port = portInt.intValue();
                portValid = ((port >= 1) && (port <= 65535));
            } catch (NumberFormatException e) {
                portValid = false;
            }
            // If the port overload is not a number or is out of range, the whole overload is
            // abandoned and the input URL is returned unchanged.
            if (!portValid) {
                return url;
            }
            if ("http".equals(protocol) && httpPortOverload.equals("80")) {
                // skip port for default port
            } else if ("https".equals(protocol) && httpPortOverload.equals("443")) {
                // skip port for default port
            } else {
                rv += ":" + httpPortOverload;
            }
        } else {
            // getPort returns -1 when the input URL names no explicit port. In that case no port
            // is written.
            int port = urlObj.getPort();
            if (port != -1) {
                rv += ":" + port;
            }
        }

        if (StringHelper.isNotBlank(httpFileOverload)) {
            rv += httpFileOverload;
        } else {
            // getFile returns the path together with any query string, but not the "#" fragment,
            // so a fragment in the input is dropped.
            rv += urlObj.getFile();
        }
        return rv;
    }

    /**
     * @return true if this request is an HTTP POST form request
     */
    public static boolean isPOSTFormRequest(HttpServletRequest req) {
        if (!req.getMethod().equalsIgnoreCase("POST")) {
            return false;
        }

        String contentType = req.getContentType();
        if (contentType == null) {
            contentType = "";
        }
        // Parameters such as "; charset=UTF-8" are stripped before the media type is compared.
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon).trim();
        } else {
            contentType = contentType.trim();
        }
        if (!"application/x-www-form-urlencoded".equals(contentType)) {
            return false;
        }

        return true;
    }

    /**
     * @return true if the passed in OMElement is WS-Trust valid RSTR XML
     */
    public static boolean isRSTRElement(OMElement element) {
        if (element == null) {
            return false;
        }

        // An empty RSTR instance is created only so that its compatibility check can be run
        // against the element.
        RequestSecurityTokenResponse rstr = WSAbstractFactory.getWSTObjectFactory()
            .createRequestSecurityTokenResponse();
        try {
            if (rstr.isCompatibleElement(element)) {
                return true;
            }
            return false;
        } catch (WSModelException e) {
            log.error("Exception caught while checking RSTR element");
            return false;
        }

    }

    /**
     * @return true if the passed in OMElement is WS-Trust valid RST XML
     */
    public static boolean isRSTElement(OMElement element) {
        if (element == null) {
            return false;
        }

        // An empty RST instance is created only so that its compatibility check can be run against
        // the element.
        RequestSecurityToken rst = WSAbstractFactory.getWSTObjectFactory().createRequestSecurityToken();
        try {
            if (rst.isCompatibleElement(element)) {
                return true;
            }
            return false;
        } catch (WSModelException e) {
            return false;
        }

    }

    /**
     * @return a boolean indicating whether the passed in string is a valid web url
     */
    public static boolean isURLValid(final String urlString) {
        if (StringHelper.isBlank(urlString)) {
            return false;
        }

        URL url = null;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            url = null;
        }
        return (url != null);
    }

    /**
     * @return java.net.URL equivalent of the passed in String. null if there was a
     *         problem during construction.
     */
    public static URL toURLObject(final String url) {
        if (StringHelper.isBlank(url)) {
            return null;
        }
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            return (null);
        }
    }

    /**
     * @return a boolean indicating whether the passed in xml time string is in Zulu time
     *         format (yyyy-MM-ddThh:mm:ss.SSSZ)
     */
    public static boolean isInZuluTime(String zuluTime) {
        return (fromZuluTime(zuluTime) != null);
    }

    /**
     * @return a Date instance representing the passed in xml zulu time string
     */
    public static Date fromZuluTime(String xmlTime) {
        if (xmlTime == null || xmlTime.trim().length() == 0) {
            return null;
        }
        // A new SimpleDateFormat is built on every call because instances of that class are not
        // thread-safe and this method is static.
        SimpleDateFormat formatter = new SimpleDateFormat(ZULU_TIME_FORMAT);
        // The pattern writes 'Z' as a literal and does not emit a real offset. The formatter must
        // therefore run in UTC, or the text would claim UTC while holding local time.
        formatter.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));

        Date time = null;
        try {
            time = formatter.parse(xmlTime);
        } catch (ParseException e) {
            time = null;
        }
        return time;
    }

    /**
     * @return a String representing the passed in Date in Zulu time format
     */
    public static String formatInZuluTime(final Date time) {
        SimpleDateFormat formatter = new SimpleDateFormat(ZULU_TIME_FORMAT);
        // UTC is required here for the same reason as in fromZuluTime: the trailing 'Z' is a
        // literal.
        formatter.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        return formatter.format(time);
    }

    /**
     * @return a Zulu time formatted string of now
     */
    public static String nowInZuluTime() {
        SimpleDateFormat formatter = new SimpleDateFormat(ZULU_TIME_FORMAT);
        formatter.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        return formatter.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Returns the base64 encoded string corresponding to the passed in String parameter
     * using UTF-8 encoding.
     */
    public static String B64Encode(String s) {
        if (s == null) {
            return null;
        }
        // A whitespace-only string is returned as it is, without encoding.
        if (s.trim().length() == 0) {
            return s;
        }
        try {
            // UTF-8 is a charset every JVM must support, so the null return below is not expected
            // in practice.
            return Base64.encodeToString(s.getBytes("UTF-8"), false);
        } catch (UnsupportedEncodingException e) {

        }
        return null;
    }

    /**
     * Returns the base64 encoded string corresponding to the passed in byte array. null
     * returned if invalid parameter passed in.
     */
    public static String B64Encode(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        return Base64.encodeToString(bytes, false);
    }

    /**
     * Returns the decoded String from the passed in base 64 encoded String.
     */
    public static String B64Decode(String s) {
        if (StringHelper.isBlank(s)) {
            return null;
        }
        byte[] b = Base64.decode(s);
        if (b == null) {
            return null;
        }
        try {
            return new String(b, "UTF-8");
        } catch (UnsupportedEncodingException e) {

        }
        return null;
    }

    /**
     * Returns the decoded byte[] from the passed in base 64 encoded String.
     */
    public static byte[] B64DecodeToByteArray(final String s) {
        if (StringHelper.isBlank(s)) {
            return null;
        }
        return Base64.decode(s);
    }

    /**
     * @return TRUE for true, yes or 1, FALSE for false, no or 0 (ignoring case), null if
     *         the string is blank or anything else
     */
    public static Boolean toBoolean(final String value) {

        // Unlike the overload that takes a default, this one does not trim, so " yes" yields null.
        if (StringHelper.isBlank(value)) {
            return null;
        }

        if (value.compareToIgnoreCase("true") == 0 || value.compareToIgnoreCase("yes") == 0
                || value.compareToIgnoreCase("1") == 0) {
            return Boolean.TRUE;
        }

        if (value.compareToIgnoreCase("false") == 0 || value.compareToIgnoreCase("no") == 0
                || value.compareToIgnoreCase("0") == 0) {
            return Boolean.FALSE;
        }

        return null;

    }

    /**
     * @return the boolean corresponding to the passed value
     */
    public static boolean toBoolean(String value, boolean defaultValue) {
        if (StringHelper.isBlank(value)) {
            return defaultValue;
        }

        // Trimming here means " on " counts as true.
        value = value.trim();

        if (value.compareToIgnoreCase("true") == 0 || value.compareToIgnoreCase("yes") == 0
                || value.compareToIgnoreCase("on") == 0 || value.compareToIgnoreCase("enabled") == 0
                || value.compareToIgnoreCase("1") == 0) {
            return true;
        }

        if (value.compareToIgnoreCase("false") == 0 || value.compareToIgnoreCase("no") == 0
                || value.compareToIgnoreCase("off") == 0 || value.compareToIgnoreCase("disabled") == 0
                || value.compareToIgnoreCase("0") == 0) {
            return false;
        }

        return defaultValue;
    }

    /**
     * @return the min of the two ints
     */
    public static int min(final int m, final int n) {
        if (m <= n) {
            return m;
        }
        return n;
    }

    /**
     * Loads a class via the passed in classloader and instantiates it.
     */
    public static Object loadObject(final ClassLoader classLoader, final String className) throws SSOException {

        if (classLoader == null) {
            String errorMessage = "Error instatiating class: null class loader";
            log.error(errorMessage);
            throw new SSOException(errorMessage);
        }

        if (StringHelper.isBlank(className)) {
            String errorMessage = "Error instatiating class: null class name";
            log.error(errorMessage);
            throw new SSOException(errorMessage);
        }

        Class clazz = null;

        try {
            clazz = classLoader.loadClass(className);
        } catch (ClassNotFoundException e) {
            log.error("Error instatiating class: class could not be found: " + className);
            throw new SSOException("Error instatiating class: class could not be found: " + className, e);
        }

        if (clazz == null) {
            log.error("Error instatiating class: class failed to load: " + className);
            throw new SSOException("Error instatiating class: class failed to load: " + className);
        }

        Object o = null;

        try {
            o = clazz.newInstance();
        } catch (IllegalAccessException e) {
            log.error("Error instatiating class: failed to instantiate: " + className);
            throw new SSOException("Error instatiating class: failed to instantiate: " + className, e);
        } catch (InstantiationException e) {
            log.error("Error instatiating class: failed to instantiate: " + className);
            throw new SSOException("Error instatiating class: failed to instantiate: " + className, e);
        } catch (ExceptionInInitializerError e) {
            log.error("Error instatiating class: failed to instantiate: " + className);
            throw new SSOException("Error instatiating class: failed to instantiate: " + className, e);
        } catch (SecurityException e) {
            log.error("Error instatiating class: failed to instantiate: " + className);
            throw new SSOException("Error instatiating class: failed to instantiate: " + className, e);
        } catch (Throwable e) {
            log.error("Error instatiating class: failed to instantiate: " + className);
            throw new SSOException("Error instatiating class: failed to instantiate: " + className, e);
        }

        if (o == null) {
            log.error("Error instatiating class: failed to instantiate - null: " + className);
            throw new SSOException("Error instatiating class: failed to instantiate - null: " + className);
        }

        return o;
    }

    /**
     * Loads a java.security.Provider. The id is checked first if the provider was
     * already registered in the java.security.Security.
     * 
     * @param id the id of the jce provider
     * @param className the JCE provider class name
     * @return the Provider instance
     */
    public static Provider loadJCEProvider(final ClassLoader cl, final String id, final String className) {
        try {
            // A provider already registered under this id is reused as it is; className is not
            // loaded in that case.
            Provider provider = Security.getProvider(id);
            if (provider == null) {
                Class c = cl.loadClass(className);
                // The new instance is only created, not registered. Any failure, including a null
                // class loader, is logged and turned into a null return.
                provider = (Provider) c.newInstance();
            }
            return provider;
        } catch (Throwable t) {
            log.error("The JCE provider " + id + " could not be created: " + t.getMessage(), t);
            return null;
        }
    }

    /**
     * Loads a java.security.Provider and registers it if needed. The id is checked first
     * if the provider was already registered in the java.security.Security. If it is not
     * registered it loads up a new instance and registers it to the
     * java.security.Security
     * 
     * @param id the id of the jce provider
     * @param className the JCE provider class name
     * @return the Provider instance
     */
    public static Provider loadAndRegisterJCEProvider(final ClassLoader cl, final String id,
            final String className, int position) {
        try {
            Provider provider = Security.getProvider(id);
            if (provider == null) {
                if (log.isDebugEnabled()) {
                    log.debug("The provider " + id + " had to be added to the java.security.Security");
                }
                Class c = cl.loadClass(className);
                provider = (Provider) c.newInstance();
                // The position is 1-based. The return value is the slot actually used, which may
                // differ from the one requested.
                int ret = Security.insertProviderAt(provider, position);
                if (log.isDebugEnabled()) {
                    log.debug("The provider " + id + " was added at: " + ret);
                }
            }
            return provider;
        } catch (Throwable t) {
            log.error("The JCE provider " + id + " could not be added: " + t.getMessage());
            return null;
        }
    }

    /**
     * @return a shallow clone of the passed in set return new Set(oldSet) would probably
     *         be faster
     */
    public static Set cloneSetShallow(Set other) {
        if (other == null) {
            return null;
        }
        // The copy is always a HashSet, whatever the source set's type, so any ordering or
        // comparator is lost. The elements themselves are shared, not copied.
        Set retVal = new HashSet();
        Iterator it = other.iterator();
        if (it != null) {
            while (it.hasNext()) {
                retVal.add(it.next());
            }
        }
        return retVal;
    }

    /**
     * Expands the passed in variable (if any) in the passed in string with the respective
     * Java system property variable
     */
    public static String expandSystemProperties(String s) {
        return expandSystemProperties(s, false);
    }

    /**
     * Expands the passed in variable (if any) in the passed in string with the respective
     * Java system property variable
     */
    public static String expandSystemProperties(String s, boolean escapeForURL) {
        if (s == null) {
            return s;
        }

        Map<String, String> variables = new HashMap<String, String>();
        // "${x}" is the shortest possible placeholder at four characters, so strings of three
        // characters or fewer are returned as they are.
        if ((s != null) && (s.length() > 3) && (s.indexOf("${") != -1)) {
            int idx = 0;
            int b = 0;
            int e = 0;
            while (true) {
                b = s.indexOf("${", idx);
                if (b == -1) {
                    break;
                }
                e = s.indexOf("}", b);
                if (e == -1) {
                    break;
                }
                variables.put(s.substring(b + 2, e), null);
                // Scanning resumes from the closing brace. A "${" with no "}" after it ends the
                // scan, and the text from there on is left untouched.
                idx = e;
            }
            HashMap expandedVariables = new HashMap();
            for (String varname : variables.keySet()) {
                // Placeholders whose system property is unset are dropped here, so they remain in
                // the result literally. For example, with user.home set to "/home/a",
                // "${user.home}/${nope}" becomes "/home/a/${nope}".
                String varvalue = System.getProperty(varname);
                if (varvalue != null) {
                    expandedVariables.put(varname, varvalue);
                }
            }
            variables = expandedVariables;
            for (String varname : variables.keySet()) {
                String varvalue = variables.get(varname);
                // Only the substituted property values are URL-escaped; the text around the
                // placeholders is not.
                if (escapeForURL) {
                    varvalue = EscapeCharHelper.forURL(varvalue);
                }
                s = StringHelper.simpleStringReplace(s, "${" + varname + "}", varvalue);
            }
            return s;
        } else {
            return s;
        }
    }

    /**
     * @return Object the newly constructed object
     */
    public static <T extends Object> T loadObject(String className) {
        if (log.isTraceEnabled()) {
            log.trace("Instantiating \"" + className + "\"");
        }
        if (StringHelper.isBlank(className)) {
            log.error("Class name is empty");
            // A blank name is the only failure that throws. Every other failure is logged and
            // returns null.
            throw new NullPointerException("Class name is empty");
        }
        className = className.trim();
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        Class cl = null;
        Object o = null;
        try {
            // This uses the thread's context class loader. If that loader is null, the resulting
            // NullPointerException is caught below and the method returns null.
            cl = classLoader.loadClass(className);
            if (cl != null) {
                o = (cl.newInstance());
                // The cast to T is not checked here. A wrong type shows up as a ClassCastException
                // at the caller's assignment.
                return (T) o;
            }
            String errorMessage = "Failed to load class \"" + className + "\"";
            log.error(errorMessage);
        } catch (ClassNotFoundException e) {
            String errorMessage = "Failed to load class \"" + className + "\" : class not found";
            log.error(errorMessage, e);
        } catch (Exception e) {
            String errorMessage = "Error while trying to load class \"" + className + "\"";
            log.error(errorMessage, e);
        }
        return null;
    }

    /**
     * Safe add
     * 
     * @return a+b
     * @throws ArithmeticException
     */
    public static long addSafe(long a, long b)
        throws ArithmeticException {
        // This checks overflow before adding. For example, with a = Long.MAX_VALUE - 1 and b = 2,
        // b is greater than Long.MAX_VALUE - a (which is 1), so the method throws instead of
        // wrapping to a negative number. When a is zero, no overflow is possible.
        if ((a > 0 && b > Long.MAX_VALUE - a) || a < 0 && b < Long.MIN_VALUE - a) {
            throw new ArithmeticException(a + " + " + b + " = " + (a + b));
        }
        return a + b;
    }

    /**
     * Safe substract
     * 
     * @return a-b
     * @throws ArithmeticException
     */
    public static long substractSafe(long a, long b)
        throws ArithmeticException {
        if ((b < 0 && a > Long.MAX_VALUE + b) || (b > 0 && a < Long.MIN_VALUE + b)) {
            throw new ArithmeticException(a + " - " + b + " = " + (a - b));
        }
        return a - b;
    }

    /**
     * @param httpParams the HTTP parameters map
     * @param doEscapeForURL escape param names and values for not alphanumeric characters
     * @return the parameters as a query string, null if the map is null
     */
    public static String getHttpParamsMapAsQueryString(final Map<String, String[]> httpParams, boolean doEscapeForURL) {
        if (httpParams == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();

        for (String name : httpParams.keySet()) {
            // Null names are skipped. Parameters appear in the map's iteration order.
            if (name != null) {
                String[] values = httpParams.get(name);
                if (values != null && values.length > 0) {
                    if (sb.length() > 0) {
                        sb.append('&');
                    }
                    String queryName = doEscapeForURL ? EscapeCharHelper.forURL(name) : name;
                    sb.append(queryName);
                    sb.append('=');
                    boolean firstValue = true;
                    for (String value : values) {
                        if (value != null) {
                            String queryValue = doEscapeForURL ? EscapeCharHelper.forURL(value) : value;
                            if (!firstValue) {
                                sb.append('&').append(queryName).append('=');
                            }
                            firstValue = false;
                            sb.append(queryValue);
                        }
                    }
                } else {
                    // A name with no values is written without '=', as in "a=1&flag".
                    if (sb.length() > 0) {
                        sb.append('&');
                    }
                    String queryName = doEscapeForURL ? EscapeCharHelper.forURL(name) : name;
                    sb.append(queryName);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Instantiates a Locale object to support internationalization.
     * 
     * @param localeString the string representation of the locale; format is
     * language{_country} or language{-country}
     * @return thelocale instance or null if the value was invalid
     */
    public static Locale getLocale(final String localeString) {
        if (StringHelper.isBlank(localeString)) {
            log.debug("Invalid locale string: " + localeString);
            return null;
        }

        // Both "_" and "-" are accepted as separators, so "en_US" and "en-US" parse the same way.
        StringTokenizer tok = new StringTokenizer(localeString, "_-");
        if (!tok.hasMoreTokens()) {
            log.error("Invalid locale string: " + localeString);
            return null;
        }

        Locale locale = null;

        //
        // language
        //
        String language = tok.nextToken();
        // The language must be exactly two letters, so three-letter ISO codes are rejected.
        if (language.length() != 2) {
            log.error("Invalid locale string: " + localeString + ". Language must be 2 letters");
            return null;
        }
        boolean languageMatch = false;
        for (String isoLang : Locale.getISOLanguages()) {
            if (language.equalsIgnoreCase(isoLang)) {
                languageMatch = true;
                break;
            }
        }
        if (!languageMatch) {
            log.error("Invalid locale string: " + localeString
                    + ". Language not found in the list of ISO639 defined language abbreviations");
            return null;
        }

        //
        // country
        //
        if (tok.hasMoreTokens()) {

            // Only the second token is read as the country. Anything after it is ignored, so
            // "en_US_POSIX" yields en_US.
            String country = tok.nextToken();
            if (country.length() != 2) {
                log.error("Invalid locale string: " + localeString + ". Country must be 2 letters");
                return null;
            }

            boolean countryMatch = false;
            for (String isoCountry : Locale.getISOCountries()) {
                if (country.equalsIgnoreCase(isoCountry)) {
                    countryMatch = true;
                    break;
                }
            }

            if (!countryMatch) {
                log.error("Invalid locale string: " + localeString
                        + ". Country not found in the list of ISO3166 defined country abbreviations");
                return null;
            }

            // The Locale constructor lower-cases the language and upper-cases the country, so
            // "EN-us" still matches an installed en_US.
            locale = new Locale(language, country);

        } else {

            locale = new Locale(language);
        }

        //
        // is the locale in the list of currently available locales
        // on the jvm?
        //
        Locale[] availableLocales = Locale.getAvailableLocales();
        // A locale that passes the ISO checks is still rejected unless this JVM lists it as
        // available.
        for (Locale l : availableLocales) {
            if (l.equals(locale)) {
                if (log.isTraceEnabled()) {
                    log.trace("Locale instantiated " + localeString);
                }
                return locale;
            }
        }

        if (log.isInfoEnabled()) {
            log.info("Locale not instantiated: " + localeString + ". Locale not in the list of available locales");
        }

        return null;
    }

    /**
     * Unescapes a URL-encoded string
     * 
     * @param s URL-encoded string
     * @param sb The StringBuilder that receives the result; it is cleared first.
     * @return The unescaped form of <code>s</code>.
     */
    public static String unescapeURLQueryParamString(final String s, final StringBuilder sb) {
        // The buffer belongs to the caller and may be reused across calls; it is emptied first so
        // earlier content does not leak into this result.
        sb.setLength(0);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '+':
                    sb.append(' ');
                    break;

                case '%':
                    // The "%uXXXX" form needs six characters starting at '%'. "%u00e9" yields 'é'.
                    // When the four characters after 'u' are not hex, this falls through to the
                    // two-digit "%XX" handling below.
                    if ((i + 6 <= s.length()) && (s.charAt(i + 1) == 'u')) {
                        int hexCodePoint = 0;
                        boolean hexCodePointParsed = false;
                        try {
                            hexCodePoint = Integer.parseInt(s.substring(i + 2, i + 6), 16);
                            hexCodePointParsed = true;
                        } catch (NumberFormatException e) {
                            ;
                        }
                        if (hexCodePointParsed) {
                            char[] a = Character.toChars(hexCodePoint);
                            sb.append(a);
                            // This skips 'u' and the four hex digits; the loop's own increment
                            // then steps past the last one, so six characters are consumed in
                            // total.
                            i += 5;
                            break;
                        }
                    }

                    // The two-digit "%XX" form maps the value straight to one char. For example,
                    // "%41" becomes 'A'. When the digits are not hex, a literal '%' is kept and
                    // the following characters are copied as ordinary text.
                    try {
                        sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                        i += 2;
                    } catch (NumberFormatException e) {
                        sb.append("%");
                        log.error("Invalid URL parameter or value: " + s);
                    } catch (IndexOutOfBoundsException e) {
                        // This is reached only when fewer than two characters follow '%' at the
                        // end of the input. The remaining one or two characters are copied as they
                        // are, and the extra increment skips the second one so it is not appended
                        // twice.
                        String rest = s.substring(i);
                        sb.append(rest);
                        if (rest.length() == 2)
                            i++;
                    }

                    break;

                default:
                    sb.append(c);
                    break;
            }
        }

        return sb.toString();
    }

    public static byte[] concat(byte[] first, byte[] second) {
        // Neither array may be null. For example, arrays of length 3 and 2 give a length-5 result,
        // with the second array starting at index 3.
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * @param s the string to hash
     * @return the 32-bit xxHash of the UTF-8 bytes of the passed in string
     */
    public static int xxHash(String s) {
        XXHashFactory factory = XXHashFactory.fastestInstance();
        byte[] data = s.getBytes(Charset.forName("UTF-8"));
        XXHash32 hash32 = factory.hash32();
        // The seed is fixed so that the same string always hashes to the same value. Changing it
        // changes every result, and any hash kept from an earlier call will no longer match.
        final int seed = -1756908916;
        return hash32.hash(data, 0, data.length, seed);
    }

    /**
     * @See decompress
     */
    public static byte[] compress(final byte[] source)
        throws SSOException {
        // Deflater.DEFAULT_COMPRESSION lets the deflater choose its standard balance between speed
        // and size.
        return compress(source, Deflater.DEFAULT_COMPRESSION);
    }

    /**
     * Compress the passed in byte array
     * 
     * @param source the source to compress
     * @param level the level of compression, solves the compression vs speed trade off
     * @return the compressed byte array
     * @throws SSOException
     */
    public static byte[] compress(final byte[] source, final int level)
        throws SSOException {
        Deflater compressor = new Deflater();
        compressor.setLevel(level);
        compressor.setInput(source);
        compressor.finish();

        // Create an expandable byte array to hold the compressed data.
        // You cannot use an array that's the same size as the original because
        // there is no guarantee that the compressed data will be smaller than
        // the uncompressed data.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(source.length);

        // Compress the data
        byte[] buf = new byte[10240 * 2];
        // The value starts at -1 so that the first pass through the loop always runs.
        int count = -1;
        // When deflate returns 0, the deflater produced nothing for this call, and the count check
        // ends the loop so it cannot spin forever. The output buffer holds 20480 bytes per round.
        while (!compressor.finished() && count != 0) {
            count = compressor.deflate(buf);
            if (count > 0) {
                byteArrayOutputStream.write(buf, 0, count);
            }
        }
        compressor.end();
        try {
            byteArrayOutputStream.close();
        } catch (IOException e) {
            String errorMessage = "Error closing stream: " + e.getMessage();
            throw new SSOException(errorMessage, e);
        }

        // Get the compressed data
        return byteArrayOutputStream.toByteArray();

    }

    /**
     * Decompresses the byte[] array
     * 
     * @param source byte array source to decompress
     * @return the decompressed byte array. For nominal cases the result should be exactly
     *         the same byte array before compression
     * @throws SSOException
     */
    public static byte[] decompress(final byte[] source)
        throws SSOException {
        Inflater decompressor = new Inflater();
        decompressor.setInput(source);

        // Create an expandable byte array to hold the decompressed data
        ByteArrayOutputStream bos = new ByteArrayOutputStream(source.length);

        // Decompress the data
        byte[] buf = new byte[10240 * 2];
        int count = -1;
        // When inflate returns 0, the inflater needs more input or a preset dictionary. The loop
        // then stops and returns whatever output was produced so far; no exception is raised.
        while (!decompressor.finished() && count != 0) {
            try {
                count = decompressor.inflate(buf);
                if (count > 0) {
                    bos.write(buf, 0, count);
                }
            } catch (DataFormatException e) {
                decompressor.end();
                String errorMessage = "Error decompressing data: " + e.getMessage() + ". ";
                if (source == null) {
                    errorMessage += "source=null";
                } else {
                    errorMessage += "source.lenght=" + source.length + " source=[" + toHex(source) + "]";
                }
                log.error(errorMessage, e);
                throw new SSOException(errorMessage, e);
            } catch (Throwable e) {
                decompressor.end();
                String errorMessage = "Error decompressing data: " + e.getMessage() + ". ";
                if (source == null) {
                    errorMessage += "source=null";
                } else {
                    errorMessage += "source.lenght=" + source.length + " source=[" + toHex(source) + "]";
                }
                log.error(errorMessage, e);
                throw new SSOException(errorMessage, e);
            }
        }
        decompressor.end();

        try {
            bos.close();
        } catch (IOException e) {
            String errorMessage = "Error closing stream: " + e.getMessage();
            log.error(errorMessage, e);
            throw new SSOException(errorMessage, e);
        }

        // Get the decompressed data
        return bos.toByteArray();
    }

    /**
     * @param requestURI : &lt;application name>/&lt;path>
     * @return the application name
     */
    public static String extractAppNameFromRequestURI(final String requestURI) {
        String appName = "";
        if (StringHelper.isNotBlank(requestURI)) {
            String workURI = requestURI;

            // A single leading slash is removed, so "/app/page" and "app/page" both give "app",
            // while "/" gives "".
            if (workURI.charAt(0) == '/') {
                workURI = workURI.substring(1);
            }

            int slashidx = workURI.indexOf('/');
            if (slashidx == -1) {
                appName = workURI;
            } else {
                appName = workURI.substring(0, slashidx);
            }
        }
        return appName;
    }

    /**
     * @return pad by 0 if needed each byte hex representation to return 2 chars number
     */
    public static String toHex(byte b) {
        // Shifting left then unsigned-right by 24 drops the sign extension, so the byte becomes
        // 0..255. For example, -1 gives 255 ("ff") and 10 gives "0a" after padding.
        int i = (new Integer((b << 24) >>> 24)).intValue();
        if (i < 16) {
            return "0" + Integer.toString(i, 16);
        } else {
            return Integer.toString(i, 16);
        }
    }

    /**
     * @return the hex String representing the byte[]
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            // A null array yields an empty string, so error messages that include it never print
            // "null".
            return "";
        }
        StringBuilder s = new StringBuilder("");
        for (int i = 0; i < bytes.length; ++i) {
            s.append(toHex(bytes[i]));
        }
        return s.toString();
    }

    /*
     * Converts a hex string to a byte array, two hex digits per byte.
     */
    public static byte[] hexStringToByteArray(String s) {
        // The input must have an even length; otherwise charAt(i + 1) throws on the last digit.
        // For example, "0aff" becomes {0x0a, (byte) 0xff}.
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] =
                (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
                    .digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * @return the SHA1 of the passed in X509Certificate
     */
    public static String getThumbprint(final X509Certificate cert) {
        MessageDigest md = null;
        byte[] der = null;
        try {
            md = MessageDigest.getInstance("SHA-1");
            der = cert.getEncoded();
        } catch (NoSuchAlgorithmException e1) {
            return null;
        } catch (CertificateEncodingException e) {
            return null;
        }
        md.update(der);
        // The SHA-1 digest is taken over the DER encoding and returned as 40 lower-case hex
        // characters. The method returns null if the certificate cannot be encoded.
        byte[] digest = md.digest();
        return SSOHelper.toHex(digest);
    }

    /**
     * @return the Locale object corresponding to the passed in String
     */
    public static Locale getLocaleFromString(String localeString) {
        if (localeString == null) {
            return null;
        }

        localeString = localeString.trim();

        // The keyword "default" is matched ignoring case and returns the JVM's default locale.
        if (localeString.toLowerCase().equals("default")) {
            return Locale.getDefault();
        }

        int languageIndex = localeString.indexOf('_');
        String language = null;
        if (languageIndex == -1) {
            // Without any '_', the whole string is taken as the language. No validation is done
            // here, unlike in getLocale.
            return new Locale(localeString, "");
        } else {
            language = localeString.substring(0, languageIndex);
        }
        // A second '_' splits off a variant. For example, "en_US_WIN" yields language en, country
        // US, and variant WIN.
        int countryIndex = localeString.indexOf('_', languageIndex + 1);

        String country = null;
        if (countryIndex == -1) {
            country = localeString.substring(languageIndex + 1);
            return new Locale(language, country);
        } else {
            country = localeString.substring(languageIndex + 1, countryIndex);
            String variant = localeString.substring(countryIndex + 1);
            return new Locale(language, country, variant);
        }
    }

}
