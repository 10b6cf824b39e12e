/*
 * Builds one event from the template path in the first argument and sends it on a new thread to
 * the event manager URL in the second.
 */
import org.apache.axis.types.URI;
import org.eclipse.alf.eventemitter.EventEmitter;

public class CommandLineEventGenerator {
	
	public static void main(String[] args) {
		
		String arg1 = args[0];
		String arg2 = args[1];
		
		EventEmitter emitter = new EventEmitter();
		emitter.setFileName(arg1);
		emitter.setServerURL(arg2);
		
		try {
			emitter.constructEvent();
		} catch (URI.MalformedURIException e) {
			e.printStackTrace();
			return;
		}
		emitter.start();

	}

}
