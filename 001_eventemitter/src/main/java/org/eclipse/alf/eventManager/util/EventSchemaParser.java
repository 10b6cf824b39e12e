/*
 * Collects the values of an event notice template as a SAX content handler. startElement pushes
 * each element's local name and takes the root's version attribute and any Detail element's URI;
 * characters gathers text; endElement pops the name and files the trimmed text. A direct child of
 * User, EmUser, EmExtension, BaseExtension, Detail or Extension goes name to text into that
 * container's map. Any other element's path below the root picks a string field, or the element is
 * dropped. Nothing is cleared between documents, so one instance holds one template's values.
 */
package org.eclipse.alf.eventManager.util;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an event notice template (the shape of the EventNotice SOAP body) into the values
 * and maps that the event emitter sends.
 * Leaf text goes into the string values from each one's own place below the root (e.g.
 * Base/Source/Product); the children of User, EmUser,
 * EmExtension, BaseExtension, Detail and Extension go name to text into their maps.
 */
public class EventSchemaParser extends DefaultHandler {

    /**
     * Null until the root's version attribute or a Version child of the root sets it; with both,
     * the element wins because its end comes after the root's start.
     */
    private String version;
    /**
     * Fields that start as "" stay so when their element is absent; an empty element such as
     * <EventId/> also yields "".
     */
    private String eventID = "";
    private String eventType = "";
    private String objectID = "";
    private String objectType = "";
    private String product = "";
    private String productCallbackURI = "";
    private String productVersion = "";
    private String productInstance = "";
    private String applicationname = "";
    private String emEventID = "";
    private String environment = "";
    private String predecedingEvent = "";
    private String serviceFlowId = "";
    private String callback = "";
    /**
     * Null unless some Detail element, at any depth, carries a URI attribute; the last one seen
     * wins.
     */
    private String eventDetailsURI;

    /**
     * Keyed by child local name, so a repeated child keeps its last value; never null, even for an
     * empty template.
     */
    private HashMap credentialsTable = new HashMap();
    private HashMap emCredentialsTable = new HashMap();
    private HashMap emExtensionDataTable = new HashMap();
    private HashMap baseExtensionDataTable = new HashMap();
    private HashMap eventDetailsTable = new HashMap();
    private HashMap toolExtensionDataTable = new HashMap();

    /** Names of the open elements, outermost first. */
    private ArrayList openElements = new ArrayList();
    /**
     * Text of the innermost open element since its start or its last child's end, so a parent
     * never picks up its children's text.
     */
    private StringBuffer text = new StringBuffer();

    public EventSchemaParser() {
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String name = localName(localName, qName);
        // Only the root, seen while the stack is still empty, supplies the version attribute.
        if (openElements.isEmpty() && attributes.getValue("version") != null) {
            version = attributes.getValue("version");
        }
        if (name.equals("Detail") && attributes.getValue("URI") != null) {
            eventDetailsURI = attributes.getValue("URI");
        }
        openElements.add(name);
        text.setLength(0);
    }

    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    public void endElement(String uri, String localName, String qName) {
        // The popped top is the ending element; what remains is its ancestors, root first.
        String name = (String) openElements.remove(openElements.size() - 1);
        String value = text.toString().trim();
        text.setLength(0);
        // Only the direct parent picks the map: in Detail/Failure/EventType the parent is Failure,
        // so no map applies. A child with children of its own still gets an entry, holding just
        // the text after its last child.
        HashMap table = openElements.isEmpty() ? null
                : tableFor((String) openElements.get(openElements.size() - 1));
        // The root at index 0 is skipped: with [EventNotice, Base, Source] open and Product
        // ending, the path is Base/Source/Product.
        String path = name;
        for (int i = openElements.size() - 1; i > 0; i--) {
            path = openElements.get(i) + "/" + path;
        }
        // The map goes first, so Extension/EventType fills the tool map and leaves eventType
        // alone; an unmatched path is dropped, a repeated one keeps its last value.
        if (table != null) {
            table.put(name, value);
        } else if (path.equals("Version")) {
            version = value;
        } else if (path.equals("Base/EventId")) {
            eventID = value;
        } else if (path.equals("Base/EventType")) {
            eventType = value;
        } else if (path.equals("Base/ObjectType")) {
            objectType = value;
        } else if (path.equals("Base/ObjectId")) {
            objectID = value;
        } else if (path.equals("Base/Source/ProductCallbackURI")) {
            productCallbackURI = value;
        } else if (path.equals("Base/Source/Product")) {
            product = value;
        } else if (path.equals("Base/Source/ProductVersion")) {
            productVersion = value;
        } else if (path.equals("Base/Source/ProductInstance")) {
            productInstance = value;
        } else if (path.equals("Base/EventControl/ApplicationName")) {
            applicationname = value;
        } else if (path.equals("Base/EventControl/Environment")) {
            environment = value;
        } else if (path.equals("Base/EventControl/EmEventId")) {
            emEventID = value;
        } else if (path.equals("Base/EventControl/PredecedingEmEventId")) {
            predecedingEvent = value;
        } else if (path.equals("Base/EventControl/ServiceFlowId")) {
            serviceFlowId = value;
        } else if (path.equals("Base/EventControl/Callback")) {
            callback = value;
        }
    }

    /** The map that takes the children of the named container, or null for other elements. */
    private HashMap tableFor(String container) {
        // Matches on name alone, so a User element at any depth fills the credentials map.
        if (container.equals("User")) return credentialsTable;
        if (container.equals("EmUser")) return emCredentialsTable;
        if (container.equals("EmExtension")) return emExtensionDataTable;
        if (container.equals("BaseExtension")) return baseExtensionDataTable;
        if (container.equals("Detail")) return eventDetailsTable;
        if (container.equals("Extension")) return toolExtensionDataTable;
        return null;
    }

    /**
     * With no local name reported, the prefix is cut: soap:Body gives Body; without a colon
     * indexOf gives -1 and the whole name stays.
     */
    private static String localName(String localName, String qName) {
        if (localName != null && localName.length() > 0) {
            return localName;
        }
        return qName.substring(qName.indexOf(':') + 1);
    }

    public String getVersion() { return version; }
    public String getEventID() { return eventID; }
    public void setEventID(String eventID) { this.eventID = eventID; }
    public String getEventType() { return eventType; }
    public void setEventType(String eventType) { this.eventType = eventType; }
    public String getObjectID() { return objectID; }
    public void setObjectID(String objectID) { this.objectID = objectID; }
    public String getObjectType() { return objectType; }
    public void setObjectType(String objectType) { this.objectType = objectType; }
    public String getProduct() { return product; }
    public String getProductCallbackURI() { return productCallbackURI; }
    public String getProductVersion() { return productVersion; }
    public String getProductInstance() { return productInstance; }
    public String getApplicationname() { return applicationname; }
    public String getEmEventID() { return emEventID; }
    public String getEnvironment() { return environment; }
    public String getPredecedingEvent() { return predecedingEvent; }
    public String getServiceFlowId() { return serviceFlowId; }
    public String getCallback() { return callback; }
    public String getEventDetailsURI() { return eventDetailsURI; }
    /**
     * Each map getter returns the parser's own map, so a caller's changes show here.
     */
    public HashMap getCredentialsTable() { return credentialsTable; }
    public HashMap getEmCredentialsTable() { return emCredentialsTable; }
    public HashMap getEmExtensionDataTable() { return emExtensionDataTable; }
    public HashMap getBaseExtensionDataTable() { return baseExtensionDataTable; }
    public HashMap getEventDetailsTable() { return eventDetailsTable; }
    public HashMap getToolExtensionDataTable() { return toolExtensionDataTable; }
}
