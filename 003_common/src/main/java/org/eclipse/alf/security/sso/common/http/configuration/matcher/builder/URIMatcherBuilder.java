package org.eclipse.alf.security.sso.common.http.configuration.matcher.builder;

import java.util.Iterator;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.http.configuration.matcher.AbstractMatcher.MatcherType;
import org.eclipse.alf.security.sso.common.http.configuration.matcher.URIMatcher;
import org.eclipse.alf.security.sso.common.http.configuration.matcher.URIMatcherHttpParam;
import org.eclipse.alf.security.sso.common.http.configuration.matcher.URIMatcherHttpParamSet;
import org.eclipse.alf.security.sso.common.util.StringHelper;
import org.eclipse.alf.security.sso.common.util.XMLHelper;

/**
 * Builds a URIMatcher from an element such as
 * 
 * {@code
 * <URIMatcher type="basic" uri="/app/*">
 *   <HttpParams><HttpParam name="action" value="edit*"/></HttpParams>
 * </URIMatcher>
 * }
 * 
 * type is basic (wildcards, the default) or regex and applies to every pattern in the element. A
 * missing uri matches any URI. Each HttpParams is a parameter set whose HttpParam conditions must
 * all hold; the matcher accepts a request when any set holds, or always when there is none.
 */
public class URIMatcherBuilder {

    public static final String URI_MATCHER_LN = "URIMatcher";
    public static final String HTTP_PARAMS_LN = "HttpParams";
    public static final String HTTP_PARAM_LN = "HttpParam";

    public static final String ATTR_TYPE = "type";
    public static final String ATTR_URI = "uri";
    public static final String ATTR_NAME = "name";
    public static final String ATTR_VALUE = "value";

    public static final String TYPE_BASIC = "basic";
    public static final String TYPE_REGEX = "regex";

    public URIMatcherBuilder() {
    }

    public String getLocalName() {
        return URI_MATCHER_LN;
    }

    /**
     * @return the matcher, or null for a null element
     * @throws SSOException for an unknown type or an invalid regular expression
     */
    public URIMatcher build(OMElement el) throws SSOException {
        if (el == null) return null;
        URIMatcher matcher = new URIMatcher(buildMatcherType(el));
        buildURIAndParams(el, matcher);
        return matcher;
    }

    protected void buildURIAndParams(OMElement el, URIMatcher matcher) throws SSOException {
        String uri = XMLHelper.getAttribute(el, ATTR_URI);
        if (StringHelper.isNotBlank(uri)) {
            matcher.setMatchURI(uri.trim());
        }

        Iterator<OMElement> itParams = el.getChildrenWithName(new QName(HTTP_PARAMS_LN));
        while (itParams != null && itParams.hasNext()) {
            OMElement paramsEl = itParams.next();
            URIMatcherHttpParamSet paramSet = new URIMatcherHttpParamSet();
            Iterator<OMElement> itParam = paramsEl.getChildrenWithName(new QName(HTTP_PARAM_LN));
            while (itParam != null && itParam.hasNext()) {
                OMElement paramEl = itParam.next();
                paramSet.add(new URIMatcherHttpParam(matcher.getMatcherType(),
                        XMLHelper.getAttribute(paramEl, ATTR_NAME), XMLHelper.getAttribute(paramEl, ATTR_VALUE)));
            }
            matcher.addHttpParamSet(paramSet);
        }
    }

    /**
     * Reads the type attribute: basic (or none) or regex, in any case.
     */
    public static MatcherType buildMatcherType(OMElement el) throws SSOException {
        String type = XMLHelper.getAttribute(el, ATTR_TYPE);
        if (StringHelper.isBlank(type) || TYPE_BASIC.equalsIgnoreCase(type.trim())) {
            return MatcherType.BASIC;
        }
        if (TYPE_REGEX.equalsIgnoreCase(type.trim())) {
            return MatcherType.REGEX;
        }
        throw new SSOException("Invalid matcher type \"" + type + "\" in <" + el.getLocalName() + ">");
    }
}
