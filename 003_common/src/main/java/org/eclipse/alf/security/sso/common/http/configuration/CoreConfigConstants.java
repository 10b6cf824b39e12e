/*
 * Defines the vocabulary of the SSO core configuration as compile-time constants. Each setting is
 * a key string naming a config entry, and most keys are paired with a _DEFAULT constant whose Java
 * type (String, int, long, boolean or OMElement) shows how that setting is typed. A few groups
 * carry no default: the two absolute-path keys, the AUTHNTYPE__ names and the expansion tokens.
 * The nested DynamicExpansionVariables class lists placeholder tokens. Some are fixed literals;
 * the others are regex patterns whose first group captures a name written between quotes and
 * square brackets. Nothing here holds state or has a method.
 */
package org.eclipse.alf.security.sso.common.http.configuration;

import org.apache.axiom.om.OMElement;
import org.eclipse.alf.security.sso.common.ws.federation.passive.remotedata.client.impl.RemoteDataClientImpl;
import org.eclipse.alf.security.sso.common.ws.federation.passive.remotedata.server.impl.RemoteDataServerImpl;
import org.eclipse.alf.security.sso.common.ws.federation.passive.remotedata.storage.impl.MemoryRemoteDataStorage;

public class CoreConfigConstants {
    
    /**
     * These three describe the config document itself: a root element name, an attribute on it,
     * and the value the _EXPECTED_VALUE constant gives for that attribute, which is the whole
     * string ALFSSO 1.0 including its space.
     */
    public static final String SSOCONFIGFILE_LN                                     = "ssoconfig";
    public static final String SSOCONFIGFILE_NAME_ATTR                              = "name";
    public static final String SSOCONFIGFILE_NAME_ATTR_EXPECTED_VALUE               = "ALFSSO 1.0";
    
	/**
	 * Unlike most keys in this class, these two absolute-path keys have no _DEFAULT partner.
	 */
	public static final String APPROOT_ABSOLUTE_PATH						 		= "ApplicationRootAbsolutePath";
	public static final String CONFBASE_ABSOLUTE_PATH						 		= "ConfigBaseAbsolutePath";

    public static final String STS_URL                                              = "SecurityTokenService";
    /**
     * The default endpoint is a plain http URL on localhost, so any deployment whose token service
     * runs elsewhere or over https has to set SecurityTokenService.
     */
    public static final String STS_URL_DEFAULT                                      = "http://localhost/TokenService/services/Trust";
    public static final String STS_URL_EXTERNAL                                     = "SecurityTokenServiceExternal";
    public static final String STS_URL_EXTERNAL_DEFAULT                             = "";
    public static final String STS_SECURITY_CONFIG                                  = "SecurityTokenServiceSecurityConfig";
    /**
     * A null OMElement default means there is no built-in XML fragment, so code that reads this
     * setting with its default gets null back.
     */
    public static final OMElement STS_SECURITY_CONFIG_DEFAULT                       = null;
    public static final String STS_SOCKET_TIMEOUT                                   = "SecurityTokenServiceSocketTimeout";
    /**
     * This default is an int, while the TTL defaults further down are long; this class does not
     * fix the unit.
     */
    public static final int STS_SOCKET_TIMEOUT_DEFAULT                              = 60;
    
    public static final String AXIS2REPO_LOCATION                                   = "axis2repo";
    /**
     * These defaults are path templates holding the literal tokens ${APPROOT_DIR} and
     * ${CONFIG_DIR}, not resolved paths. The receiver pair below uses the same two templates, so
     * with defaults the sender and the receiver point at one Axis2 repository and one axis2.xml.
     */
    public static final String AXIS2REPO_LOCATION_DEFAULT                           = "${APPROOT_DIR}/WEB-INF";
    public static final String AXIS2XML_LOCATION                                    = "axis2xml";
    public static final String AXIS2XML_LOCATION_DEFAULT                            = "${CONFIG_DIR}/axis2.xml";
    
    public static final String RECEIVER_AXIS2REPO_LOCATION                          = "axis2repo-receiver";
    public static final String RECEIVER_AXIS2REPO_LOCATION_DEFAULT                  = "${APPROOT_DIR}/WEB-INF";
    public static final String RECEIVER_AXIS2XML_LOCATION                           = "axis2xml-receiver";
    public static final String RECEIVER_AXIS2XML_LOCATION_DEFAULT                   = "${CONFIG_DIR}/axis2.xml";
    
    /**
     * The four HttpRedirect*Overwrite keys set protocol, host, port and file separately. Each
     * defaults to the empty string, and the port is held as a String rather than an int.
     */
    public static final String HTTP_REDIRECT_PROTOCOL_OVERWRITE                     = "HttpRedirectProtocolOverwrite";
    public static final String HTTP_REDIRECT_PROTOCOL_OVERWRITE_DEFAULT             = "";
    
    public static final String HTTP_REDIRECT_HOST_OVERWRITE                         = "HttpRedirectHostOverwrite";
    public static final String HTTP_REDIRECT_HOST_OVERWRITE_DEFAULT                 = "";
    
    public static final String HTTP_REDIRECT_PORT_OVERWRITE                         = "HttpRedirectPortOverwrite";
    public static final String HTTP_REDIRECT_PORT_OVERWRITE_DEFAULT                 = "";
    
    public static final String HTTP_REDIRECT_FILE_OVERWRITE                         = "HttpRedirectFileOverwrite";
    public static final String HTTP_REDIRECT_FILE_OVERWRITE_DEFAULT                 = "";
    
    /**
     * The key text is RemoteDataMaxURLLength while the constant is named MAX_URL_LENGTH, so config
     * files use the key text; the default is the int 1024.
     */
    public static final String MAX_URL_LENGTH                                       = "RemoteDataMaxURLLength";
    public static final int MAX_URL_LENGTH_DEFAULT                                  = 1024;
    
    public static final String REMOTEDATA_STORAGE_CLASS                             = "RemoteDataStorageClass";
    /**
     * Class.getName() yields the fully qualified class name, so the default is a plain string, yet
     * a rename or move of MemoryRemoteDataStorage fails at compile time instead of at lookup.
     */
    public static final String REMOTEDATA_STORAGE_CLASS_DEFAULT                     = MemoryRemoteDataStorage.class.getName();
    public static final String REMOTEDATA_STORAGE_CONFIG                            = "RemoteDataStorageConfig";
    public static final OMElement REMOTEDATA_STORAGE_CONFIG_DEFAULT                 = null;

    public static final String WSFEDINTERACTIONCTX_STORAGE_CLASS                    = "WSFedInteractionContextStorageClass";
    /**
     * The interaction context storage defaults to the same in-memory storage class as remote data,
     * but it is read from its own class key and its own XML config key.
     */
    public static final String WSFEDINTERACTIONCTX_STORAGE_CLASS_DEFAULT            = MemoryRemoteDataStorage.class.getName();
    public static final String WSFEDINTERACTIONCTX_STORAGE_CONFIG                   = "WSFedInteractionContextStorageConfig";
    public static final OMElement WSFEDINTERACTIONCTX_STORAGE_CONFIG_DEFAULT        = null;
    
    /**
     * The client key text is RemoteDataClient.Class, with a dot, while the server key
     * RemoteDataServerClass has none.
     */
    public static final String REMOTEDATA_CLIENT_CLASS                              = "RemoteDataClient.Class";
    public static final String REMOTEDATA_CLIENT_CLASS_DEFAULT                      = RemoteDataClientImpl.class.getName();
    public static final String REMOTEDATA_SERVER_CLASS                              = "RemoteDataServerClass";
    public static final String REMOTEDATA_SERVER_CLASS_DEFAULT                      = RemoteDataServerImpl.class.getName();
    public static final String REMOTE_DATA_TTL_INSECONDS                            = "RemoteDataTTLInSeconds";
    /**
     * Both TTL defaults are long. The remote data default is 60 and the interaction context
     * default is 3600, so with defaults the context TTL is 3600 / 60 = 60 times the remote data
     * TTL.
     */
    public static final long REMOTE_DATA_TTL_INSECONDS_DEFAULT                      = 60L;
    public static final String WSF_INTERACTION_CONTEXT_TTL_INSECONDS                = "WSFInteractionContextTTLInSeconds";
    public static final long WSF_INTERACTION_CONTEXT_TTL_INSECONDS_DEFAULT          = 3600L;
    public static final String STRICT_SOAP_ROLE_CHECKING                            = "UseStrictRoleCheckingInIncomingSOAPMessages";
    public static final boolean STRICT_SOAP_ROLE_CHECKING_DEFAULT                   = false;
    public static final String FORCE_REMOTE_DATA_RETRIEVAL                          = "ForceRemoteDataInWSFederation";
    public static final boolean FORCE_REMOTE_DATA_RETRIEVAL_DEFAULT                 = false;
    public static final String WSF_REQUEST_FRESHNESS_CHECK                          = "WSFedRequestFreshnessCheck";
    /**
     * Here DEFAULT sits before CHECK in the constant name instead of at the end. Freshness
     * checking is on by default, and the leeway below defaults to 3600.
     */
    public static final boolean WSF_REQUEST_FRESHNESS_DEFAULT_CHECK                 = true;
    public static final String WSF_REQUEST_FRESHNESS_LEEWAY_IN_SECS                 = "WSFedRequestFreshnessCheckLeewayInSecs";
    public static final long WSF_REQUEST_FRESHNESS_LEEWAY_IN_SECS_DEFAULT           = 3600L;
    /**
     * The RemoteDataRetrievalURLCreation* keys override protocol, port, URI and hostname one by
     * one, all as Strings defaulting to empty. There is also one boolean, defaulting to false,
     * that forces the server port into the remote URL.
     */
    public static final String REMOTEDATA_SVR_PROTO_OVERWRITE                       = "RemoteDataRetrievalURLCreationProtocolOverwrite";
    public static final String REMOTEDATA_SVR_PROTO_OVERWRITE_DEFAULT               = "";
    public static final String REMOTEDATA_SVR_PORT_OVERWRITE                        = "RemoteDataRetrievalURLCreationPortOverwrite";
    public static final String REMOTEDATA_SVR_PORT_OVERWRITE_DEFAULT                = "";
    public static final String REMOTEDATA_SVR_FORCE_SERVER_PORT                     = "RemoteDataRetrievalURLCreationForceServerPortInRemoteURL";
    public static final boolean REMOTEDATA_SVR_FORCE_SERVER_PORT_DEFAULT            = false;
    public static final String REMOTEDATA_SVR_URI_OVERWRITE                         = "RemoteDataRetrievalURLCreationURIOverwrite";
    public static final String REMOTEDATA_SVR_URI_OVERWRITE_DEFAULT                 = "";
    public static final String REMOTEDATA_SVR_HOSTNAME_OVERWRITE                    = "RemoteDataRetrievalURLCreationHostnameOverwrite";
    public static final String REMOTEDATA_SVR_HOSTNAME_OVERWRITE_DEFAULT            = "";
    /**
     * The endpoint reference setting is a String defaulting to empty, not an OMElement like the
     * other XML-shaped settings.
     */
    public static final String REMOTE_DATA_SERVER_EPR                               = "RemoteDataServerEPR";
    public static final String REMOTE_DATA_SERVER_EPR_DEFAULT                       = "";
    
    public static final String USE_PRINCIPAL_USER_IF_PRESENT                        = "UsePrincipalUserIfPresent";
    public static final boolean USE_PRINCIPAL_USER_IF_PRESENT_DEFAULT               = false;

    public static final String ALLOWED_PRINCIPAL_AUTHENTICATION_TYPES               = "AllowedPrincipalAuthenticationTypes";
    public static final String ALLOWED_PRINCIPAL_AUTHENTICATION_TYPES_DEFAULT       = "";

    /**
     * BASIC, DIGEST, FORM and CLIENT_CERT equal the authentication type strings that the Java
     * Servlet API defines as constants. NTLM and Negotiate are the HTTP authentication scheme
     * names.
     */
    public static final String AUTHNTYPE__NTLM                                      = "NTLM";
    public static final String AUTHNTYPE__NEGOTIATE                                 = "Negotiate";
    public static final String AUTHNTYPE__CLIENT_CERT                               = "CLIENT_CERT";
    public static final String AUTHNTYPE__BASIC                                     = "BASIC";
    public static final String AUTHNTYPE__DIGEST                                    = "DIGEST";
    public static final String AUTHNTYPE__FORM                                      = "FORM";

    public static final String CLIENT_CERT_CLEAR_SSL_SESSION                        = "ClientCertClearSSLSession";
    public static final boolean CLIENT_CERT_CLEAR_SSL_SESSION_DEFAULT               = true;

    /**
     * The key text is PrincipalEndorsment, spelled as written, and its default is a null
     * OMElement.
     */
    public static final String PRINCIPAL_ENDORSING_TOKEN                            = "PrincipalEndorsment";
    public static final OMElement PRINCIPAL_ENDORSING_TOKEN_DEFAULT                 = null;

    public static final String SKIP_FEDERATION_ON_TRUSTED_PRINCIPAL                 = "SkipFederationOnTrustedPrincipal";
    public static final boolean SKIP_FEDERATION_ON_TRUSTED_PRINCIPAL_DEFAULT        = false;

    public static final String DEFAULT_KEY_STORE_ID                                 = "DefaultKeyStoreId";
    /**
     * The default key store and trust store ids have named defaults, while the SSL key and trust
     * store ids below default to empty strings.
     */
    public static final String DEFAULT_KEY_STORE_ID_DEFAULT                         = "default-keystore";
    public static final String DEFAULT_TRUST_STORE_ID                               = "DefaultTrustStoreId";
    public static final String DEFAULT_TRUST_STORE_ID_DEFAULT                       = "default-truststore";

    public static final String SSL_TRUST_STORE_ID                                   = "SSLTrustStoreId";
    public static final String SSL_TRUST_STORE_ID_DEFAULT                           = "";

    public static final String SSL_KEY_STORE_ID                                     = "SSLKeyStoreId";
    public static final String SSL_KEY_STORE_ID_DEFAULT                             = "";

    public static final String SA_TOKEN_MAX_TTL										= "SATokenMaxTTL";
    /**
     * 8 * 60 * 60 evaluates to 28800 at compile time. SATokenMaxTTL and SecurityTokenTTL share
     * this number but are read from separate keys.
     */
    public static final int    SA_TOKEN_MAX_TTL_DEFAULT								= 8 * 60 * 60;

    public static final String SECURITY_TOKEN_TTL                                   = "SecurityTokenTTL";
    public static final int    SECURITY_TOKEN_TTL_DEFAULT                           = 8 * 60 * 60;

    public static final String USE_TOKEN_LOCATOR_ON_SIGNOUTCLEANUP                  = "UseTokenLocatorOnSignoutCleanup";
    public static final boolean USE_TOKEN_LOCATOR_ON_SIGNOUTCLEANUP_DEFAULT         = false;
    
    public static final String COOKIE_CACHE_ENABLED                                 = "CookieCacheEnabled";
    public static final boolean COOKIE_CACHE_ENABLED_DEFAULT                        = false;
    
    public static final String COOKIE_CACHE_ENTRY_LIFETIME                          = "CookieCacheEntryLifetime";
    /**
     * The entry lifetime defaults to -1, a negative long, while the cache itself is off by
     * default.
     */
    public static final long   COOKIE_CACHE_ENTRY_LIFETIME_DEFAULT                  = -1;
    
    public static final String WSTRUST_CLIENT_FACTORY                               = "WSTrustClientFactory";
    /**
     * Unlike the class defaults above, this one is a string literal, so the compiler does not
     * check that the named factory class exists.
     */
    public static final String WSTRUST_CLIENT_FACTORY_DEFAULT                       = "org.eclipse.alf.security.sso.common.ws.client.WSTrustAxis2ClientFactory";
    
    public static final String LIGHTWEIGHT_COOKIES                                  = "LightweightCookies";
    public static final boolean LIGHTWEIGHT_COOKIES_DEFAULT                         = false;
    
    public static final String PERSIST_COOKIES                                      = "PersistCookies";
    public static final boolean PERSIST_COOKIES_DEFAULT                             = true;
    
    public static final String COOKIE_VERSION                                       = "CookieVersion";
    /**
     * With defaults, cookies are version 0, limited to 4096 per MaxCookieSize and 5 per
     * MaxCookieChunks, bound to the user IP, persisted, compressed, and not lightweight.
     */
    public static final int COOKIE_VERSION_DEFAULT                                  = 0;
    
    public static final String MAX_COOKIE_SIZE                                      = "MaxCookieSize";
    public static final int MAX_COOKIE_SIZE_DEFAULT                                 = 4096;
    
    public static final String MAX_COOKIE_CHUNKS                                    = "MaxCookieChunks";
    public static final int MAX_COOKIE_CHUNKS_DEFAULT                               = 5;
    
    public static final String BIND_COOKIES_TO_USER_IP                              = "BindCookiesToUserIP";
    public static final boolean BIND_COOKIES_TO_USER_IP_DEFAULT                     = true;
    
    public static final String BIND_RPTYPE_TO_COOKIE                                = "BindRelyingPartyTypeToCookie";
    public static final boolean BIND_RPTYPE_TO_COOKIE_DEFAULT                       = false;
    
    public static final String COOKIE_ENCRYPTION_JCE_PROVIDER_ID                  = "CookieEncryptionJCEProviderId";
    /**
     * The provider id BC and the provider class are separate keys. The class default is a string
     * literal naming the Bouncy Castle JCE provider class, which is not checked at compile time.
     */
    public static final String COOKIE_ENCRYPTION_JCE_PROVIDER_ID_DEFAULT          = "BC";
    public static final String COOKIE_ENCRYPTION_JCE_PROVIDER_CLASS               = "CookieEncryptionJCEProviderClass";
    public static final String COOKIE_ENCRYPTION_JCE_PROVIDER_CLASS_DEFAULT       = "org.bouncycastle.jce.provider.BouncyCastleProvider";

    public static final String COOKIE_ENCRYPTION_ALGORITHM                          = "CookieEncryptionAlgorithm";
    /**
     * Blowfish is a standard JCE cipher name; the password that goes with it defaults to the empty
     * string.
     */
    public static final String COOKIE_ENCRYPTION_ALGORITHM_DEFAULT                  = "Blowfish";

    public static final String COOKIE_ENCRYPTION_PASSWORD                           = "CookieEncryptionPassword";
    public static final String COOKIE_ENCRYPTION_PASSWORD_DEFAULT                   = "";

    public static final String COOKIE_ENCRYPTION_KEY_SIZE                           = "CookieEncryptionKeySize";
    /**
     * 0x7fffffff is Integer.MAX_VALUE, 2147483647, the largest int value.
     */
    public static final int COOKIE_ENCRYPTION_KEY_SIZE_DEFAULT                      = 0x7fffffff;
    
    
    public static final String COMPRESS_COOKIES                                     = "CookieCompression";
    public static final boolean COMPRESS_COOKIES_DEFAULT                            = true;
    public static final String COMPRESS_COOKIES_LEVEL                               = "CookieCompressionLevel";
    /**
     * The compression level defaults to 9, and compression itself is on by default.
     */
    public static final int COMPRESS_COOKIES_LEVEL_DEFAULT                          = 9;
    
    /**
     * Each constant here is a full placeholder token including the ${ and } delimiters, for
     * example ${HttpRequest.ServerPort}. The top-level ones take no parameter, and the nested
     * classes below hold regex patterns for tokens that carry a quoted name.
     */
    public static class DynamicExpansionVariables {
        public static final String HttpRequestLocalName                              = "${HttpRequest.LocalName}";
        public static final String HttpRequestLocalAddr                              = "${HttpRequest.LocalAddr}";
        public static final String HttpRequestLocalPort                              = "${HttpRequest.LocalPort}";
        public static final String HttpRequestServletPath                            = "${HttpRequest.ServletPath}";
        public static final String HttpRequestServerName                             = "${HttpRequest.ServerName}";
        public static final String HttpRequestServerPort                             = "${HttpRequest.ServerPort}";
        public static final String HttpRequestScheme                                 = "${HttpRequest.Scheme}";
        public static final String HttpRequestRequestURI                             = "${HttpRequest.RequestURI}";
        public static final String HttpRequestRequestURL                             = "${HttpRequest.RequestURL}";
        public static final String Host                                              = "${Host}";
        public static final String AppName                                           = "${AppName}";
        public static final String AppRootURL                                        = "${AppRootURL}";
        
        public static class HttpRequestHeaders {
            // regex pattern to match variable expansion tags, e.g. ${HttpRequest.Headers["Referer"]}
            public static final String RegexPattern                                  = "\\$\\{HttpRequest.Headers\\[\"(.*?)\"\\]\\}";
        }

        /**
         * In the Java literal, \\$ and \\{ become \$ and \{ in the regex, so the dollar sign and
         * braces match literally. Group 1 captures the attribute name: in
         * x${HttpRequest.Attributes["id"]}y it is id.
         */
        public static class HttpRequestAttributes {
            public static final String RegexPattern                                  = "\\$\\{HttpRequest.Attributes\\[\"(.*?)\"\\]\\}";
        }

        /**
         * The (.*?) group is reluctant, so ${HttpRequest.Params["a"]}${HttpRequest.Params["b"]}
         * gives two matches, a and then b. A greedy (.*) would make one match whose group runs
         * from a through to b.
         */
        public static class HttpRequestParams {
            public static final String RegexPattern                                  = "\\$\\{HttpRequest.Params\\[\"(.*?)\"\\]\\}";
        }

        /**
         * This pattern has the same shape as the request patterns, but its prefix is HttpSession
         * instead of HttpRequest.
         */
        public static class HttpSessionAttributes {
            public static final String RegexPattern                                  = "\\$\\{HttpSession.Attributes\\[\"(.*?)\"\\]\\}";
        }

        /**
         * This token has no dotted segment: it is ${RequestContext["key"]}, with key captured in
         * group 1.
         */
        public static class RequestContext {
            public static final String RegexPattern                                  = "\\$\\{RequestContext\\[\"(.*?)\"\\]\\}";
        }

        /**
         * The pattern matches tokens such as ${CoreConfig["SecurityTokenService"]}, where group 1
         * yields SecurityTokenService.
         */
        public static class CoreConfig {
            public static final String RegexPattern                                  = "\\$\\{CoreConfig\\[\"(.*?)\"\\]\\}";
        }
    }
}
