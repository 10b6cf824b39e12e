/*
 * Builds an ALF event notice from an XML template and sends it to the ALF event manager through an
 * Axis SOAP stub. constructEvent parses the template with EventSchemaParser, pushes any non-empty
 * overrides set on the emitter into the parser, then copies the parser's values into the nested
 * proxy types: base, source, credentials, event control, extensions and details. Where ids are
 * missing it generates UUIDs, and it merges the emitter's name/value tables over the template's.
 * It also creates the SOAP binding. The intended order is the setters, then constructEvent, then
 * start: run waits waitTime seconds and calls raiseEvent, which relies on binding and alfEvent
 * being set by constructEvent.
 */
package org.eclipse.alf.eventemitter;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.rpc.ServiceException;

import org.apache.axis.components.uuid.SimpleUUIDGen;
import org.apache.axis.message.MessageElement;
import org.apache.axis.types.URI;
import org.eclipse.alf.eventManager.util.EventSchemaParser;
import org.eclipse.alf.eventemitter.proxy.ALFEventManagerSOAPStub;
import org.eclipse.alf.eventemitter.proxy.ALFEventManager_ServiceLocator;
import org.eclipse.alf.eventemitter.proxy.ALFEventType;
import org.eclipse.alf.eventemitter.proxy.ALFSchemaVersionType;
import org.eclipse.alf.eventemitter.proxy.BaseExtensionType;
import org.eclipse.alf.eventemitter.proxy.CredentialsType;
import org.eclipse.alf.eventemitter.proxy.CustomExtensionType;
import org.eclipse.alf.eventemitter.proxy.DetailExtensionType;
import org.eclipse.alf.eventemitter.proxy.EmBaseType;
import org.eclipse.alf.eventemitter.proxy.EmExtensionType;
import org.eclipse.alf.eventemitter.proxy.EventBaseType;
import org.eclipse.alf.eventemitter.proxy.SourceType;
import org.xml.sax.SAXException;

/**
 * This class accepts a xml file containing event notice template and then generate event based on it.
 * 
 */
public class EventEmitter extends Thread {

    /**
     * Path of the XML event template opened by constructEvent.
     */
    private String fileName;
    /**
     * Event manager SOAP endpoint; null or empty keeps the service locator's default address.
     */
    private String serverURL;
    private String eventType;
    /**
     * Caller override for the event id, replaced by the parser's value during constructEvent.
     */
    private String eventID;
    /**
     * These four fields are not caller input: constructEvent assigns them from the parser and
     * reads them back to choose between the template value and a default.
     */
    private String emEventID;
	private String objectID;
	private String objectType;
	private String serviceFlowID;
    private String predecedingEmEventId;
    private String callback;
	private String eventDetailsURI;
    /**
     * Name/value pairs from setEventDetails, merged over the template's event details so that
     * same-named entries take the caller's value.
     */
    private HashMap eventDetailsTable;
    private String toolExtensionDataURI;
    /**
     * Name/value pairs from setToolExtensionData, merged over the template's tool extension data
     * in the same way.
     */
    private HashMap toolExtensionDataTable;
    private HashMap emExtensionDataTable;
    private HashMap baseExtensionDataTable;
    private HashMap userCredentialsTable;
    private HashMap emUserCredentialsTable;
    /**
     * Delay in seconds before run raises the event; 0 or less means no delay.
     */
    private int waitTime = 0;    

    /**
     * Created in constructEvent; raiseEvent sets its timeout and sends through it.
     */
    private ALFEventManagerSOAPStub binding = null;
    /**
     * The fully assembled event, built by constructEvent and sent by raiseEvent.
     */
    private ALFEventType alfEvent;
    
    /**
     * Sets the timeout , the default value is set to 3 min.
     */
    private static final int TIMEOUT_DURATION = 3*60*1000;

     /**
     * Constructor
     */
    public EventEmitter() {
    	
    	// Every table starts empty, so the merges in constructEvent work even when no setter was
    	// called.
    	eventDetailsTable    	 = new HashMap();
    	toolExtensionDataTable   = new HashMap();
    	userCredentialsTable  	 = new HashMap();
    	emUserCredentialsTable 	 = new HashMap();
    	emExtensionDataTable     = new HashMap();
    	baseExtensionDataTable 	 = new HashMap();

    }
    
    /**
     * Builds the alf event from the template file and the values set on this emitter.
     * 
     * @throws URI.MalformedURIException  
     */
    public void constructEvent() throws URI.MalformedURIException {
  		String textData      = null;
  		
  		EventSchemaParser parser = new EventSchemaParser();
  		SAXParserFactory spf = SAXParserFactory.newInstance();
  		SAXParser sp = null;
  		
  		// the template must not pull in external entities
  		try {
  			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
  			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
  		} catch (Exception e) {
  			// A feature the factory rejects is only reported, and parsing goes ahead with the
  			// factory's defaults.
  			e.printStackTrace();
  		}
  		
  		try {
  			sp = spf.newSAXParser();
  			
  		} 
  		catch (ParserConfigurationException e) {
  			e.printStackTrace();
  		} catch ( SAXException e ) {
			e.printStackTrace();
		}

  			FileInputStream FIS = null;
  			try {
  				// A missing template is turned into an unchecked IllegalStateException that keeps
  				// the cause. It is not caught by callers that catch only MalformedURIException.
  				FIS = new FileInputStream(fileName);
  			} catch ( FileNotFoundException e ) {
  				e.printStackTrace();
  				throw new IllegalStateException("Event template file not found: " + fileName, e);
  			}
  			spf.setValidating(true);

  			try {
  				// The parser acts as the SAX handler and collects the template values that the
  				// getters below return.
  				sp.parse(FIS, parser);
  			} catch ( SAXException e ) {
  				e.printStackTrace();
  				throw new IllegalStateException("Event template could not be parsed: " + fileName, e);
  			} catch ( IOException e ) {
  				e.printStackTrace();
  				throw new IllegalStateException("Event template could not be read: " + fileName, e);
  			} finally {
  				try {
  					// The stream is closed whether parsing succeeded or failed.
  					FIS.close();
  				} catch ( IOException e ) {
  					e.printStackTrace();
  				}
  			}

  		// Overrides are applied after parsing and only when non-empty, so a null or empty field
  		// leaves the template's value in place.
  		if (eventType != null && eventType.length() > 0)
  		    parser.setEventType(eventType);
  		if (eventID != null && eventID.length() > 0)
  		    parser.setEventID(eventID);
        if (objectID != null && objectID.length() > 0)
    		parser.setObjectID(objectID);
    	if (objectType != null && objectType.length() > 0)
        	parser.setObjectType(objectType);
  
  		// Service Locator
  		try {
  		    ALFEventManager_ServiceLocator service1 = new ALFEventManager_ServiceLocator();
  		    // Only a non-empty serverURL replaces the locator's endpoint.
  		    if(serverURL != null && serverURL.length() > 0) {
  		        service1.setALFEventManagerSOAPEndpointAddress(serverURL);
  		    }
  		    // Cast to the concrete stub so that raiseEvent can call setTimeout on it.
  		    binding = (ALFEventManagerSOAPStub)service1.getALFEventManagerSOAP();
  		} catch (ServiceException jre) {
  			jre.printStackTrace();
  			throw new IllegalStateException("Event manager SOAP port could not be created", jre);
  		}
  		
  		alfEvent = new ALFEventType();
  					
  		// Any version found in the template only switches the version on; the value written is
  		// always SCHEMA_VERSION, "1.0".
  		if(parser.getVersion()!=null){
  			ALFSchemaVersionType alfSchemaVersion = new ALFSchemaVersionType(SCHEMA_VERSION);
 			alfEvent.setVersion(alfSchemaVersion);
  		}
  			
 		EventBaseType eventBase = new EventBaseType();
  		
  		eventID = parser.getEventID();
  		
  		// A null or empty event id gets a freshly generated UUID, so two events built from an
  		// id-less template get different ids.
  		if(eventID == null || eventID.length() < 1) {
   			SimpleUUIDGen uuidGen = new SimpleUUIDGen();
  			eventBase.setEventId(uuidGen.nextUUID());
   		} else {
  			eventBase.setEventId(eventID);
  		}
  			
  			// Set the event time/date.
  			Calendar eTime = Calendar.getInstance();
	  		// Stamped with the time of construction, not the time of sending; with a wait time the
	  		// two differ by at least that delay.
	  		eventBase.setTimestamp(eTime);
  			
	  		eventBase.setEventType(parser.getEventType());
	  		eventBase.setObjectId(parser.getObjectID());
	  		eventBase.setObjectType(parser.getObjectType());
	  		
  			//create and set the sourceType
	  		SourceType sourceType = new SourceType();
  			
	  		sourceType.setProduct(parser.getProduct());
  			
	  		// The template's callback text is trimmed before parsing; if the URI constructor
	  		// throws, callBackURI stays null and the source is sent without a callback URI.
	  		textData = parser.getProductCallbackURI().trim();
  			URI callBackURI = null;
  			try {
  				callBackURI = new URI(textData, true);
  			} catch (Exception ex) {
  				// an invalid callback URI is left unset
  			}
  				
  			sourceType.setProductCallbackURI(callBackURI);
  				
	  		sourceType.setProductInstance(parser.getProductInstance());
	  		sourceType.setProductVersion(parser.getProductVersion());
  				
	  		eventBase.setSource(sourceType);
  				
	  		CredentialsType userCredentials = new CredentialsType();
	  		HashMap  emUserCredentialsParserTable =   parser.getCredentialsTable();
	  		// putAll lets the emitter's entries replace same-named template entries. Example:
	  		// template user=a and emitter user=b gives one element user with value b.
	  		emUserCredentialsParserTable.putAll(this.userCredentialsTable);
	  		int emUserCredentialsDataTableSize = emUserCredentialsParserTable.size();
	  	
	  		// With no credentials the CredentialsType is still attached, just without any child
	  		// elements.
	  		if (emUserCredentialsDataTableSize > 0) {
	  			Set c = emUserCredentialsParserTable.keySet();
	  			String key;
	  			org.apache.axis.message.MessageElement[] elements = 
	  		        new MessageElement[emUserCredentialsDataTableSize];
	  			int i = 0;
	  			// Elements follow the HashMap's key iteration order, not the order the entries
	  			// appeared in the template.
	  			Object[] cTable = c.toArray();
	  			for(i=0;i<cTable.length;i++) {
	  				key = (String)cTable[i];
	  			    QName credentialName = new QName(key);
	  			    // Each key becomes an element name with no namespace, carrying the table value
	  			    // as its content.
	  			    org.apache.axis.message.MessageElement elementName = new org.apache.axis.message.MessageElement(credentialName, emUserCredentialsParserTable.get(key));
	  			    elements[i] = elementName;
	  			}
	  			userCredentials.set_any(elements);
	  			
	  		}
	  		
	  		eventBase.setUser(userCredentials);
	  		
  			// create and set the base extension of base type of eventNotice type
  			EmBaseType emBaseType = new EmBaseType();
  			
  			emBaseType.setApplicationName(parser.getApplicationname());
  			
  			emEventID = parser.getEmEventID();
  			// As with the event id, a missing event-control id is replaced by a new UUID.
  			if(emEventID == null || emEventID.length() < 1) {
   				SimpleUUIDGen uuidGen = new SimpleUUIDGen();
  				emBaseType.setEmEventId(uuidGen.nextUUID());
   			} else {
  				emBaseType.setEmEventId(emEventID);
  			}
  			
  			// Set the event time/date.
  			eTime = Calendar.getInstance();
 			// A second timestamp taken separately, so it can differ slightly from the base
 			// timestamp.
 			emBaseType.setEmTimestamp(eTime);
  		
  			CredentialsType emUser = new CredentialsType();
  			HashMap  emUserCredentialsParserTable1 =   parser.getEmCredentialsTable();
  			// Same merge rule as the user credentials: the emitter's entries replace the
  			// template's entries with the same name.
  			emUserCredentialsParserTable1.putAll(this.emUserCredentialsTable);
  			int emUserCredentialsDataTableSize1 = emUserCredentialsParserTable1.size();
  	
  			if (emUserCredentialsDataTableSize1 > 0) {
  				Set c = emUserCredentialsParserTable1.keySet();
  			
  				String key;
  				org.apache.axis.message.MessageElement[] elements = 
  		        	new MessageElement[emUserCredentialsDataTableSize1];
  				int i = 0;
  				Object[] cTable = c.toArray();
  				for(i=0;i<cTable.length;i++) {
  					key = (String)cTable[i];
  			    	QName emUserCredentialName = new QName(key);
  			    	org.apache.axis.message.MessageElement elementName = new org.apache.axis.message.MessageElement(emUserCredentialName, emUserCredentialsParserTable1.get(key));
  			    	elements[i] = elementName;
  				}
  				emUser.set_any(elements);
	  			
  			}
	  		
  			emBaseType.setEmUser(emUser);
  			
  			emBaseType.setEnvironment(parser.getEnvironment());
  			
  			predecedingEmEventId = parser.getPredecedingEvent();
  			// A missing preceding event id is filled with a new random UUID rather than left
  			// empty.
  			if(predecedingEmEventId == null || predecedingEmEventId.length() < 1) {
   				SimpleUUIDGen uuidGen = new SimpleUUIDGen();
  				emBaseType.setPredecedingEmEventId(uuidGen.nextUUID());
   			} else {
   				emBaseType.setPredecedingEmEventId(predecedingEmEventId);
  			}
  		
  			serviceFlowID = parser.getServiceFlowId();
  			// A missing service flow id also gets its own new UUID.
  			if(serviceFlowID == null || serviceFlowID.length() < 1) {
   				SimpleUUIDGen uuidGen = new SimpleUUIDGen();
  				emBaseType.setServiceFlowId(uuidGen.nextUUID());
   			} else {
   				emBaseType.setServiceFlowId(serviceFlowID);
  			}
  			    	
  			callback = parser.getCallback();
  			// Only "true" or "1" enables the callback; "false", "0", null, empty or any other
  			// text, such as "yes", gives false.
  			if(callback == null || callback.length() < 1) {
   				//Error
  				emBaseType.setCallback(false);
   			} else if(callback.equals("true") || callback.equals("1")) {
   				emBaseType.setCallback(true);
   			} else if(callback.equals("false") || callback.equals("0")) {
   				emBaseType.setCallback(false);
   			} else {
   				//Error
  				emBaseType.setCallback(false);
   			}
  			
  			EmExtensionType emExtensionType = new EmExtensionType();
	  		HashMap  emExtensionParserTable =   parser.getEmExtensionDataTable();
	  		// Event-control extension data is built the same way: the template's table, overridden
	  		// per key by the emitter's table, with each entry becoming one element.
	  		emExtensionParserTable.putAll(this.emExtensionDataTable);
	  		int emExtensionTableSize = emExtensionParserTable.size();
	  	
	  		if (emExtensionTableSize > 0) {
	  			Set c = emExtensionParserTable.keySet();
	  			
	  			String key;
	  			org.apache.axis.message.MessageElement[] elements = 
	  		        new MessageElement[emExtensionTableSize];
	  			int i = 0;
	  			Object[] cTable = c.toArray();
	  			for(i=0;i<cTable.length;i++) {
	  				key = (String)cTable[i];
	  			   	QName emExtensionName = new QName(key);
	  			   	org.apache.axis.message.MessageElement elementName = new org.apache.axis.message.MessageElement(emExtensionName, emExtensionParserTable.get(key));
	  			   	elements[i] = elementName;
	  			}
	  			emExtensionType.set_any(elements);
	  			
	  		}	  			
  			emBaseType.setEmExtension(emExtensionType);
  			callback = parser.getCallback();
  			if(callback == null || callback.length() < 1) {
   				//Error
  				emBaseType.setCallback(false);
   			} else if(callback.equals("true") || callback.equals("1")) {
   				emBaseType.setCallback(true);
   			} else if(callback.equals("false") || callback.equals("0")) {
   				emBaseType.setCallback(false);
   			} else {
   				//Error
  				emBaseType.setCallback(false);
   			}
  			// Both names are always sent as empty strings, whatever the template contains.
  			emBaseType.setServiceFlowName("");
  			emBaseType.setEventMatchName("");
    		// setting the emBaseType
  			eventBase.setEventControl(emBaseType);
  		
  			// create and set the base extension of base type of eventNotice type
  			BaseExtensionType baseType = new BaseExtensionType();
  			
  			
  			HashMap  baseExtensionParserTable =   parser.getBaseExtensionDataTable();
  			// Base extension data is merged and turned into elements in the same way.
  			baseExtensionParserTable.putAll(this.baseExtensionDataTable);
  			int baseExtensionDataTableSize = baseExtensionParserTable.size();
  	
  			if (baseExtensionDataTableSize > 0) {
  				Set c = baseExtensionParserTable.keySet();
  			
  				String key;
  				org.apache.axis.message.MessageElement[] elements = 
  		        	new MessageElement[baseExtensionDataTableSize];
  				int i = 0;
  				Object[] cTable = c.toArray();
  				for(i=0;i<cTable.length;i++) {
  					key = (String)cTable[i];
  			    	QName baseExtensionName = new QName(key);
  			    	org.apache.axis.message.MessageElement elementName = new org.apache.axis.message.MessageElement(baseExtensionName, baseExtensionParserTable.get(key));
  			    	elements[i] = elementName;
  				}
  				baseType.set_any(elements);
	  			
  			}
  			eventBase.setBaseExtension(baseType);
  		
  			alfEvent.setBase(eventBase);
  		
  		DetailExtensionType detailType = new DetailExtensionType();
  		
  		HashMap   eventDetailsParserTable = parser.getEventDetailsTable();
  		// The caller's setEventDetails pairs replace template detail entries with the same name.
  		eventDetailsParserTable.putAll(this.eventDetailsTable);
  		
  		int eventDetailsTableSize = eventDetailsParserTable.size();
  		
  		if (eventDetailsTableSize > 0) {
  			Set eventDetails = eventDetailsParserTable.keySet();
  			MessageElement elementName;
  			String key = null;
  			org.apache.axis.message.MessageElement[] elements = 
  		        new MessageElement[eventDetailsTableSize];
  			int i = 0;
  			Object[] evtDetailsTable = eventDetails.toArray();
  			for (i = 0; i < evtDetailsTable.length; i++) {
  				key = (String)evtDetailsTable[i];
 			   	QName eventDetailsName = new QName(key);
  			    elementName = new MessageElement(eventDetailsName, eventDetailsParserTable.get(key));
				elements[i] = elementName;
 			}
  				
  			//set event details URI
  			if(eventDetailsURI == null || eventDetailsURI.length() < 1) {
   				eventDetailsURI = parser.getEventDetailsURI();
   			}
  			if(eventDetailsURI != null && eventDetailsURI.length() > 0) {
  			
  				textData = eventDetailsURI;
  				// A details URI that Axis rejects throws MalformedURIException, the checked
  				// exception this method declares.
  				callBackURI = new URI(textData);
  			
  			}
  			detailType.set_any(elements);
  		  		
  		}
  			
        // The detail part is always attached, even when it carries no elements.
        alfEvent.setDetail(detailType);
  		
  		// create and set the custom extensions to ALFExtensionType
  		CustomExtensionType extension = new CustomExtensionType();
  		
  		HashMap toolExtensionParserTable =   parser.getToolExtensionDataTable();
  		// Tool extension data set with setToolExtensionData overrides template entries of the same
  		// name.
  		toolExtensionParserTable.putAll(this.toolExtensionDataTable);
  		int toolExtensionDataTableSize = toolExtensionParserTable.size();
  	
  		if (toolExtensionDataTableSize > 0) {
  			Set c = toolExtensionParserTable.keySet();
  			
  			String key;
  			org.apache.axis.message.MessageElement[] elements = 
  		        new MessageElement[toolExtensionDataTableSize];
  			int i = 0;
  			Object[] cTable = c.toArray();
  			for(i=0;i<cTable.length;i++) {
  				key = (String)cTable[i];
  			   	QName toolExtensionName = new QName(key);
  			   	org.apache.axis.message.MessageElement elementName = new org.apache.axis.message.MessageElement(toolExtensionName, toolExtensionParserTable.get(key));
  			   	elements[i] = elementName;
  			}
  			extension.set_any(elements);
	  			
  		}

  		// The custom extension is attached even when empty, so every part of alfEvent is non-null
  		// after a successful build.
  		alfEvent.setExtension(extension);
  		
  		
    }

       /**.
        * Waits for the configured wait time, then raises the event.
        */
    public synchronized void run() {
        try {
        	if(waitTime > 0) {
          		Thread.sleep(waitTime * 1000);
        	}
    		raiseEvent();
        } catch (InterruptedException e) {
            // An interrupt during the wait skips sending entirely.
            System.out.println(e.toString());
        }
    }

     /**.
        * Raises synchronous/asynchronous event.
        */
	public synchronized void raiseEvent() {
		
		// 3 * 60 * 1000 = 180000 ms; a SOAP call that takes longer fails with a RemoteException.
		binding.setTimeout(TIMEOUT_DURATION); 
	    try {
	    	// The printed summary is built from alfEvent before sending, so it appears even when
	    	// the send then fails.
	    	StringBuffer eventDesc = new StringBuffer();
	    	System.out.println(" ");	    	
			System.out.println("*******************************  ");
						
	    	eventDesc.append("Event Raised for : ");
	    	eventDesc.append("\n\n");
	    	eventDesc.append("Event Type: "+alfEvent.getBase().getEventType()+"\n");
	    	eventDesc.append("Event ID: "+alfEvent.getBase().getEventId()+"\n");
	    	// getTimestamp returns a Calendar, and getTime turns it into a Date for printing.
	    	eventDesc.append("Timestamp: "+alfEvent.getBase().getTimestamp().getTime().toString()+"\n");	
	    	eventDesc.append("Object Type: "+alfEvent.getBase().getObjectType()+"\n");
	    	eventDesc.append("Object ID: "+alfEvent.getBase().getObjectId()+"\n");
	    	eventDesc.append("ApplicationName :"+alfEvent.getBase().getEventControl().getApplicationName()+"\n");
	    	eventDesc.append("Product: "+alfEvent.getBase().getSource().getProduct()+"\n");
	    	eventDesc.append("Version: "+alfEvent.getBase().getSource().getProductVersion()+"\n");
	    	eventDesc.append("Instance: "+alfEvent.getBase().getSource().getProductInstance()+"\n");
   			System.out.println(eventDesc.toString());
   			System.out.println(" ");	
   			System.out.println("*******************************  ");	
   			// The success line prints only when eventNotice returns without throwing; a
   			// RemoteException is printed and the event is not resent.
   			binding.eventNotice(alfEvent);
	    	System.out.println("Event emitted Successfully");
	    } catch (RemoteException re) {
	    	re.printStackTrace();
	    }
	}

   /**
     * Defines the schema version.
     */
    final static String SCHEMA_VERSION = "1.0";
  
    /**
     * Sets the wait time
     *
     * @param waitTime  Set wait time
     */
    public void setWaitTime(int waitTime) {
        // Value is in seconds, and run multiplies it by 1000 before sleeping.
        this.waitTime = waitTime;
    }
    
    /**
     * Returns the wait time
     *
     */
    public int getWaitTime() {
        return this.waitTime;
    }
 	
 	/**
     * Sets the file name contanining event template.
     *
     * @param fileName  Set event template file name
     */
    public void setFileName(String fileName) {
        // Must be set before constructEvent, which opens this path.
        this.fileName = fileName;
    }
 	
 	/**
     * Returns the file name contanining event template.
     *
     * @return event template file name
     */
    public String getFileName() {
        return this.fileName;
    }
    
 	/**
     * Sets the server URL of ALF event Manager.
     *
     * @param serverURL  Set event manager's runtime SOAP server URL
     */
    public void setServerURL(String serverURL) {
        // Read by constructEvent, so it must be set before that call to affect the binding.
        this.serverURL = serverURL;
    }

 	/**
     * Returns the server URL of ALF event Manager.
     *
     * @return event manager's runtime SOAP server URL
     */
    public String getServerURL() {
        return this.serverURL;
    }

 	/**
     * Sets the EventType attribute.
     *
     * @param eventType to be raised
     */
    public void setEventType(String eventType) {
        // Replaces the template's event type when it is non-null and non-empty.
        this.eventType = eventType;
    }
        
    /**
     * Returns the EventType attribute
     *
     */
    public String getEventType() {
        return this.eventType;
    }
    
 	/**
     * Sets the EventId attribute.
     *
     * @param eventID  Set eventID attribute
     */
    public void setEventID(String eventID) {
        // After constructEvent this field holds the parser's event id instead of the value set
        // here.
        this.eventID = eventID;
    }
 	
 	/**
     * Returns the EventID attribute.
     *
     */
    public String getEventID() {
        return this.eventID;
    }
    
    
    /**
     * Sets the eventDetailsURI attribute.
     *
     */
    public void setEventDetailsURI(String detailsURI ) {
        // When non-empty, used instead of the template's details URI, but only if there is at
        // least one event detail entry.
        this.eventDetailsURI = detailsURI;
    }
	
	/**
     * Returns the eventDetailsURI attribute.
     *
     */
    public String getEventDetailsURI() {
        return this.eventDetailsURI;
    }
    
    /**
     * Sets the eventDetails attribute.
     *
     */
    public void setEventDetails(String aName, String aValue ) {
        // Setting the same name twice keeps only the last value.
        this.eventDetailsTable.put(aName,aValue);
    }

    public void setToolExtensionDataURI(String toolExtensionDataURI) {
        this.toolExtensionDataURI = toolExtensionDataURI;
    }
	
	/**
     * Returns the toolExtensionDataURI attribute.
     *
     */
    public String getToolExtensionDataURI() {
        return this.toolExtensionDataURI;
    }
	
	
	/**
	 * As with event details, a repeated name replaces the earlier value, and the entry overrides a
	 * template entry of the same name.
	 */
	public void setToolExtensionData(String aName, String aValue ) {
        this.toolExtensionDataTable.put(aName,aValue);
    }
  
    /**
     * Returns the objectID attribute.
     *
     */
    public String getObjectID() {
        return this.objectID;
    }
  
    /**
     * Sets the objectID attribute
     *
     */
    public void setObjectID(String id) {
    	// Replaces the template's object id when non-null and non-empty.
    	this.objectID = id;
    }
  
    /**
     * Returns the objectType attribute
     *
     */
    public String getObjectType() {
        return this.objectType;
    }
  
    /**
     * Sets the objectType attribute.
     *
     */
    public void setObjectType(String type) {
    	// Replaces the template's object type when non-null and non-empty.
    	this.objectType = type;
    }
  
}
