/*
 * One InvocationHandler sits behind both a request proxy and a response proxy, so both share the
 * same public maps and fields. Tests fill params, attributes, headers, uri and the principal
 * fields, then read back what the code under test stored with setAttribute. Each request() or
 * response() call makes a new proxy over the same state, so later changes to the stub show through
 * proxies made earlier. Methods it does not handle answer false, 0 or null by return type.
 */
package org.eclipse.alf.security.sso.server.gatekeeper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet request and response pair for the tests: parameters, attributes, headers and the
 * container principal go in; request attributes set come out.
 */
public class HttpStub implements InvocationHandler {

	/**
	 * Insertion-ordered, so getParameterNames and getParameterMap list parameters in the order
	 * param added them; getParameterMap hands out this live map itself.
	 */
	public final Map<String, String[]> params = new LinkedHashMap<String, String[]>();
	public final Map<String, Object> attributes = new HashMap<String, Object>();
	public final Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Default request URI when a test sets none; getRequestURL prefixes it with a fixed local host
	 * and port.
	 */
	public String uri = "/app/page";
	public String remoteUser = null;
	public String authType = null;

	public HttpServletRequest request() {
		return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, this);
	}

	public HttpServletResponse response() {
		return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, this);
	}

	/**
	 * Stores a single-valued parameter, replacing any earlier value for the name, and returns this
	 * for chaining.
	 */
	public HttpStub param(String name, String value) {
		params.put(name, new String[] { value });
		return this;
	}

	public Object invoke(Object proxy, Method method, Object[] args) {
		String name = method.getName();
		if (name.equals("getParameter")) {
			String[] values = params.get(args[0]);
			// Only the first value of a multi-valued parameter is returned, as the servlet API
			// specifies for getParameter.
			return values == null ? null : values[0];
		} else if (name.equals("getParameterValues")) {
			return params.get(args[0]);
		} else if (name.equals("getParameterMap")) {
			return params;
		} else if (name.equals("getParameterNames")) {
			return Collections.enumeration(params.keySet());
		} else if (name.equals("getAttribute")) {
			return attributes.get(args[0]);
		} else if (name.equals("setAttribute")) {
			attributes.put((String) args[0], args[1]);
		} else if (name.equals("getHeader")) {
			return headers.get(args[0]);
		} else if (name.equals("getRemoteUser")) {
			return remoteUser;
		} else if (name.equals("getAuthType")) {
			return authType;
		} else if (name.equals("getRequestURI")) {
			return uri;
		} else if (name.equals("getRequestURL")) {
			return new StringBuffer("http://localhost:8080" + uri);
		} else if (name.equals("getRemoteAddr")) {
			return "127.0.0.1";
		} else if (name.equals("getMethod")) {
			return "GET";
		} else if (name.equals("hashCode")) {
			return System.identityHashCode(proxy);
		} else if (name.equals("equals")) {
			return proxy == args[0];
		}
		// Fallback by return type; a primitive type other than boolean, int or long would get null
		// and make the proxy call throw.
		Class<?> type = method.getReturnType();
		if (type == boolean.class) {
			return Boolean.FALSE;
		} else if (type == int.class) {
			return 0;
		} else if (type == long.class) {
			return 0L;
		}
		return null;
	}
}
