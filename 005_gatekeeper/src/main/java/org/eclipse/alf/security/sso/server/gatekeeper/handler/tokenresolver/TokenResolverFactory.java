/*
 * Singleton factory that builds one token resolver of a given kind for a request context. The
 * single instance lives in a nested holder class, so it is created on the first getInstance call,
 * and JVM class initialization makes that creation thread-safe. Each create method returns a new
 * resolver bound to the supplied request context, and the factory itself holds no state. The
 * resolver constructors shown in this package are package-private, so code outside the package
 * obtains those resolvers through this factory.
 */
package org.eclipse.alf.security.sso.server.gatekeeper.handler.tokenresolver;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.server.gatekeeper.RequestContext;

public class TokenResolverFactory {

	private static final Logger log = Logger
			.getLogger(TokenResolverFactory.class);

	static {
		if (log.isDebugEnabled()) {
		}
	}

	private TokenResolverFactory() {
	}

	@SuppressWarnings("synthetic-access")
	private static final class TokenResolverFactoryHolder {
		/**
		 * Initialized when the holder class is first loaded, which happens on the first
		 * getInstance call.
		 */
		private static TokenResolverFactory instance = new TokenResolverFactory();
	}

	@SuppressWarnings("synthetic-access")
	public static TokenResolverFactory getInstance() {
		return TokenResolverFactoryHolder.instance;
	}

	/**
	 * Every call constructs a fresh resolver; nothing is cached or shared between requests.
	 */
	public ClientCookiesTokenResolver createClientCookiesTokenResolver(
			RequestContext requestContext) {
		return new ClientCookiesTokenResolver(
				requestContext);
	}

	public HTTPHeaderTokenResolver createHTTPHeaderTokenResolver(
			RequestContext requestContext) {
		return new HTTPHeaderTokenResolver(
				requestContext);
	}
	
	public HTTPParameterTokenResolver createHTTPParameterTokenResolver(
				RequestContext requestContext) {
			return new HTTPParameterTokenResolver(
					requestContext);
	}

	public ServerCookiesTokenResolver createServerCookiesTokenResolver(
			RequestContext requestContext) {
		return new ServerCookiesTokenResolver(
				requestContext);
	}

	public TokenCacheTokenResolver createTokenCacheTokenResolver(
			RequestContext requestContext) {
		return new TokenCacheTokenResolver(
				requestContext);
	}

	public WSFedSignInActionTokenResolver createWSFedSignInActionTokenResolver(
			RequestContext requestContext) {
		return new WSFedSignInActionTokenResolver(
				requestContext);
	}

	public BrowserRequestTokenResolver createBrowserRequestTokenResolver(RequestContext requestContext) {
		return new BrowserRequestTokenResolver(
				requestContext);
	}
	
	public SOAPEnvelopeTokenResolver createSOAPEnvelopeTokenResolver(RequestContext requestContext){
		return new SOAPEnvelopeTokenResolver(
				requestContext);
	}
	
	
}
