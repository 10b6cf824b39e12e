/*
 * Checks that RegisteredEvent writes and reads its registry XML without losing fields, that a
 * missing field reads as an empty string, and that broken or foreign XML fails with an
 * IOException. Files go in a JUnit temporary folder.
 */
package org.eclipse.alf.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RegisteredEventTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void saveThenLoadKeepsEveryField() throws Exception {
		// Values hold <, &, > and quotes to test escaping on the round trip; the second event has
		// an empty version.
		RegisteredEvent[] events = {
				new RegisteredEvent("Tracker <A&B>", "1.0", "inst \"1\"", "WorkItem", "Created", "TrackerCreated"),
				new RegisteredEvent("Builder", "", "nightly", "Build", "Failed", "BuilderFailed")};
		File file = folder.newFile("EventRegistry.xml");
		RegisteredEvent.saveEventRegistryXML(events, file);

		// Null is passed where the screen test passes its composite.
		RegisteredEvent[] loaded = RegisteredEvent.loadEventRegistryXML(null, file);
		assertEquals(2, loaded.length);
		for (int i = 0; i < events.length; i++) {
			assertEquals(events[i].getProduct(), loaded[i].getProduct());
			assertEquals(events[i].getProductVersion(), loaded[i].getProductVersion());
			assertEquals(events[i].getProductInstance(), loaded[i].getProductInstance());
			assertEquals(events[i].getObjectType(), loaded[i].getObjectType());
			assertEquals(events[i].getEventType(), loaded[i].getEventType());
			assertEquals(events[i].getEventMatchName(), loaded[i].getEventMatchName());
		}
	}

	@Test
	public void missingFieldLoadsAsEmpty() throws Exception {
		File file = write("<EventRegistry><RegisteredEvent><Product>P</Product></RegisteredEvent></EventRegistry>");
		RegisteredEvent event = RegisteredEvent.loadEventRegistryXML(null, file)[0];
		assertEquals("P", event.getProduct());
		assertEquals("", event.getEventMatchName());
	}

	@Test
	public void brokenOrForeignFileIsAnIOException() throws Exception {
		// The first document is cut off before its closing tags; the second is well-formed but has
		// another root element.
		String[] contents = {"<EventRegistry><RegisteredEvent><Product>P</Product>", "<Other/>"};
		for (int i = 0; i < contents.length; i++) {
			try {
				RegisteredEvent.loadEventRegistryXML(null, write(contents[i]));
				// Reached only when loading returns instead of throwing.
				fail("loaded " + contents[i]);
			} catch (IOException expected) {
			}
		}
	}

	private File write(String content) throws IOException {
		File file = folder.newFile();
		FileOutputStream out = new FileOutputStream(file);
		// The content is written as UTF-8 bytes.
		out.write(content.getBytes("UTF-8"));
		out.close();
		return file;
	}
}
