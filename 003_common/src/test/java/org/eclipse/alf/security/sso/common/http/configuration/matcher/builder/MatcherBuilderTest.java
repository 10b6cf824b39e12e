/*
 * Builds URI, SOAP and name-value matchers and a DynamicCoreConfigProvider from inline XML, then
 * checks which requests they match. Requests are given as a URI plus a parameter map of
 * single-value arrays, or as proxy requests from CoreTestSupport for the provider.
 */
package org.eclipse.alf.security.sso.common.http.configuration.matcher.builder;

import static org.eclipse.alf.security.sso.common.http.CoreTestSupport.headers;
import static org.eclipse.alf.security.sso.common.http.CoreTestSupport.map;
import static org.eclipse.alf.security.sso.common.http.CoreTestSupport.om;
import static org.eclipse.alf.security.sso.common.http.CoreTestSupport.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfig;
import org.eclipse.alf.security.sso.common.http.configuration.DynamicCoreConfigProvider;
import org.eclipse.alf.security.sso.common.http.configuration.builder.DynamicCoreConfigBuilder;
import org.eclipse.alf.security.sso.common.http.configuration.matcher.SOAPMatcher;
import org.eclipse.alf.security.sso.common.http.configuration.matcher.URIMatcher;
import org.junit.Test;

/**
 * The matcher XML of the README's Configuration section, matching and not matching.
 */
public class MatcherBuilderTest {

    /**
     * Each value goes in a one-element array, the shape ServletRequest.getParameterMap uses.
     */
    private static Map<String, String[]> params(String... namesAndValues) {
        Map<String, String[]> map = new HashMap<String, String[]>();
        for (int i = 0; i < namesAndValues.length; i += 2) map.put(namesAndValues[i], new String[] { namesAndValues[i + 1] });
        return map;
    }

    @Test
    public void uriMatcherNeedsTheURIAndOneWholeParameterSet() throws Exception {
        URIMatcher matcher = new URIMatcherBuilder().build(om("<URIMatcher uri=\"/app/*\">"
                + "<HttpParams><HttpParam name=\"mode\" value=\"edit*\"/><HttpParam name=\"id\"/></HttpParams>"
                + "<HttpParams><HttpParam name=\"admin\" value=\"1\"/></HttpParams></URIMatcher>"));
        // The first group is fully met: mode=editor fits edit*, and id is present.
        assertTrue(matcher.matches("/app/page", params("mode", "editor", "id", "7")));
        assertTrue(matcher.matches("/app/page", params("admin", "1")));
        // mode alone leaves the first group short of id, and the second group needs admin, so
        // neither group matches.
        assertFalse(matcher.matches("/app/page", params("mode", "editor")));
        // view does not fit edit*, even though id is present.
        assertFalse(matcher.matches("/app/page", params("mode", "view", "id", "7")));
        assertFalse(matcher.matches("/other/page", params("admin", "1")));

        URIMatcher regex = new URIMatcherBuilder().build(om("<URIMatcher type=\"REGEX\" uri=\"/app/[0-9]+\"/>"));
        assertTrue(regex.matches("/app/42", params()));
        assertFalse(regex.matches("/app/x", params()));
        // With no uri attribute, the matcher matches everything.
        assertTrue(new URIMatcherBuilder().build(om("<URIMatcher/>")).isMatchAllMatcher());
    }

    @Test
    public void soapMatcherNeedsTheAction() throws Exception {
        // The type is written in lower case here and in upper case above, and both are accepted;
        // the action pattern allows getOrders or listOrders.
        SOAPMatcher matcher = new SOAPMatcherBuilder().build(
                om("<SOAPMatcher type=\"regex\" uri=\"/svc/.*\" action=\"urn:ex:(get|list)Orders\"/>"));
        // URI and action must both match: deleteOrders fails on the action, and /web/orders fails
        // on the URI.
        assertTrue(matcher.matches("/svc/orders", params(), "urn:ex:listOrders"));
        assertFalse(matcher.matches("/svc/orders", params(), "urn:ex:deleteOrders"));
        assertFalse(matcher.matches("/web/orders", params(), "urn:ex:listOrders"));
    }

    @Test
    public void dynamicCoreConfigIsChosenByHostAndHeader() throws Exception {
        // The base config is what the provider returns when no definition matches.
        CoreConfig base = new CoreConfig();
        base.setStringParameter("Realm", "public");
        // Matchers placed directly under DynamicCoreConfig act as one definition, and all of them
        // must match for its CoreConfig to apply.
        DynamicCoreConfigProvider provider = new DynamicCoreConfigBuilder().build(om("<DynamicCoreConfig>"
                + "<RemoteHostMatcher>*.intra.example.test</RemoteHostMatcher>"
                + "<HttpHeaderMatcher name=\"X-Env\" value=\"QA*\" ignoreCaseValue=\"true\"/>"
                + "<CoreConfig><parameter name=\"Realm\">intra</parameter></CoreConfig></DynamicCoreConfig>"), base);

        // The lower-case header name is found through the proxy's case-insensitive getHeader, and
        // qa-2 fits QA* because ignoreCaseValue is set; together with the matching host this
        // yields intra.
        assertEquals("intra", provider.getCoreConfig(request(map("getRemoteHost", "pc1.intra.example.test",
                "getRequestURI", "/app"), headers("x-env", "qa-2"))).getParameter("Realm"));
        // The header matches but the host does not, so the base Realm is returned.
        assertEquals("public", provider.getCoreConfig(request(map("getRemoteHost", "www.example.test",
                "getRequestURI", "/app"), headers("x-env", "qa-2"))).getParameter("Realm"));
        // The host matches but prod does not fit QA*, so the base Realm is returned.
        assertEquals("public", provider.getCoreConfig(request(map("getRemoteHost", "pc1.intra.example.test",
                "getRequestURI", "/app"), headers("x-env", "prod"))).getParameter("Realm"));

        // each definition is matched on its own: the first one's host does not count for the second
        provider = new DynamicCoreConfigBuilder().build(om("<DynamicCoreConfig>"
                + "<DynamicCoreConfigDef><RemoteHostMatcher>*.intra.example.test</RemoteHostMatcher><URIMatcher uri=\"/intra/*\"/>"
                + "<CoreConfig><parameter name=\"Realm\">intra</parameter></CoreConfig></DynamicCoreConfigDef>"
                + "<DynamicCoreConfigDef><RemoteHostMatcher>*.dmz.example.test</RemoteHostMatcher><URIMatcher uri=\"/admin/*\"/>"
                + "<CoreConfig><parameter name=\"Realm\">admin</parameter></CoreConfig></DynamicCoreConfigDef>"
                + "</DynamicCoreConfig>"), base);
        // The host fits only the first definition and the URI only the second, so neither
        // definition matches on its own and the base Realm is returned.
        assertEquals("public", provider.getCoreConfig(request(map("getRemoteHost", "pc1.intra.example.test",
                "getRequestURI", "/admin/users"), headers())).getParameter("Realm"));
        assertEquals("admin", provider.getCoreConfig(request(map("getRemoteHost", "gw.dmz.example.test",
                "getRequestURI", "/admin/users"), headers())).getParameter("Realm"));
    }

    /**
     * An unknown type, a regex with an open group and a regex with an open bracket must each fail
     * when built, with SSOException, rather than when matching.
     */
    @Test
    public void badTypeOrPatternFailsTheBuild() throws Exception {
        for (String xml : new String[] { "<URIMatcher type=\"glob\"/>", "<URIMatcher type=\"regex\" uri=\"/app/(\"/>",
                "<HttpCookieMatcher type=\"regex\" value=\"[\"/>" }) {
            try {
                // The builder is chosen by the element name's prefix.
                if (xml.startsWith("<URI")) new URIMatcherBuilder().build(om(xml));
                else new NameValueMatcherBuilder().build(om(xml));
                fail("built " + xml);
            } catch (SSOException expected) {
            }
        }
    }
}
