// Stand-in, not project code: replaces the event manager server that receives the event emitter's SOAP events.
package stubs.eventmanager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the event manager server that the event emitter (001_eventemitter) sends its
 * events to. It is not the event manager: it routes nothing and keeps nothing.
 * It listens on 127.0.0.1 (port from the first argument, 8080 by default) at
 * /ALFEventManager/services/ALFEventManagerSOAP, reads each SOAP 1.1 EventNotice POSTed there,
 * prints its event id, type, object and source, and answers an empty SOAP body. A body that is
 * not an EventNotice gets a SOAP fault (HTTP 500).
 */
public class EventManagerStandIn implements HttpHandler {

    static final String PATH = "/ALFEventManager/services/ALFEventManagerSOAP";
    static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, new EventManagerStandIn());
        server.start();
        System.out.println("Event manager stand-in listening on http://127.0.0.1:"
                + server.getAddress().getPort() + PATH);
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "");
                return;
            }
            Element notice = eventNotice(exchange.getRequestBody());
            if (notice == null) {
                answer(exchange, 500, envelope("<soapenv:Fault><faultcode>soapenv:Client</faultcode>"
                        + "<faultstring>The body holds no EventNotice</faultstring></soapenv:Fault>"));
                return;
            }
            Element base = child(notice, "Base");
            Element source = child(base, "Source");
            System.out.println("EventNotice received: id=" + text(base, "EventId")
                    + " type=" + text(base, "EventType")
                    + " object=" + text(base, "ObjectType") + "/" + text(base, "ObjectId")
                    + " source=" + text(source, "Product") + " " + text(source, "ProductVersion")
                    + " " + text(source, "ProductInstance"));
            answer(exchange, 200, envelope(""));
        } catch (Exception e) {
            answer(exchange, 500, envelope("<soapenv:Fault><faultcode>soapenv:Client</faultcode>"
                    + "<faultstring>Unreadable request: " + escape(String.valueOf(e.getMessage()))
                    + "</faultstring></soapenv:Fault>"));
        }
    }

    /** The EventNotice element that is the first child of the SOAP Body, or null. */
    private static Element eventNotice(InputStream body) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = dbf.newDocumentBuilder().parse(body);
        Element envelope = doc.getDocumentElement();
        if (!SOAP_NS.equals(envelope.getNamespaceURI()) || !"Envelope".equals(envelope.getLocalName())) {
            return null;
        }
        Element notice = firstElement(child(envelope, "Body"));
        return notice != null && "EventNotice".equals(notice.getLocalName()) ? notice : null;
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Element child(Element parent, String localName) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && localName.equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element parent, String localName) {
        Element e = child(parent, localName);
        return e == null ? "" : e.getTextContent().trim();
    }

    private static String envelope(String body) {
        return "<soapenv:Envelope xmlns:soapenv=\"" + SOAP_NS + "\"><soapenv:Body>" + body
                + "</soapenv:Body></soapenv:Envelope>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;");
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
