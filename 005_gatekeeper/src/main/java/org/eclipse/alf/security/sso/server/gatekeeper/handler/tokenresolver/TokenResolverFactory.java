package org.eclipse.alf.security.sso.server.gatekeeper.handler.tokenresolver;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.server.gatekeeper.RequestContext;

/**
 * Singleton factory. Every create method returns a new resolver bound to the given request
 * context; no resolver is cached or reused across requests.
 */
public class TokenResolverFactory {

	private static final Logger log = Logger
			.getLogger(TokenResolverFactory.class);

	static {
		if (log.isDebugEnabled()) {
		}
	}

	/**
	 * Private so the holder instance is the only one.
	 */
	private TokenResolverFactory() {
	}

	/**
	 * Holder idiom: the instance is built on the first getInstance call. JVM class initialization
	 * makes that creation thread-safe without locking.
	 */
	@SuppressWarnings("synthetic-access")
	private static final class TokenResolverFactoryHolder {
		private static TokenResolverFactory instance = new TokenResolverFactory();
	}

	@SuppressWarnings("synthetic-access")
	public static TokenResolverFactory getInstance() {
		return TokenResolverFactoryHolder.instance;
	}

	public ClientCookiesTokenResolver createClientCookiesTokenResolver(
			RequestContext requestContext) {
		ClientCookiesTokenResolver tokenResolver = new ClientCookiesTokenResolver(
				requestContext);
		return tokenResolver;
	}

	public HTTPHeaderTokenResolver createHTTPHeaderTokenResolver(
			RequestContext requestContext) {
		HTTPHeaderTokenResolver tokenResolver = new HTTPHeaderTokenResolver(
				requestContext);
		return tokenResolver;
	}
	
	public HTTPParameterTokenResolver createHTTPParameterTokenResolver(
				RequestContext requestContext) {
			HTTPParameterTokenResolver tokenResolver = new HTTPParameterTokenResolver(
					requestContext);
			return tokenResolver;
	}

	public ServerCookiesTokenResolver createServerCookiesTokenResolver(
			RequestContext requestContext) {
		ServerCookiesTokenResolver tokenResolver = new ServerCookiesTokenResolver(
				requestContext);
		return tokenResolver;
	}

	public TokenCacheTokenResolver createTokenCacheTokenResolver(
			RequestContext requestContext) {
		TokenCacheTokenResolver tokenResolver = new TokenCacheTokenResolver(
				requestContext);
		return tokenResolver;
	}

	public WSFedSignInActionTokenResolver createWSFedSignInActionTokenResolver(
			RequestContext requestContext) {
		WSFedSignInActionTokenResolver tokenResolver = new WSFedSignInActionTokenResolver(
				requestContext);
		return tokenResolver;
	}

	public BrowserRequestTokenResolver createBrowserRequestTokenResolver(RequestContext requestContext) {
		BrowserRequestTokenResolver tokenResolver = new BrowserRequestTokenResolver(
				requestContext);
		return tokenResolver;
	}
	
	public SOAPEnvelopeTokenResolver createSOAPEnvelopeTokenResolver(RequestContext requestContext){
		SOAPEnvelopeTokenResolver tokenResolver = new SOAPEnvelopeTokenResolver(
				requestContext);
		return tokenResolver;	
	}
	
	
}
