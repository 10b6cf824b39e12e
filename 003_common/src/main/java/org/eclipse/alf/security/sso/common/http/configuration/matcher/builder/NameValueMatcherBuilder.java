package org.eclipse.alf.security.sso.common.http.configuration.matcher.builder;

import org.apache.axiom.om.OMElement;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.http.configuration.matcher.NameValueMatcher;
import org.eclipse.alf.security.sso.common.util.SSOHelper;
import org.eclipse.alf.security.sso.common.util.StringHelper;
import org.eclipse.alf.security.sso.common.util.XMLHelper;

/**
 * Builds a NameValueMatcher (a cookie or header) from the name and value pattern attributes (any
 * when missing), e.g. {@code <HttpHeaderMatcher name="X-Env" value="test*" ignoreCaseValue="true"/>}.
 * ignoreCaseValue applies to basic patterns; the callers compare names without case.
 */
public class NameValueMatcherBuilder {

    public static final String ATTR_NAME = "name";
    public static final String ATTR_VALUE = "value";
    public static final String ATTR_IGNORE_CASE_VALUE = "ignoreCaseValue";

    public NameValueMatcherBuilder() {
    }

    public NameValueMatcher build(OMElement el) throws SSOException {
        if (el == null) return null;
        NameValueMatcher matcher = new NameValueMatcher(URIMatcherBuilder.buildMatcherType(el));
        String name = XMLHelper.getAttribute(el, ATTR_NAME);
        if (StringHelper.isNotBlank(name)) {
            matcher.setRegexName(name.trim());
        }
        String value = XMLHelper.getAttribute(el, ATTR_VALUE);
        if (StringHelper.isNotBlank(value)) {
            matcher.setRegexValue(value.trim());
        }
        matcher.setIgnoreCaseValue(SSOHelper.toBoolean(XMLHelper.getAttribute(el, ATTR_IGNORE_CASE_VALUE), false));
        return matcher;
    }
}
