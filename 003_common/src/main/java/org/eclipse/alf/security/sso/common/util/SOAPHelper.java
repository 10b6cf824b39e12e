/*
 * Detects SOAP requests from the HTTP method and headers, builds fully parsed Axiom envelopes from
 * a stream, an MTOM multipart body or a string, and pulls the action and the first SAML 1
 * assertion token out of a message. Every builder forces a full parse inside its try block, so bad
 * input surfaces there as an SSOException that carries the parser's message. Action lookup prefers
 * the HTTP side (SOAPAction header, then the content-type action parameter) over the envelope.
 * Token lookup walks wsse:Security header blocks, filtered by actor or role.
 */
package org.eclipse.alf.security.sso.common.util;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.apache.axiom.attachments.Attachments;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.axiom.soap.SOAP11Constants;
import org.apache.axiom.soap.SOAP12Constants;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.Constants;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.token.SSOToken;
import org.eclipse.alf.security.sso.common.token.SSOTokenFactory;

/**
 * Recognizes SOAP requests, builds Axiom SOAP envelopes and reads the action and the SAML token of
 * a SOAP message.
 */
public class SOAPHelper {

    private static final Logger log = Logger.getLogger(SOAPHelper.class);

    /**
     * Security blocks are recognized by local name only; their namespace is not checked.
     */
    public static final String WSSE_SECURITY_LN = "Security";
    public static final String WSA_ACTION_LN = "Action";
    public static final String SAML1_ASSERTION_LN = "Assertion";
    /**
     * Assertions must carry this exact namespace; assertions in other namespaces are passed over.
     */
    public static final String SAML1_ASSERTION_NS = "urn:oasis:names:tc:SAML:1.0:assertion";

    /**
     * @return true for a POST with a SOAP content type (text/xml, application/soap+xml,
     *         multipart/related) or a SOAPAction header
     */
    public static boolean isSOAPRequestProfile(HttpServletRequest request) {
        // A request that is not a POST is never a SOAP request, even when it has a SOAPAction
        // header.
        if (request == null || !"POST".equalsIgnoreCase(request.getMethod())) {
            return false;
        }
        // The header only has to be present; an empty value still counts.
        if (request.getHeader(Constants.SOAPACTION_HTTP_HEADER) != null) {
            return true;
        }
        // Trimmed and lower-cased, so "Text/XML; charset=UTF-8" matches the text/xml prefix.
        String contentType = lower(request.getContentType());
        return contentType.startsWith("text/xml") || contentType.startsWith("application/soap+xml")
                || contentType.startsWith("multipart/related");
    }

    /**
     * @return true for a multipart/related body whose root part is XOP (MTOM)
     */
    public static boolean isMTOMSOAPProfile(HttpServletRequest request) {
        if (request == null) {
            return false;
        }
        String contentType = lower(request.getContentType());
        // The XOP media type normally appears in the type parameter, e.g. multipart/related;
        // type="application/xop+xml".
        return contentType.startsWith("multipart/related") && contentType.contains("application/xop+xml");
    }

    /**
     * Reads the whole envelope from the stream, so the stream may be rewound afterwards.
     */
    public static SOAPEnvelope buildSOAPEnvelope(InputStream is) throws SSOException {
        try {
            SOAPEnvelope envelope = OMXMLBuilderFactory.createSOAPModelBuilder(is, null).getSOAPEnvelope();
            // Axiom parses lazily, so build() forces the whole message to be read now and parse
            // errors are thrown inside this try.
            envelope.build();
            return envelope;
        } catch (Exception e) {
            String errorMessage = "Error building SOAP envelope: " + e.getMessage();
            log.error(errorMessage, e);
            throw new SSOException(errorMessage, e);
        }
    }

    public static SOAPEnvelope buildSOAPEnvelopeFromMTOM(HttpServletRequest request, InputStream is) throws SSOException {
        try {
            // Attachments splits the MIME body by the boundary in the content type, and the
            // builder resolves XOP includes from those parts.
            Attachments attachments = new Attachments(is, request.getContentType());
            SOAPEnvelope envelope = OMXMLBuilderFactory.createSOAPModelBuilder(attachments).getSOAPEnvelope();
            envelope.build();
            return envelope;
        } catch (Exception e) {
            String errorMessage = "Error building MTOM SOAP envelope: " + e.getMessage();
            log.error(errorMessage, e);
            throw new SSOException(errorMessage, e);
        }
    }

    /**
     * Parses a SOAP envelope held in a string, e.g. a WS-Federation wresult.
     */
    public static SOAPEnvelope buildSOAPElement(String xml) throws SSOException {
        if (xml == null) {
            throw new SSOException("Error building SOAP envelope: null");
        }
        try {
            // Trimmed because whitespace before an XML declaration makes the parser reject the
            // document.
            SOAPEnvelope envelope = OMXMLBuilderFactory.createSOAPModelBuilder(new StringReader(xml.trim())).getSOAPEnvelope();
            envelope.build();
            return envelope;
        } catch (Exception e) {
            String errorMessage = "Error building SOAP envelope: " + e.getMessage();
            log.error(errorMessage, e);
            throw new SSOException(errorMessage, e);
        }
    }

    public static boolean isSOAPEnvelope(OMElement el) {
        if (el == null) {
            return false;
        }
        if (el instanceof SOAPEnvelope) {
            return true;
        }
        // A plain element counts only when it is named Envelope in the SOAP 1.1 or 1.2 namespace;
        // an element without a namespace does not count.
        String ns = el.getNamespace() == null ? null : el.getNamespace().getNamespaceURI();
        return SOAP11Constants.SOAPENVELOPE_LOCAL_NAME.equals(el.getLocalName())
                && (SOAP11Constants.SOAP_ENVELOPE_NAMESPACE_URI.equals(ns) || SOAP12Constants.SOAP_ENVELOPE_NAMESPACE_URI.equals(ns));
    }

    /**
     * The action from the SOAPAction header, else the action parameter of a SOAP 1.2 content type,
     * else the WS-Addressing Action header block; "" when there is none.
     */
    public static String extractSOAPAction(HttpServletRequest request, SOAPEnvelope envelope) {
        if (request != null) {
            // A quoted header such as "urn:Get" becomes urn:Get. An empty or blank value falls
            // through to the content type.
            String action = unquote(request.getHeader(Constants.SOAPACTION_HTTP_HEADER));
            if (StringHelper.isNotBlank(action)) {
                return action;
            }
            String contentType = request.getContentType();
            if (contentType != null) {
                for (String part : contentType.split(";")) {
                    part = part.trim();
                    // The parameter name is matched case-insensitively, so application/soap+xml;
                    // charset=utf-8; ACTION="urn:Get" yields urn:Get.
                    if (part.toLowerCase().startsWith("action=")) {
                        action = unquote(part.substring("action=".length()));
                        if (StringHelper.isNotBlank(action)) {
                            return action;
                        }
                    }
                }
            }
        }
        SOAPHeader header = envelope == null ? null : envelope.getHeader();
        if (header != null) {
            Iterator<?> it = header.examineAllHeaderBlocks();
            while (it.hasNext()) {
                SOAPHeaderBlock block = (SOAPHeaderBlock) it.next();
                // Any namespace containing "addressing" is accepted, so WS-Addressing versions are
                // not told apart.
                if (WSA_ACTION_LN.equals(block.getLocalName()) && block.getNamespace() != null
                        && block.getNamespace().getNamespaceURI().contains("addressing")) {
                    return block.getText().trim();
                }
            }
        }
        return "";
    }

    /**
     * @param actorOrRole the actor (SOAP 1.1) or role (SOAP 1.2) of the wsse:Security header; ""
     *        selects the header without one
     * @return the token of the first SAML 1 assertion in that header, or null
     */
    public static SSOToken extractSSOTokenFromSOAPMessage(SOAPEnvelope envelope, String actorOrRole) throws SSOException {
        SOAPHeader header = envelope == null ? null : envelope.getHeader();
        if (header == null) {
            return null;
        }
        // A null role is treated as "", so it selects the Security header that has no actor or
        // role.
        String wanted = actorOrRole == null ? "" : actorOrRole.trim();
        Iterator<?> it = header.examineAllHeaderBlocks();
        while (it.hasNext()) {
            SOAPHeaderBlock block = (SOAPHeaderBlock) it.next();
            if (!WSSE_SECURITY_LN.equals(block.getLocalName())) {
                continue;
            }
            // Roles are compared exactly after trimming, so case differences do not match.
            String role = block.getRole() == null ? "" : block.getRole().trim();
            if (!role.equals(wanted)) {
                continue;
            }
            // The first matching assertion in document order wins. A later Security block with the
            // same role is only reached when the earlier ones hold none.
            Iterator<?> children = block.getChildElements();
            while (children.hasNext()) {
                OMElement child = (OMElement) children.next();
                if (SAML1_ASSERTION_LN.equals(child.getLocalName()) && child.getNamespace() != null
                        && SAML1_ASSERTION_NS.equals(child.getNamespace().getNamespaceURI())) {
                    return SSOTokenFactory.createSSOToken(child);
                }
            }
        }
        return null;
    }

    private static String lower(String s) {
        return s == null ? "" : s.trim().toLowerCase();
    }

    private static String unquote(String s) {
        if (s == null) {
            return null;
        }
        s = s.trim();
        // Only a pair of enclosing double quotes is removed; a lone quote character is left as it
        // is.
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length() - 1);
        }
        return s;
    }
}
