package org.eclipse.alf.security.sso.server.gatekeeper.config;

/**
 * Names and defaults of the gatekeeper's own configuration parameters. The common parameters keep
 * theirs in CoreConfigConstants.
 */
public class GatekeeperConfigConstants {

	/** Default of "BrowserSSOEnabled", read through GatekeeperEnablementType.fromString. */
	public static final String BROWSER_SSO_ENABLED_DEFAULT = "true";

	/** Default of "WebServicesSSOEnabled", read through GatekeeperEnablementType.fromString. */
	public static final String WEB_SERVICES_SSO_ENABLED_DEFAULT = "true";

	/** Default of "GatekeeperLocale": blank means the locale of the request. */
	public static final String GATEKEEPER_LOCALE_DEFAULT = "";

	/** Default of "ShowSSOTokenBase64TokenCompression": null leaves the choice to the request. */
	public static final Boolean GATEKEEPER_COMMAND_SHOW_SSO_TOKEN_BASE64_TOKEN_COMPRESSION_DEFAULT = null;

	/** Default of "FederationServerExtraParams": no extra parameters. */
	public static final String FEDERATION_SERVER_EXTRA_PARAMS_DEFAULT = "";

	/** URI resolver cache settings; their defaults are those of URIResolverCache. */
	public static final String URI_RESOLVER_CACHE_ENABLED = "URIResolverCacheEnabled";
	public static final String URI_RESOLVER_CACHE_ENTRY_TTL_IN_SECONDS = "URIResolverCacheEntryTTLInSeconds";
	public static final String URI_RESOLVER_CACHE_MAX_SIZE = "URIResolverCacheMaxSize";

	private GatekeeperConfigConstants() {
	}
}
