/*
 * Builds one event from ExampleToolEventNotice_1.xml in the working directory and sends it on a
 * new thread to a local event manager endpoint.
 */
package org.eclipse.alf.eventemitter;

import org.apache.axis.types.URI;

public class EventGenerator {
	

	public static void main(String[] args) {
		EventEmitter emitter = new EventEmitter();
		emitter.setFileName(".//ExampleToolEventNotice_1.xml");
		emitter.setServerURL("http://localhost:8080/ALFEventManager/services/ALFEventManagerSOAP");
		
		try {
			emitter.constructEvent();
		} catch (URI.MalformedURIException e) {
			e.printStackTrace();
			return;
		}
		emitter.start();
	}

}
