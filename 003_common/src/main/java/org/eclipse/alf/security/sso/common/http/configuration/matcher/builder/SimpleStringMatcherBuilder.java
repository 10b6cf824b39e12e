package org.eclipse.alf.security.sso.common.http.configuration.matcher.builder;

import org.apache.axiom.om.OMElement;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.http.configuration.matcher.SimpleStringMatcher;
import org.eclipse.alf.security.sso.common.util.SSOHelper;
import org.eclipse.alf.security.sso.common.util.StringHelper;
import org.eclipse.alf.security.sso.common.util.XMLHelper;

/**
 * Builds a SimpleStringMatcher from an element whose text is the pattern (any string when empty),
 * e.g. {@code <RemoteHostMatcher type="basic">*.example.com</RemoteHostMatcher>}. ignoreCase="true"
 * sets the matcher's ignore-case flag, which callers that match with getIgnoreCase() honour.
 */
public class SimpleStringMatcherBuilder {

    public static final String ATTR_IGNORE_CASE = "ignoreCase";

    public SimpleStringMatcherBuilder() {
    }

    public SimpleStringMatcher build(OMElement el) throws SSOException {
        if (el == null) return null;
        SimpleStringMatcher matcher = new SimpleStringMatcher(URIMatcherBuilder.buildMatcherType(el));
        String pattern = el.getText();
        if (StringHelper.isNotBlank(pattern)) {
            matcher.setRegexString(pattern.trim());
        }
        matcher.setIgnoreCase(SSOHelper.toBoolean(XMLHelper.getAttribute(el, ATTR_IGNORE_CASE), false));
        return matcher;
    }
}
