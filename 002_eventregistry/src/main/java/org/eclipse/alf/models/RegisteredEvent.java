package org.eclipse.alf.models;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One entry of the event registry: the product, product version, product instance, object type
 * and event type of an event, registered under an event match name.
 * <p>
 * The registry file holds the entries in order:
 * <pre>
 * &lt;EventRegistry&gt;
 *   &lt;RegisteredEvent&gt;
 *     &lt;Product/&gt;&lt;ProductVersion/&gt;&lt;ProductInstance/&gt;
 *     &lt;ObjectType/&gt;&lt;EventType/&gt;&lt;EventMatchName/&gt;
 *   &lt;/RegisteredEvent&gt;
 * &lt;/EventRegistry&gt;
 * </pre>
 */
public class RegisteredEvent {

	/** Root element of the registry file. */
	private static final String ROOT = "EventRegistry";

	/** Element of one entry. */
	private static final String ENTRY = "RegisteredEvent";

	/** Field elements of an entry, in file order. */
	private static final String[] FIELDS = {"Product", "ProductVersion", "ProductInstance",
			"ObjectType", "EventType", "EventMatchName"};

	/** Product. */
	private String product;

	/** Product version. */
	private String productVersion;

	/** Product instance. */
	private String productInstance;

	/** Object type. */
	private String objectType;

	/** Event type. */
	private String eventType;

	/** Event match name. */
	private String eventMatchName;

	/**
	 * Constructor for RegisteredEvent.
	 */
	public RegisteredEvent(String product, String productVersion, String productInstance,
			String objectType, String eventType, String eventMatchName) {
		this.product = product;
		this.productVersion = productVersion;
		this.productInstance = productInstance;
		this.objectType = objectType;
		this.eventType = eventType;
		this.eventMatchName = eventMatchName;
	}

	/**
	 * Reads the entries of a registry file, in file order; a missing field reads as an empty
	 * string. A file that can't be read or isn't a registry is shown as "XML invalid" on the
	 * parent's shell, when there is a parent, and thrown as an IOException.
	 * @param parent the control that shows the error, or null
	 * @param file
	 * @return RegisteredEvent[]
	 * @throws IOException
	 */
	public static RegisteredEvent[] loadEventRegistryXML(Composite parent, File file)
			throws IOException {
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Element root = builder.parse(file).getDocumentElement();
			if (!ROOT.equals(root.getNodeName())) {
				throw new IOException(file + " is not an event registry: its root is "
						+ root.getNodeName());
			}
			List<RegisteredEvent> events = new ArrayList<RegisteredEvent>();
			for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node.getNodeType() == Node.ELEMENT_NODE && ENTRY.equals(node.getNodeName())) {
					String[] values = new String[FIELDS.length];
					for (int i = 0; i < FIELDS.length; i++) {
						NodeList list = ((Element) node).getElementsByTagName(FIELDS[i]);
						values[i] = list.getLength() > 0 ? list.item(0).getTextContent() : "";
					}
					events.add(new RegisteredEvent(values[0], values[1], values[2], values[3],
							values[4], values[5]));
				}
			}
			return events.toArray(new RegisteredEvent[events.size()]);
		} catch (Exception e) {
			if (null != parent) {
				MessageBox dialog = new MessageBox(parent.getShell(), SWT.OK | SWT.ICON_ERROR);
				dialog.setText("Event Registry");
				dialog.setMessage("XML invalid: " + e.getMessage());
				dialog.open();
			}
			if (e instanceof IOException) {
				throw (IOException) e;
			}
			throw new IOException(file + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Writes the entries to the registry file, replacing its content.
	 * @param events
	 * @param file
	 * @throws Exception
	 */
	public static void saveEventRegistryXML(RegisteredEvent[] events, File file) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement(ROOT);
		doc.appendChild(root);
		for (int index = 0; index < events.length; index++) {
			String[] values = {events[index].getProduct(), events[index].getProductVersion(),
					events[index].getProductInstance(), events[index].getObjectType(),
					events[index].getEventType(), events[index].getEventMatchName()};
			Element entry = doc.createElement(ENTRY);
			for (int i = 0; i < FIELDS.length; i++) {
				Element field = doc.createElement(FIELDS[i]);
				field.setTextContent(values[i]);
				entry.appendChild(field);
			}
			root.appendChild(entry);
		}
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		OutputStream out = new FileOutputStream(file);
		try {
			transformer.transform(new DOMSource(doc), new StreamResult(out));
		} finally {
			out.close();
		}
	}

	/**
	 * @return String
	 */
	public String getProduct() {
		return product;
	}

	/**
	 * @return String
	 */
	public String getProductVersion() {
		return productVersion;
	}

	/**
	 * @return String
	 */
	public String getProductInstance() {
		return productInstance;
	}

	/**
	 * @return String
	 */
	public String getObjectType() {
		return objectType;
	}

	/**
	 * @return String
	 */
	public String getEventType() {
		return eventType;
	}

	/**
	 * @return String
	 */
	public String getEventMatchName() {
		return eventMatchName;
	}
}
