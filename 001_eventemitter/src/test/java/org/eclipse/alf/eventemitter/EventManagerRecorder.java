package org.eclipse.alf.eventemitter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: a loopback SOAP endpoint that records each request body and answers an empty
 * SOAP body, or a SOAP fault when built with fault = true.
 */
class EventManagerRecorder implements HttpHandler {

    /**
     * Requests to any other path get the server's 404 and are not recorded.
     */
    static final String PATH = "/ALFEventManager/services/ALFEventManagerSOAP";

    final List<String> bodies = new ArrayList<String>();
    private final HttpServer server;
    private final boolean fault;

    EventManagerRecorder(int port, boolean fault) throws Exception {
        this.fault = fault;
        HttpServer s = null;
        // A fixed port may still be held for a moment by the previous test's server.
        for (int i = 0; s == null; i++) {
            try {
                s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (BindException e) {
                if (i == 50) throw e;
                Thread.sleep(100);
            }
        }
        server = s;
        server.createContext(PATH, this);
        server.start();
    }

    String url() {
        // Reads back the bound port, so a recorder built on port 0 still gives its real address.
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /** Waits up to timeoutMillis for count bodies and returns those received so far. */
    List<String> await(int count, long timeoutMillis) throws InterruptedException {
        // Waits in 50 ms slices so the deadline is rechecked without a notify; returns a copy that
        // later requests can't change.
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (bodies) {
            while (bodies.size() < count && System.currentTimeMillis() < end) {
                bodies.wait(50);
            }
            return new ArrayList<String>(bodies);
        }
    }

    void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            body.write(buf, 0, n);
        }
        synchronized (bodies) {
            // Stored and notified before the reply, so a sender that has its answer finds its body
            // already recorded.
            bodies.add(body.toString("UTF-8"));
            bodies.notifyAll();
        }
        String inner = fault ? "<soapenv:Fault><faultcode>soapenv:Server</faultcode>"
                + "<faultstring>refused</faultstring></soapenv:Fault>" : "";
        byte[] answer = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soapenv:Body>" + inner + "</soapenv:Body></soapenv:Envelope>").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(fault ? 500 : 200, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }
}
