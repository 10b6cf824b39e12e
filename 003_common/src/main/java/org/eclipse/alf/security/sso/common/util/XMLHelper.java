/*
 * Converts XML between strings, Axiom OMElements and DOM Elements by serializing one form and
 * parsing the text into the other, and pretty-prints an element to a stream. The DOM paths share
 * the namespace-aware parseDOM. The OM paths force a full build so that parse errors appear inside
 * the conversion. Failures are wrapped in SSOException, except in prettify, which lets its
 * exceptions through.
 */
package org.eclipse.alf.security.sso.common.util;

import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.SSOException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Conversions between strings, Axiom elements and DOM elements. Conversions serialize and parse
 * again, so each result is a new tree of its own (a DOM result is owned by a new Document).
 */
public class XMLHelper {

    private static final Logger log = Logger.getLogger(XMLHelper.class);

    /**
     * @return the value of the unqualified attribute, or null when it or el is missing
     */
    public static String getAttribute(OMElement el, String localName) {
        if (el == null || localName == null) {
            return null;
        }
        // The QName has no namespace, so a namespace-qualified attribute with the same local name
        // is not returned.
        return el.getAttributeValue(new QName(localName));
    }

    public static OMElement toOM(String xml) throws SSOException {
        if (xml == null) {
            throw new SSOException("Error parsing XML: null");
        }
        try {
            OMElement el = AXIOMUtil.stringToOM(xml.trim());
            // Forces the lazy Axiom parse so malformed XML fails here rather than on later access.
            el.build();
            return el;
        } catch (Exception e) {
            String errorMessage = "Error parsing XML: " + e.getMessage();
            log.debug(errorMessage, e);
            throw new SSOException(errorMessage, e);
        }
    }

    public static OMElement toOM(Element el) throws SSOException {
        if (el == null) {
            throw new SSOException("Error converting DOM to OM: null element");
        }
        try {
            StringWriter writer = new StringWriter();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(el), new StreamResult(writer));
            // No XML declaration is written, so the string parses in toOM(String) as a bare
            // element.
            return toOM(writer.toString());
        } catch (SSOException e) {
            // Rethrown as it is so the inner failure is not wrapped or logged a second time.
            throw e;
        } catch (Exception e) {
            String errorMessage = "Error converting DOM to OM: " + e.getMessage();
            log.error(errorMessage, e);
            throw new SSOException(errorMessage, e);
        }
    }

    public static Element toDOM(OMElement el) throws SSOException {
        if (el == null) {
            throw new SSOException("Error converting OM to DOM: null element");
        }
        try {
            // Only the element's own subtree is serialized and parsed; the new Document's root is
            // returned.
            return parseDOM(el.toString()).getDocumentElement();
        } catch (Exception e) {
            String errorMessage = "Error converting OM to DOM: " + e.getMessage();
            log.error(errorMessage, e);
            throw new SSOException(errorMessage, e);
        }
    }

    /**
     * Writes el indented, as UTF-8.
     */
    public static void prettify(OMElement el, OutputStream os) throws Exception {
        Document doc = parseDOM(el.toString());
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        // Indent amount set through the Apache XSLT output property key, which other transformers
        // may ignore.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        transformer.transform(new DOMSource(doc), new StreamResult(os));
        // The stream is flushed but not closed; the caller keeps ownership of it.
        os.flush();
    }

    private static Document parseDOM(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // DocumentBuilderFactory is not namespace-aware by default; without this, the resulting
        // DOM would not carry namespace URIs.
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(new InputSource(new StringReader(xml)));
    }
}
