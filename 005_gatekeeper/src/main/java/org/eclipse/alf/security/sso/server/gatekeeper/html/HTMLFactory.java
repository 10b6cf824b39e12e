package org.eclipse.alf.security.sso.server.gatekeeper.html;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.util.EscapeCharHelper;
import org.eclipse.alf.security.sso.common.ws.federation.passive.WSFedData;
import org.eclipse.alf.security.sso.common.ws.federation.passive.WSFedHelper;
import org.eclipse.alf.security.sso.server.gatekeeper.RequestContext;

/**
 * Writes the HTML pages the gatekeeper serves itself: the error page and the self-submitting form
 * that carries WS-Federation data to the federation server. Every text is HTML-escaped.
 */
public class HTMLFactory {

	private static final Logger log = Logger.getLogger(HTMLFactory.class);

	private HTMLFactory() {
	}

	/**
	 * Writes an error page (status 500) with the localized error and, when given, its detail. Both
	 * are also kept in the request context properties APP_ERROR_MSG and APP_ERROR_DETAIL_MSG.
	 */
	public static void setApplicationErrorResponse(RequestContext requestContext, String localizedError,
			String detail) {
		requestContext.setProperty(RequestContext.PROP_APP_ERROR_MSG, localizedError);
		requestContext.setProperty(RequestContext.PROP_APP_ERROR_DETAIL_MSG, detail);

		HttpServletResponse httpResponse = requestContext.getHttpResponse();
		try {
			httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			httpResponse.setContentType("text/html; charset=UTF-8");
			httpResponse.setHeader("Cache-Control", "no-cache, no-store");
			PrintWriter writer = httpResponse.getWriter();
			String error = EscapeCharHelper.forHTML(localizedError);
			writer.println("<html><head><title>" + error + "</title></head><body>");
			writer.println("<h2>" + error + "</h2>");
			if (detail != null) {
				writer.println("<p>" + EscapeCharHelper.forHTML(detail) + "</p>");
			}
			writer.println("</body></html>");
			writer.flush();
		} catch (IOException e) {
			log.error("Error writing the error page: " + localizedError, e);
		}
	}

	/**
	 * Writes a form that the browser submits at once, by httpMethod ("GET" or "POST"), to the
	 * federation server, with the WS-Federation data as hidden inputs.
	 */
	public static void postRedirectWSFedData(RequestContext requestContext, String fedServerURL, WSFedData wsfData,
			String httpMethod) throws SSOException {
		HttpServletResponse httpResponse = requestContext.getHttpResponse();
		try {
			httpResponse.setContentType("text/html; charset=UTF-8");
			httpResponse.setHeader("Cache-Control", "no-cache, no-store");
			PrintWriter writer = httpResponse.getWriter();
			writer.println("<html><head><title>" + EscapeCharHelper.forHTML(fedServerURL) + "</title></head>");
			writer.println("<body onload=\"document.forms[0].submit()\">");
			writer.println("<form method=\"" + ("GET".equalsIgnoreCase(httpMethod) ? "GET" : "POST")
					+ "\" action=\"" + EscapeCharHelper.forHTML(fedServerURL) + "\">");
			WSFedHelper.printHTMLFormInputs(wsfData, writer);
			writer.println("<noscript><input type=\"submit\" value=\"Continue\"/></noscript>");
			writer.println("</form></body></html>");
			writer.flush();
		} catch (IOException e) {
			String errorMessage = "Error writing the WS-Federation form to " + fedServerURL;
			log.error(errorMessage, e);
			throw new SSOException(errorMessage, e);
		}
	}
}
