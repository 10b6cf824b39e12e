package org.eclipse.alf.security.sso.common.http.configuration.matcher;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * A set of request parameter conditions that must all hold: each parameter matcher needs at least
 * one request parameter (any of its values) that it matches. An empty set matches any request.
 */
public class URIMatcherHttpParamSet extends HashSet<URIMatcherHttpParam> implements Cloneable {

    private static final long serialVersionUID = 1L;

    public URIMatcherHttpParamSet() {
        super();
    }

    /**
     * Each parameter matcher is cloned.
     */
    public URIMatcherHttpParamSet(URIMatcherHttpParamSet other) {
        super();
        if (other == null) return;
        for (URIMatcherHttpParam param : other) {
            if (param != null) add((URIMatcherHttpParam) param.clone());
        }
    }

    /**
     * @param httpParams the request parameters
     * @param matchedCache parameter matchers already found to match during this request, keyed by
     *        their "name=value" text; matches found here are added to it
     */
    public boolean matches(Map<String, String[]> httpParams, Map<String, URIMatcherHttpParam> matchedCache) {
        for (URIMatcherHttpParam param : this) {
            String key = param.toString();
            if (matchedCache != null && matchedCache.containsKey(key)) continue;
            if (!matchesAnyParam(param, httpParams)) return false;
            if (matchedCache != null) matchedCache.put(key, param);
        }
        return true;
    }

    private static boolean matchesAnyParam(URIMatcherHttpParam param, Map<String, String[]> httpParams) {
        if (httpParams == null) return false;
        for (Map.Entry<String, String[]> entry : httpParams.entrySet()) {
            String name = entry.getKey();
            if (name == null) continue;
            String[] values = entry.getValue();
            if (values == null || values.length == 0) {
                if (param.matches(name, null)) return true;
                continue;
            }
            for (String value : values) {
                if (param.matches(name, value)) return true;
            }
        }
        return false;
    }

    /**
     * "name=value" pairs joined by '&', as they follow the '?' of the URI matcher's text.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        Iterator<URIMatcherHttpParam> it = iterator();
        while (it.hasNext()) {
            sb.append(it.next().toString());
            if (it.hasNext()) sb.append('&');
        }
        return sb.toString();
    }

    @Override
    public Object clone() {
        return new URIMatcherHttpParamSet(this);
    }
}
