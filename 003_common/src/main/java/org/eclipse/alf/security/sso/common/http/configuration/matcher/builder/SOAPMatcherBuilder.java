/*
 * Turns a SOAPMatcher element into a SOAPMatcher by reusing the URI builder's parsing of type, uri
 * and HttpParams, then adding the SOAP action pattern on top.
 */
package org.eclipse.alf.security.sso.common.http.configuration.matcher.builder;

import org.apache.axiom.om.OMElement;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.http.configuration.matcher.SOAPMatcher;
import org.eclipse.alf.security.sso.common.util.StringHelper;
import org.eclipse.alf.security.sso.common.util.XMLHelper;

/**
 * Builds a SOAPMatcher: the URIMatcher vocabulary plus an action attribute, the SOAP action
 * pattern (any action when missing).
 * 
 * {@code
 * <SOAPMatcher type="regex" uri="/app/services/.*" action="urn:example:(get|list)Orders"/>
 * }
 */
public class SOAPMatcherBuilder extends URIMatcherBuilder {

    public static final String SOAP_MATCHER_LN = "SOAPMatcher";
    public static final String ATTR_ACTION = "action";

    public SOAPMatcherBuilder() {
    }

    /**
     * Overrides the URIMatcher element name, so this builder reports SOAPMatcher as the element it
     * reads.
     */
    @Override
    public String getLocalName() {
        return SOAP_MATCHER_LN;
    }

    @Override
    public SOAPMatcher build(OMElement el) throws SSOException {
        if (el == null) return null;
        // The type is fixed in the constructor before buildURIAndParams runs, because that method
        // reads it back through getMatcherType() for every HttpParam it builds.
        SOAPMatcher matcher = new SOAPMatcher(buildMatcherType(el));
        buildURIAndParams(el, matcher);
        String action = XMLHelper.getAttribute(el, ATTR_ACTION);
        // A missing or blank action leaves the action pattern unset; surrounding whitespace is
        // trimmed off.
        if (StringHelper.isNotBlank(action)) {
            matcher.setMatchAction(action.trim());
        }
        return matcher;
    }
}
