package org.eclipse.alf.security.sso.server.gatekeeper.handler.tokenresolver;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.Constants;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfig;
import org.eclipse.alf.security.sso.common.util.StringHelper;
import org.eclipse.alf.security.sso.server.gatekeeper.RequestContext;

/**
 * Base for token resolvers. Subclasses return a TokenResolverResult and report the source they
 * read tokens from.
 */
public abstract class AbstractTokenResolver {
	private static final Logger log = Logger.getLogger(AbstractTokenResolver.class);

	protected static class ReturnErrorCodes {
		/**
		 * Negative codes, ten apart, that writeErrorToHTTPResponse writes into the errorCode
		 * element.
		 */
		public static int ERROR_RESOLVING_TOKEN_FROM_HTTP_PARAMETER = -10;
		public static int ERROR_RESOLVING_TOKEN_FROM_HTTP_HEADER = -20;
		public static int ERROR_RESOLVING_TOKEN_FROM_CLIENT_COOKIE = -30;
	}

	public static final String PASSFORWARD_MAGIC = "rp_";

	/**
	 * This constructor skips resolving the outbound header name. Subclasses built through it must
	 * call resolveOutboundHTTPHeaderName themselves, as BrowserRequestTokenResolver does in
	 * resolveToken.
	 */
	protected AbstractTokenResolver() {
	}

	public AbstractTokenResolver(RequestContext requestContext) {
		this.resolveOutboundHTTPHeaderName(requestContext);
	}

	/**
	 * Retrieves the name of the HTTP header used to pass out session tokens.
	 * This is defined either in the core configuration, or defaults to a
	 * pre-defined value.
	 * 
	 * @param requestContext
	 *            the request context
	 */
	protected void resolveOutboundHTTPHeaderName(RequestContext requestContext) {
		CoreConfig coreConfig = requestContext.getCoreConfig();

		// The property is set only for a non-blank name; otherwise any value already in the
		// context is left untouched.
		String outboundTokenHTTPHeaderName = coreConfig.getParameter("OutboundTokenHTTPHeaderName",
				"ALFSSOAuthNToken");

		boolean passForward = StringHelper.isNotBlank(outboundTokenHTTPHeaderName);
		if (passForward) {
			requestContext.setProperty("OUTBOUND_TOKEN_HEADER_NAME",
					outboundTokenHTTPHeaderName);
		}
	}

	/**
	 * Answers with status 500 and a small XML body holding the code and message. An IOException
	 * from getWriter is logged and rethrown as SSOException.
	 */
	protected void writeErrorToHTTPResponse(RequestContext requestContext, int errorCode, String message)
			throws SSOException {
		HttpServletResponse httpResponse = requestContext.getHttpResponse();
		try {
			// Encoding must be set before the writer is obtained to take effect
			httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			httpResponse.setCharacterEncoding("UTF-8");
			httpResponse.setContentType("text/xml");
			httpResponse.setLocale(Locale.ENGLISH);

			PrintWriter writer = httpResponse.getWriter();
			writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			writer.println("<error>");
			writer.println("<errorCode>");
			writer.println(errorCode);
			writer.println("</errorCode>");
			writer.println("<errorMessage>");
			// Ampersands are escaped first, otherwise the entities from the later steps would be
			// escaped again. "a<b&c" becomes "a&lt;b&amp;c". A null message is printed as the text
			// "null".
			writer.println(message == null ? null : message.replace("&", "&amp;").replace("<", "&lt;").replace(">",
					"&gt;"));
			writer.println("</errorMessage>");
			writer.println("</error>");
		} catch (IOException e) {
			log.error("Cannot get HTTP response writer", e);
			throw new SSOException("Cannot get HTTP response writer", e);
		}
	}

	public abstract TokenResolverResult resolveToken(RequestContext requestContext) throws TokenResolverException,
			SSOException;

	public abstract Constants.TokenSource getResolverTokenSource();

}
