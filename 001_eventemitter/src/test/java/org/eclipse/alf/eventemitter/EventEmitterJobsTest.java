/*
 * Runs the event emitter's entry points end to end against an EventManagerRecorder on loopback,
 * checking the SOAP bodies it records and what the emitter prints. Before each test System.out is
 * teed into a buffer that awaitPrinted polls. After each test the stream is restored and the
 * recorder stopped, which frees a fixed port for the next test. Tests that can't pass a URL bind
 * port 8080; the others use any free port and server.url().
 */
package org.eclipse.alf.eventemitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.axis.types.URI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The emitter's jobs against a loopback server, from the module folder (surefire's working
 * directory) that holds ExampleToolEventNotice_1.xml and loadRunner.properties.
 */
public class EventEmitterJobsTest {

    /**
     * Uppercase hex in 8-4-4-4-12 groups; ids in the bodies must match this form, not a fixed
     * value.
     */
    private static final String UUID = "[0-9A-F]{8}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{12}";

    private EventManagerRecorder server;
    private PrintStream stdout;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void capture() {
        stdout = System.out;
        final PrintStream original = stdout;
        // Each byte goes to both the real stream and the buffer; autoflush keeps console output
        // current.
        System.setOut(new PrintStream(new OutputStream() {
            public synchronized void write(int b) {
                original.write(b);
                printed.write(b);
            }
        }, true));
    }

    @After
    public void restore() {
        System.setOut(stdout);
        if (server != null) server.stop();
    }

    private String printed() {
        // ByteArrayOutputStream's write locks the buffer itself, so reading under that lock sees
        // whole writes from the emitter's threads.
        synchronized (printed) {
            return printed.toString();
        }
    }

    private void awaitPrinted(String text) throws InterruptedException {
        // Polls every 50 ms up to 200 times, about ten seconds, then fails if the text never
        // appeared.
        for (int i = 0; i < 200 && !printed().contains(text); i++) Thread.sleep(50);
        assertTrue("printed: " + text, printed().contains(text));
    }

    /**
     * Expects the template file's values; container children such as username and Priority are
     * written with an empty default namespace, xmlns="".
     */
    private static void assertTemplateSent(String body) {
        assertTrue(body, body.matches("(?s).*<EventId>" + UUID + "</EventId>.*"));
        assertTrue(body.contains("<EventType>WorkItemCreated</EventType>"));
        assertTrue(body.contains("<ObjectId>WI-42</ObjectId>"));
        assertTrue(body.contains("<Product>ExampleTool</Product>"));
        assertTrue(body.contains("<username xmlns=\"\">alice</username>"));
        assertTrue(body.contains("<Priority xmlns=\"\">high</Priority>"));
        assertTrue(body.contains("<Version>1.0</Version>"));
    }

    @Test
    public void commandLineGeneratorSendsTheTemplateToTheGivenUrl() throws Exception {
        server = new EventManagerRecorder(0, false);
        // CommandLineEventGenerator sits in the default package, which a named package can't
        // import, so its main is found and called by reflection.
        Class.forName("CommandLineEventGenerator").getMethod("main", String[].class)
                .invoke(null, (Object) new String[] {"ExampleToolEventNotice_1.xml", server.url()});
        List<String> bodies = server.await(1, 10000);
        assertEquals(1, bodies.size());
        assertTemplateSent(bodies.get(0));
        awaitPrinted("Event emitted Successfully");
    }

    @Test
    public void eventGeneratorSendsTheWorkingDirectoryTemplateToPort8080() throws Exception {
        // EventGenerator takes no arguments, so the recorder must sit on the fixed port it sends
        // to.
        server = new EventManagerRecorder(8080, false);
        EventGenerator.main(new String[0]);
        List<String> bodies = server.await(1, 10000);
        assertEquals(1, bodies.size());
        assertTemplateSent(bodies.get(0));
    }

    @Test
    public void continuousEmitterSendsBatchesOfTenForTheConfiguredTime() throws Exception {
        server = new EventManagerRecorder(8080, false);
        new ContinuousEmitter();
        awaitPrinted("Actual Time = ");
        List<String> bodies = server.await(0, 0);
        // Every batch's sends finish within the two-second pause before the times print.
        assertTrue(bodies.size() >= 10 && bodies.size() % 10 == 0);
        Set<String> ids = new HashSet<String>();
        // All bodies are joined into one string; each EventId found goes into a set, and equal
        // sizes mean no two bodies shared an id.
        Matcher m = Pattern.compile("<EventId>(" + UUID + ")</EventId>").matcher(bodies.toString());
        while (m.find()) ids.add(m.group(1));
        assertEquals(bodies.size(), ids.size());
    }

    @Test
    public void emitterApiOverridesTheTemplateAndSendsAfterTheWaitTime() throws Exception {
        server = new EventManagerRecorder(0, false);
        EventEmitter emitter = new EventEmitter();
        emitter.setFileName("ExampleToolEventNotice_1.xml");
        emitter.setServerURL(server.url());
        emitter.setEventType("WorkItemClosed");
        emitter.setObjectID("WI-7");
        emitter.setEventDetails("Priority", "low");
        emitter.setToolExtensionData("Build", "17");
        // Wait time is in seconds: 1 gives the gap of at least 1000 ms asserted below.
        emitter.setWaitTime(1);
        emitter.constructEvent();
        long started = System.currentTimeMillis();
        emitter.start();
        List<String> bodies = server.await(1, 10000);
        assertTrue(System.currentTimeMillis() - started >= 1000);
        assertEquals(1, bodies.size());
        String body = bodies.get(0);
        assertTrue(body, body.contains("<EventType>WorkItemClosed</EventType>"));
        assertTrue(body.contains("<ObjectId>WI-7</ObjectId>"));
        // ObjectType and Tracker are not overridden, so they keep the template's values.
        assertTrue(body.contains("<ObjectType>WorkItem</ObjectType>"));
        assertTrue(body.contains("<Priority xmlns=\"\">low</Priority>"));
        assertTrue(body.contains("<Build xmlns=\"\">17</Build>"));
        assertTrue(body.contains("<Tracker xmlns=\"\">example</Tracker>"));
        assertTrue(body.matches("(?s).*<EmEventId>" + UUID + "</EmEventId>.*<ServiceFlowId>" + UUID
                + "</ServiceFlowId>.*<PredecedingEmEventId>" + UUID + "</PredecedingEmEventId>.*"));
    }

    @Test
    public void aFaultIsPrintedWithoutTheSuccessLine() throws Exception {
        server = new EventManagerRecorder(0, true);
        EventEmitter emitter = new EventEmitter();
        emitter.setFileName("ExampleToolEventNotice_1.xml");
        emitter.setServerURL(server.url());
        emitter.constructEvent();
        emitter.raiseEvent();
        // A zero-timeout wait finds the body only if raiseEvent has finished the exchange when it
        // returns; the recorder stores each body before answering.
        assertEquals(1, server.await(1, 0).size());
        assertFalse(printed().contains("Event emitted Successfully"));
    }

    @Test
    public void anInvalidCallbackUriIsLeftOutAndAnInvalidDetailsUriThrows() throws Exception {
        File template = File.createTempFile("notice", ".xml");
        template.deleteOnExit();
        OutputStream out = new FileOutputStream(template);
        // The callback value is not a valid URI and there is no version, so neither
        // ProductCallbackURI nor Version may appear in the body.
        out.write(("<EventNotice><Base><EventType>T</EventType><Source><ProductCallbackURI>not a uri"
                + "</ProductCallbackURI></Source></Base><Detail><d>1</d></Detail></EventNotice>").getBytes("UTF-8"));
        out.close();
        server = new EventManagerRecorder(0, false);
        EventEmitter emitter = new EventEmitter();
        emitter.setFileName(template.getPath());
        emitter.setServerURL(server.url());
        emitter.constructEvent();
        emitter.raiseEvent();
        String body = server.await(1, 0).get(0);
        assertTrue(body, body.contains("<EventType>T</EventType>"));
        assertFalse(body.contains("ProductCallbackURI"));
        assertFalse(body.contains("<Version>"));

        // The space in the host makes the URI malformed; if constructEvent returns instead of
        // throwing, assertTrue(false) fails the test.
        emitter.setEventDetailsURI("http://bad host/");
        try {
            emitter.constructEvent();
            assertTrue("MalformedURIException expected", false);
        } catch (URI.MalformedURIException expected) {
        }
    }
}
