/*
 * Round-trips remote data over HTTP. A wreq is stored in memory storage and replaced by a wreqptr
 * URL naming the stored key. RemoteDataClient then fetches that URL from RemoteDataServerImpl,
 * served by a loopback HttpServer. The servlet request and response that the server needs are
 * proxies built over the HttpExchange. A second fetch of the same pointer must fail, so the stored
 * data can be served only once.
 */
package org.eclipse.alf.security.sso.common.ws.federation.passive.remotedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfig;
import org.eclipse.alf.security.sso.common.ws.federation.passive.WSFedData;
import org.eclipse.alf.security.sso.common.ws.federation.passive.WSFedDataObjectFactory;
import org.eclipse.alf.security.sso.common.ws.federation.passive.WSFedDataTest;
import org.eclipse.alf.security.sso.common.ws.federation.passive.WSFedHelper;
import org.eclipse.alf.security.sso.common.ws.federation.passive.remotedata.client.RemoteDataClient;
import org.eclipse.alf.security.sso.common.ws.federation.passive.remotedata.server.impl.RemoteDataServerImpl;
import org.eclipse.alf.security.sso.common.ws.federation.passive.remotedata.storage.RemoteDataStorage;
import org.eclipse.alf.security.sso.common.ws.federation.passive.remotedata.storage.impl.MemoryRemoteDataStorage;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class RemoteDataTest {

	/**
	 * The non-ASCII character checks that the content keeps its characters through the UTF-8
	 * writer and the client.
	 */
	private static final String WREQ = "<wst:RequestSecurityToken xmlns:wst=\"urn:t\">\u00e9</wst:RequestSecurityToken>";

	@Test
	public void clientFetchesServedDataOnceOverHTTP() throws Exception {
		final RemoteDataStorage<String> storage = new MemoryRemoteDataStorage<String>();
		final RemoteDataServerImpl server = new RemoteDataServerImpl();

		HttpServer http = HttpServer.create(
			new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/app/rd", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					// The query parameters of the requested URI become a servlet request, so
					// serveRemoteData finds the key through getParameter.
					server.serveRemoteData(WSFedDataTest.request(WSFedHelper.getParamsFromURL(exchange.getRequestURI().toString())),
						response(exchange), storage);
				} catch (SSOException e) {
					// handle may only throw IOException, so the SSOException is wrapped.
					throw new IOException(e);
				}
				// Closing the exchange ends the response whatever path the server took.
				exchange.close();
			}
		});
		http.start();
		try {
			String serverURL = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
				+ http.getAddress().getPort() + "/app/rd";

			WSFedData wsfData = WSFedDataObjectFactory.createWSFedData();
			wsfData.setWreq(WREQ);
			// put returns the key under which the wreq is stored; convertWreqToWreqptr builds the
			// pointer from the server URL and that key.
			WSFedHelper.convertWreqToWreqptr(serverURL, storage.put(wsfData.getWreq(), 60), wsfData);

			RemoteDataClient client = new CoreConfig().getRemoteDataClient();
			// The first fetch returns the stored wreq unchanged, including the non-ASCII
			// character.
			assertEquals(WREQ, client.getRemoteContent(wsfData.getWreqptr(), null, null));
			try {
				// The same pointer fetched again must throw SSOException.
				client.getRemoteContent(wsfData.getWreqptr(), null, null);
				fail("remote data served twice");
			} catch (SSOException expected) {
			}
		} finally {
			http.stop(0);
		}
	}

	/** A servlet response writing status, headers and body to the exchange */
	private static HttpServletResponse response(final HttpExchange exchange) {
		// The status is only recorded when set and is sent when getWriter is called, so setStatus
		// must come before getWriter or the default 200 is used. Any other servlet method throws.
		return (HttpServletResponse) Proxy.newProxyInstance(
			RemoteDataTest.class.getClassLoader(),
			new Class<?>[] {HttpServletResponse.class},
			new InvocationHandler() {
				private int status = 200;

				public Object invoke(Object proxy, Method method, Object[] args) throws IOException {
					String name = method.getName();
					if (name.equals("setStatus")) {
						status = (Integer) args[0];
					} else if (name.equals("sendError")) {
						// Length -1 sends the error status with no body.
						exchange.sendResponseHeaders((Integer) args[0], -1);
					} else if (name.equals("setContentType")) {
						exchange.getResponseHeaders().set("Content-Type", (String) args[0]);
					} else if (name.equals("setHeader")) {
						exchange.getResponseHeaders().set((String) args[0], (String) args[1]);
					} else if (name.equals("getWriter")) {
						// Length 0 asks HttpServer for a chunked body of unknown length, written
						// in UTF-8 through the returned writer.
						exchange.sendResponseHeaders(status, 0);
						return new PrintWriter(new OutputStreamWriter(exchange.getResponseBody(), "UTF-8"));
					} else {
						throw new UnsupportedOperationException(name);
					}
					return null;
				}
			});
	}
}
