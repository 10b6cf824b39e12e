package org.eclipse.alf.security.sso.common.ws.model;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;

/**
 * Base of the WS model objects (WS-Security and WS-Trust elements): each one is written to and
 * read from an Axiom element, and tells whether an element is of its kind.
 */
public abstract class WSModelObject {

    /**
     * @return the element for this object
     */
    public abstract OMElement toOM();

    /**
     * Reads the element into this object.
     *
     * @return this object
     */
    public abstract WSModelObject fromOM(OMElement el) throws WSModelException;

    /**
     * @return true if the element is of the kind this object reads
     */
    public abstract boolean isCompatibleElement(OMElement el) throws WSModelException;

    /**
     * @return the XML of toOM(), or "" when there is no element
     */
    @Override
    public String toString() {
        OMElement el = toOM();
        if (el == null) {
            return "";
        }
        return el.toString();
    }

    protected static OMFactory getOMFactory() {
        return OMAbstractFactory.getOMFactory();
    }

    /**
     * @return true if the element has the namespace URI and local name given
     */
    protected static boolean hasName(OMElement el, String namespaceURI, String localName) {
        if (el == null) {
            return false;
        }
        QName name = el.getQName();
        return name != null && localName.equals(name.getLocalPart()) && namespaceURI.equals(name.getNamespaceURI());
    }

    /**
     * @return the value of the attribute without namespace, or null
     */
    protected static String getAttributeValue(OMElement el, String namespaceURI, String localName) {
        OMAttribute attr = el.getAttribute(new QName(namespaceURI == null ? "" : namespaceURI, localName));
        return attr == null ? null : attr.getAttributeValue();
    }

    /**
     * Adds a child element with text.
     */
    protected static OMElement addTextElement(OMElement parent, OMNamespace ns, String localName, String text) {
        OMElement child = getOMFactory().createOMElement(localName, ns, parent);
        if (text != null) {
            child.setText(text);
        }
        return child;
    }

    /**
     * @return the trimmed text of the first child with this name, or null
     */
    protected static String getChildText(OMElement el, String namespaceURI, String localName) {
        OMElement child = el.getFirstChildWithName(new QName(namespaceURI, localName));
        if (child == null) {
            return null;
        }
        String text = child.getText();
        return text == null ? null : text.trim();
    }
}
