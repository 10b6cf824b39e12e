/*
 * Provides shared test fixtures: an HttpServletRequest built as a dynamic proxy that answers from
 * two maps, helpers that turn alternating varargs into maps, XML text parsed into an Axiom
 * element, and an unsigned SAML 1.1 assertion string whose times come from the current clock.
 * Requests are stateless apart from the maps passed in, so a test can build as many as it needs.
 */
package org.eclipse.alf.security.sso.common.http;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.apache.axiom.om.OMElement;
import org.eclipse.alf.security.sso.common.util.XMLHelper;

/**
 * Test data shared by the configuration, cookie and SOAP tests: requests whose getters answer from
 * maps, and an unsigned SAML 1.1 assertion valid for an hour.
 */
public class CoreTestSupport {

    /**
     * @param values getter name to value, e.g. "getRemoteHost" to "pc1"
     * @param headers header name to value
     */
    public static HttpServletRequest request(final Map<String, Object> values, final Map<String, String> headers) {
        // The handler dispatches on the method name alone, whatever the arguments: the header
        // methods read the headers map, any other method name found in values returns that value,
        // and anything else gets a type default.
        return (HttpServletRequest) Proxy.newProxyInstance(CoreTestSupport.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                    String name = method.getName();
                    // Header names are compared ignoring case, and the first matching entry wins,
                    // so headers("x-env", "qa-2") answers getHeader("X-Env") with "qa-2".
                    if (name.equals("getHeader")) {
                        for (Map.Entry<String, String> h : headers.entrySet()) {
                            if (h.getKey().equalsIgnoreCase((String) args[0])) return h.getValue();
                        }
                        return null;
                    }
                    if (name.equals("getHeaders")) {
                        // Unlike getHeader, this does an exact-case map lookup, so a name that
                        // differs in case yields an empty enumeration.
                        String value = headers.get(args[0]);
                        return Collections.enumeration(value == null ? Collections.<String>emptyList() : Collections.singletonList(value));
                    }
                    if (name.equals("getHeaderNames")) return Collections.enumeration(headers.keySet());
                    // The lookup ignores the arguments, so getParameter("a") and getParameter("b")
                    // both return the one value stored under "getParameter".
                    if (values.containsKey(name)) return values.get(name);
                    Class<?> type = method.getReturnType();
                    // A proxy handler returning null for a primitive return type makes the proxy
                    // call throw NullPointerException on unboxing, so int, long and boolean get 0,
                    // 0L and false; other primitive types still fall through to null.
                    if (type == int.class || type == long.class) return type == int.class ? (Object) 0 : (Object) 0L;
                    if (type == boolean.class) return false;
                    return null;
                });
    }

    /**
     * Even indexes are keys, cast to String, and odd indexes are their values; a later duplicate
     * key overwrites an earlier one, and an odd-length array throws ArrayIndexOutOfBoundsException
     * at its last key.
     */
    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /**
     * Same pairing as map, but names and values are both strings.
     */
    public static Map<String, String> headers(String... namesAndValues) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < namesAndValues.length; i += 2) map.put(namesAndValues[i], namesAndValues[i + 1]);
        return map;
    }

    public static OMElement om(String xml) throws Exception {
        return XMLHelper.toOM(xml);
    }

    /** An unsigned SAML 1.1 assertion for alice, valid from an hour ago to an hour from now. */
    public static String assertionXml() {
        // The pattern prints a literal Z, so the formatter must run in UTC; without setTimeZone,
        // local time would be labelled as UTC and shift the validity window.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        // 3600000 ms is one hour, so the window runs from an hour before to an hour after the call
        // and stays valid for any test shorter than an hour; the IssueInstant and
        // AuthenticationInstant reuse notBefore.
        String notBefore = f.format(new Date(now - 3600000L));
        String notOnOrAfter = f.format(new Date(now + 3600000L));
        return "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\" MajorVersion=\"1\" MinorVersion=\"1\""
                + " AssertionID=\"_a1\" Issuer=\"https://sts.example.test/TokenService\" IssueInstant=\"" + notBefore + "\">"
                + "<saml:Conditions NotBefore=\"" + notBefore + "\" NotOnOrAfter=\"" + notOnOrAfter + "\"/>"
                + "<saml:AuthenticationStatement AuthenticationMethod=\"urn:oasis:names:tc:SAML:1.0:am:password\""
                + " AuthenticationInstant=\"" + notBefore + "\"><saml:Subject><saml:NameIdentifier>alice</saml:NameIdentifier>"
                + "</saml:Subject></saml:AuthenticationStatement></saml:Assertion>";
    }
}
