package org.eclipse.alf.security.sso.server.gatekeeper.handler.tokenresolver;

import org.eclipse.alf.security.sso.common.Message;
import org.eclipse.alf.security.sso.common.SSOException;

/**
 * Token resolver exceptions may contain an additional value 
 * indicating that an error message or redirect has already been 
 * sent to the client 
 */
public class TokenResolverException extends SSOException {
	
	/**
	 * False unless set by the code that already sent a response to the client.
	 */
	private boolean httpResponseHandled = false;
	/**
	 * The resolver that raised the error, as passed by the thrower; handlers can use it to tell
	 * which token source failed.
	 */
	private AbstractTokenResolver tokenResolver;
	
	private static final long serialVersionUID = 1176620765014395459L;

	public TokenResolverException(AbstractTokenResolver tokenResolver, String errorMessage){
		super(errorMessage);
		this.tokenResolver = tokenResolver;
	}
	
	public TokenResolverException(AbstractTokenResolver tokenResolver, String errorMessage, Throwable cause){
		super(errorMessage, cause);
		this.tokenResolver = tokenResolver;
	}

	public TokenResolverException(AbstractTokenResolver tokenResolver, Message errorMessage){
		super(errorMessage);
		this.tokenResolver = tokenResolver;
	}
	
	public TokenResolverException(AbstractTokenResolver tokenResolver, Message errorMessage, Throwable cause){
		super(errorMessage, cause);
		this.tokenResolver = tokenResolver;
	}
	
	/**
	 * indicates whether an HTTP response has already been sent to the client
	 */
	public boolean isHttpResponseHandled() {
		return httpResponseHandled;
	}

	public void setHttpResponseHandled(boolean httpResponseHandled) {
		this.httpResponseHandled = httpResponseHandled;
	}

	public AbstractTokenResolver getTokenResolver(){
		return tokenResolver;
	}
}
