package org.eclipse.alf.security.sso.common.ws.model.trust;

import org.apache.axiom.om.OMElement;

/**
 * WS-Trust namespaces and URIs. Requests are written in WS-Trust February 2005; responses are
 * read in it and in WS-Trust 1.3.
 */
public class WSTrust {

    /** WS-Trust February 2005 */
    public static final String WST_NS = "http://schemas.xmlsoap.org/ws/2005/02/trust";
    /** WS-Trust 1.3 */
    public static final String WST13_NS = "http://docs.oasis-open.org/ws-sx/ws-trust/200512";
    public static final String WST_PREFIX = "wst";

    public static final String WSP_NS = "http://schemas.xmlsoap.org/ws/2004/09/policy";
    public static final String WSP_PREFIX = "wsp";
    /** WS-Addressing of WS-Trust February 2005 */
    public static final String WSA_NS = "http://schemas.xmlsoap.org/ws/2004/08/addressing";
    public static final String WSA_PREFIX = "wsa";

    public static final String REQUEST_TYPE_ISSUE = WST_NS + "/Issue";
    public static final String REQUEST_TYPE_CANCEL = WST_NS + "/Cancel";
    public static final String ACTION_RST_ISSUE = WST_NS + "/RST/Issue";
    public static final String ACTION_RST_CANCEL = WST_NS + "/RST/Cancel";

    public static final String RST_LN = "RequestSecurityToken";
    public static final String RSTR_LN = "RequestSecurityTokenResponse";
    public static final String RSTRC_LN = "RequestSecurityTokenResponseCollection";

    private WSTrust() {
    }

    /**
     * @return true for the WS-Trust February 2005 and 1.3 namespaces
     */
    public static boolean isSupportedNamespace(String nsUri) {
        return WST_NS.equals(nsUri) || WST13_NS.equals(nsUri);
    }

    /**
     * @return true if the element has this local name in a supported WS-Trust namespace
     */
    public static boolean isTrustElement(OMElement el, String localName) {
        return el != null && localName.equals(el.getLocalName()) && el.getNamespace() != null
                && isSupportedNamespace(el.getNamespace().getNamespaceURI());
    }
}
