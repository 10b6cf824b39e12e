/*
 * Issues signed SAML 1.1 assertions for a user name and answers every other gatekeeper query with
 * fixed values. The constructor loads an RSA key pair from a classpath keystore and initializes
 * the XML security library. createSAMLToken fills the placeholders of a template, parses it, and
 * passes it to SignEnveloped, which adds an enveloped XML signature and returns a fresh copy. The
 * nested IDResolver lets the signature reference find the assertion by its ID attribute.
 * Enablement flags and the token namespace are mutable fields with no synchronization.
 */
package org.eclipse.alf.security.sso.server.gatekeeper.spi.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.signature.SignedInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.apache.xml.serializer.DOMSerializer;
import org.apache.xml.serializer.OutputPropertiesFactory;
import org.apache.xml.serializer.Serializer;
import org.apache.xml.serializer.SerializerFactory;
import org.eclipse.alf.security.sso.common.ExtendedResult;
import org.eclipse.alf.security.sso.server.gatekeeper.events.GatekeeperEventListener;
import org.eclipse.alf.security.sso.common.util.Base64;
import org.eclipse.alf.security.sso.server.gatekeeper.spi.GatekeeperSPIException;
import org.eclipse.alf.security.sso.server.gatekeeper.spi.GatekeeperSPIProvider;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class MockGatekeeperSPIProvider implements GatekeeperSPIProvider
{
    /**
     * Initial state: everything enabled; the setters below overwrite these with no validation or
     * notification.
     */
    private boolean gatekeeperEnabled = true;
	private GatekeeperEnablementType browserSSOEnabled = GatekeeperEnablementType.TRUE;
	private GatekeeperEnablementType webServicesSSOEnabled = GatekeeperEnablementType.TRUE;
	/**
	 * Both key fields stay null if the constructor fails, and every later token request then
	 * yields null.
	 */
	private PrivateKey tokenSigningPrivateKey = null;
	private PublicKey tokenSigningPublicKey = null;
	private String tokenNamespace = "00000";
	
	/**
	 * Each zzz...zzz marker is replaced with String.replaceAll in createSAMLToken, so the markers
	 * must stay unique and must not clash with text elsewhere in the template.
	 */
	private static final String tokenStringTemplate =
	"<saml:Assertion xmlns=\"urn:oasis:names:tc:SAML:1.0:assertion\" xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\" xmlns:samlp=\"urn:oasis:names:tc:SAML:1.0:protocol\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" AssertionID=\"zzzAssertionIDzzz\" IssueInstant=\"zzzIssueInstantzzz\" Issuer=\"https://localhost/TokenService/services/Trust\" MajorVersion=\"1\" MinorVersion=\"1\">" + 
	"<saml:Conditions NotBefore=\"zzzNotBeforezzz\" NotOnOrAfter=\"zzzNotOnOrAfterzzz\">" +
	"<saml:AudienceRestrictionCondition><saml:Audience>uri:org:eclipse:alf:sso:relyingparty:anonymous:anonymous:anonymous</saml:Audience></saml:AudienceRestrictionCondition></saml:Conditions>" + 
	"<saml:AuthenticationStatement AuthenticationInstant=\"2011-10-26T20:46:27.0Z\" AuthenticationMethod=\"urn:oasis:names:tc:SAML:1.0:am:unspecified\"><saml:Subject><saml:NameIdentifier Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified\">zzzSubjectNamezzz</saml:NameIdentifier>" +
	"<saml:SubjectConfirmation><saml:ConfirmationMethod>urn:oasis:names:tc:SAML:1.0:cm:bearer</saml:ConfirmationMethod></saml:SubjectConfirmation></saml:Subject></saml:AuthenticationStatement>" +
	"<saml:AttributeStatement><saml:Subject>" +
	"<saml:NameIdentifier Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified\">sampleuser</saml:NameIdentifier>" +
	"<saml:SubjectConfirmation><saml:ConfirmationMethod>urn:oasis:names:tc:SAML:1.0:cm:bearer</saml:ConfirmationMethod></saml:SubjectConfirmation></saml:Subject>" +
	"<saml:Attribute AttributeName=\"IdentityStoreURI\" AttributeNamespace=\"http://www.eclipse.org/alf/sso/1.0/claims\"><saml:AttributeValue>http://localhost/gsoap/gsoap_ssl.dll?sbminternalservices72</saml:AttributeValue></saml:Attribute>" +
	"<saml:Attribute AttributeName=\"IdentityStoreType\" AttributeNamespace=\"http://www.eclipse.org/alf/sso/1.0/claims\"><saml:AttributeValue>AE</saml:AttributeValue></saml:Attribute>" +
	"<saml:Attribute AttributeName=\"UserNamespace\" AttributeNamespace=\"http://schemas.serena.com/xml/ws/sbm/sso/claims\"><saml:AttributeValue>zzzNamespacezzz</saml:AttributeValue></saml:Attribute>" +
	"<saml:Attribute AttributeName=\"TicketType\" AttributeNamespace=\"http://www.eclipse.org/alf/sso/1.0/claims\"><saml:AttributeValue>TGT</saml:AttributeValue></saml:Attribute>" +
	"</saml:AttributeStatement></saml:Assertion>";
	

    /**
     * Drops a leading XML declaration by skipping its first "<" and cutting to the next one, e.g.
     * "<?xml version=\"1.0\"?><a/>" gives "<a/>"; any other input comes back unchanged.
     */
    private String stripXmlDeclaration(String strElement)
    {
    	if (!strElement.startsWith("<" + "?xml"))
    		return strElement;
    	String strResult = strElement.substring(1);
    	return strResult.substring(strResult.indexOf("<"));
    }
	
    /**
     * Returns null for a null element; otherwise the serializer writes UTF-8 bytes, which are
     * decoded back as UTF-8 so non-ASCII text survives the round trip.
     */
    private String toString(Element domElement) throws java.io.IOException
    {
    	if (domElement == null)
    		return null;
    	
    	ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

    	Properties prop = OutputPropertiesFactory.getDefaultMethodProperties("xml");

    	String strElement=null;
    	
    	Serializer ser = SerializerFactory.getSerializer(prop);
    	ser.setOutputStream(outputStream); // outputStream is a ByteArrayOutputStream
    	DOMSerializer domSerializer = ser.asDOMSerializer();
    	domSerializer.serialize(domElement);
    	
    	strElement = outputStream.toString("UTF-8");
    	
    	strElement = stripXmlDeclaration(strElement);
    	return strElement;
    }

    /**
     * Deep-copies an element by serializing and reparsing it, then imports the copy into the
     * original owner document; the copy is not attached to any parent there.
     */
    private Element reparseElement(Element domElement) throws java.io.IOException, Exception
    {
    	if (domElement == null)
    		return null;
    	Document docIn = domElement.getOwnerDocument();

    	String strElement = toString(domElement);
    	Element domParsed = toDOM(strElement);

    	return (Element)docIn.importNode(domParsed, true);
    }

    /**
     * Parse errors propagate as exceptions; a null string yields null rather than an empty
     * document.
     */
    private Element toDOM(String strElement) throws java.io.IOException, Exception
    {
    	if (strElement == null)
    		return null;
    	
		ByteArrayInputStream inputStream = new ByteArrayInputStream(strElement.getBytes("UTF-8"));

		javax.xml.parsers.DocumentBuilder documentBuilder = null;
		javax.xml.parsers.DocumentBuilderFactory documentBuilderFactory;

		documentBuilderFactory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
		documentBuilderFactory.setNamespaceAware(true);
		// Any DOCTYPE in the input makes parsing fail instead of being processed.
		documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		documentBuilder = documentBuilderFactory.newDocumentBuilder();

		Document docElement = null;

		docElement = documentBuilder.parse(inputStream);
		return docElement.getDocumentElement();	
    }

    /**
     * Recursively removes carriage returns, line feeds and spaces from every text node in the
     * subtree, leaving element structure and attributes untouched.
     */
    private void stripWhiteSpaceFromElement(Element domElement)
    {
    	if (domElement == null)
    		return;
    	domElement.normalize();
    	NodeList nlChildren = domElement.getChildNodes();
    	for (int i = 0; i < nlChildren.getLength(); i++)
    	{
    		Node nodeChild = nlChildren.item(i);
    		// normalize() first merges adjacent text nodes so each run is processed as one node.
    		if (Node.TEXT_NODE == nodeChild.getNodeType())
    		{
    			Text text = (Text)nodeChild;
    			String strContent=text.getNodeValue();		
    			strContent = stripWhiteSpaceFromString(strContent);
    			text.setNodeValue(strContent);
    		}
    		// Recursion reaches nested elements, so whitespace is stripped at every depth, not
    		// only in direct children.
    		if (Node.ELEMENT_NODE == nodeChild.getNodeType())
    		{
    			stripWhiteSpaceFromElement((Element)nodeChild);
    		}
    	}
    }

    /**
     * Deletes each CR (13), LF (10) and space (32) one at a time; tabs are kept and the input must
     * not be null, e.g. "ab c\r\n" becomes "abc".
     */
    private String stripWhiteSpaceFromString(String strValue)
    {
    	for (int nCR = strValue.indexOf(13); nCR != -1; nCR = strValue.indexOf(13))
    	{
    		StringBuffer sbValue = new StringBuffer(strValue);
    		sbValue.deleteCharAt(nCR);
    		strValue = sbValue.toString();
    	}
    	for (int nLF = strValue.indexOf(10); nLF != -1; nLF = strValue.indexOf(10))
    	{
    		StringBuffer sbValue = new StringBuffer(strValue);
    		sbValue.deleteCharAt(nLF);
    		strValue = sbValue.toString();
    	}
    	for (int nSP = strValue.indexOf(32); nSP != -1; nSP = strValue.indexOf(32))
    	{
    		StringBuffer sbValue = new StringBuffer(strValue);
    		sbValue.deleteCharAt(nSP);
    		strValue = sbValue.toString();
    	}
    	return strValue;
    }

    private String escapeXml(String strValue)
    {
    	// A null value passes through as null, which the caller then hands to
    	// Matcher.quoteReplacement.
    	if (strValue == null)
    		return null;
    	// "&" must be replaced first, or the entities added later would be escaped again: "a<b&c"
    	// gives "a&lt;b&amp;c".
    	return strValue.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

	/**
	 * The input element is never modified; signing happens on a reparsed copy, and the result is
	 * another copy imported into the same owner document. strReferenceIdentifier must equal an Id,
	 * ID or AssertionID value for IDResolver to match it.
	 */
	public Element SignEnveloped(Element elementToSign, String strReferenceIdentifier, PrivateKey privateKey, java.security.PublicKey publicKey) throws Exception 
	{
		// This prefix setting is static in the library, so it affects every signature created
		// afterwards in the JVM, not just this one.
		Constants.setSignatureSpecNSprefix("ds");

		Element domEl = reparseElement(elementToSign);

		// The signature element is created in the document that owns the element to sign
		Document domDocument = domEl.getOwnerDocument();

		// The empty base URI and RSA algorithm fix how the signature is built; exclusive
		// canonicalization without comments is applied to SignedInfo.
		XMLSignature signature = new XMLSignature(domDocument, "", XMLSignature.ALGO_ID_SIGNATURE_RSA, Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);

		// The Signature element becomes the last child of the copy, which is why the enveloped
		// transform below is needed to keep it out of its own digest.
		domEl.appendChild(signature.getElement());

		SignedInfo signedInfo = signature.getSignedInfo();

		// Registered on SignedInfo so the "#id" reference added below is resolved by matching ID
		// attributes rather than by the library's default lookup.
		IDResolver resolver = new IDResolver(domDocument);
		signedInfo.addResourceResolver(resolver);

		// The enveloped transform removes the Signature element from the document,
		// followed by exclusive canonicalization
		Transforms transforms = new Transforms(domDocument);

		transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
		transforms.addTransform(Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);


		// Create the reference, pointing to the element with the given ID
		// and using SHA1 as digest algorithm
		signature.addDocument("#" + strReferenceIdentifier, transforms, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA1);

		signature.addKeyInfo(publicKey);

		// Re-encode the RSA modulus value in the key info
		Element key = signature.getKeyInfo().getElement();
		// Walks KeyInfo, its first child, then that child's first child and finally its first
		// child, expecting the modulus element that addKeyInfo writes for an RSA key; a key with a
		// different layout would put another element here.
		Element elm = (Element) key.getFirstChild().getFirstChild().getFirstChild();
		String mod = elm.getTextContent();
		// Decoding and re-encoding with the project's Base64 helper (flag false) replaces the
		// library's text for the same bytes; KeyInfo is not a reference of SignedInfo, so editing
		// it does not change what is signed.
		byte[] bt = Base64.decode(mod);
		String newStr = Base64.encodeToString(bt, false);
		elm.setTextContent(newStr);

		// Perform the signature
		signature.sign(privateKey);

		// Get the signature element
		Element elemSignature = signature.getElement();

		// Get the SignatureValue so we can strip out the newlines
		NodeList nodeListSignatureValue = elemSignature.getElementsByTagNameNS(Constants.SignatureSpecNS, Constants._TAG_SIGNATUREVALUE);
		// Done after sign() because SignatureValue lies outside SignedInfo; removing whitespace
		// from the Base64 text keeps the same value, and a missing element gives null, which
		// stripWhiteSpaceFromElement ignores.
		Element elemSignatureValue = (Element) nodeListSignatureValue.item(0);

		stripWhiteSpaceFromElement(elemSignatureValue);
		
		// The final reparse produces a fresh, unattached copy of the signed element.
		return reparseElement(domEl);
	}
	
	private String createSAMLToken(String username)
	{
		String tokenString = tokenStringTemplate;
		String assertionID = "urn:uuid:D3419F2CE8188F046B1319662003491";
		// Each token gets a random UUID-based assertion ID, which also becomes the signature
		// reference target.
		assertionID = "urn:uuid:" + UUID.randomUUID().toString();

		tokenString = tokenString.replaceAll("zzzAssertionIDzzz", assertionID);
		// The user name is XML-escaped for the element text, and quoteReplacement stops "$" or "\"
		// in it from being read as regex group references.
		tokenString = tokenString.replaceAll("zzzSubjectNamezzz", Matcher.quoteReplacement(escapeXml(username)));

		// All times are UTC with milliseconds; the pattern is built per call because
		// SimpleDateFormat is not thread-safe.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		formatter.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
		String nowInZuluTime = formatter.format(new Date(System.currentTimeMillis()));
		tokenString = tokenString.replaceAll("zzzIssueInstantzzz", nowInZuluTime);
		tokenString = tokenString.replaceAll("zzzNotBeforezzz", nowInZuluTime);
		// The validity window is 8 hours (8 * 3600000 = 28,800,000 ms): issued at 10:00:00.000Z
		// gives NotOnOrAfter 18:00:00.000Z.
		String thenInZuluTime = formatter.format(new Date(System.currentTimeMillis() + (8 * 3600000)));
		tokenString = tokenString.replaceAll("zzzNotOnOrAfterzzz", thenInZuluTime);
		// tokenNamespace is inserted without XML escaping, unlike the user name.
		tokenString = tokenString.replaceAll("zzzNamespacezzz", tokenNamespace);
		
		try {
			Element elAssertion = toDOM(tokenString);
			elAssertion = SignEnveloped(elAssertion, assertionID, tokenSigningPrivateKey, tokenSigningPublicKey);
			tokenString = toString(elAssertion);
		} catch (Exception e) {
			e.printStackTrace();
			tokenString = null;
		}
		return tokenString;
	}

	
	/**
	 * Loads the key pair stored under alias "sts" and prepares the XML security library. If the
	 * keystore resource is missing, load gets a null stream and yields an empty store,
	 * getCertificate returns null, and the NullPointerException is caught below, leaving both keys
	 * null.
	 */
	public MockGatekeeperSPIProvider()
	{
	    try
	    {
	        KeyStore ks = KeyStore.getInstance("JKS");
	    	ClassLoader cl = this.getClass().getClassLoader();
	    	InputStream keystoreInputStream = cl.getResourceAsStream("crypto/serenasamplecakey.jks");
	    	try
	    	{
	    		ks.load(keystoreInputStream, "changeit".toCharArray());
	    	}
	    	finally
	    	{
	    		// Closing in finally releases the stream even when loading the keystore throws.
	    		if (keystoreInputStream != null)
	    			keystoreInputStream.close();
	    	}

	    	tokenSigningPrivateKey = (PrivateKey)ks.getKey("sts", "changeit".toCharArray());
	    	
	    	Certificate cert = ks.getCertificate("sts");
	    	tokenSigningPublicKey = cert.getPublicKey();
	    	
	    	// Set before Init.init() so the line-break setting is already in place when the
	    	// library initializes.
	    	System.getProperties().setProperty("org.apache.xml.security.ignoreLineBreaks", "true");
	    	Init.init();
	    }
	    catch (Throwable e)
	    {
	        e.printStackTrace();
	    }
	}
	
	@Override
	public boolean isGatekeeperEnabled() throws GatekeeperSPIException
	{
		return gatekeeperEnabled;
	}

	@Override
	public void enableGatekeeper(boolean enabled) throws GatekeeperSPIException
	{
		gatekeeperEnabled = enabled;
	}

	@Override
	public GatekeeperEnablementType isBrowserSSOEnabled() throws GatekeeperSPIException
	{
		return browserSSOEnabled;
	}

	@Override
	public void enableBrowserSSO(GatekeeperEnablementType enabled) throws GatekeeperSPIException
	{
		browserSSOEnabled = enabled;
	}

	@Override
	public GatekeeperEnablementType isWebServicesSSOEnabled() throws GatekeeperSPIException
	{
		return webServicesSSOEnabled;
	}

	@Override
	public void enableWebServicesSSO(GatekeeperEnablementType enabled) throws GatekeeperSPIException
	{
		webServicesSSOEnabled = enabled;
	}

	/**
	 * Listeners are neither stored nor notified, so registering one has no effect.
	 */
	@Override
	public void addEventListener(GatekeeperEventListener listener) throws GatekeeperSPIException
	{
	}

	@Override
	public void removeEventListener(GatekeeperEventListener listener) throws GatekeeperSPIException
	{
	}

	/**
	 * Every entry point is reported as protected, whatever the URI or parameters.
	 */
	@Override
	public Boolean isServiceEntryPointProtected(String serviceEntryPointURI, Map<String, String[]> serviceEntryPointHttpParams) throws GatekeeperSPIException
	{
        return Boolean.TRUE;
	}

	/**
	 * Every lookup yields an empty string, never null.
	 */
	@Override
	public String getConfigurationParameter(String serviceName, String configParamName) throws GatekeeperSPIException
	{
		return "";
	}

	@Override
	public String resolveServiceName(String serviceEntryPointURI, Map<String, String[]> serviceEntryPointHttpParams) throws GatekeeperSPIException
	{
		return "";
	}
	
    @Override
    public String getRPURI(String serviceName) throws GatekeeperSPIException
    {
    	return "";
    }

    public void setRPURI(String serviceName, String rpuri)
    {
    }

    /**
     * Returns null rather than throwing when the token cannot be built.
     */
    @Override
    public String requestSecurityToken(RequestSecurityTokenRunner ctx) throws GatekeeperSPIException
    {
    	return createSAMLToken(ctx.getAuthnUsername());
    }
    
    @Override
    public RequestSecurityTokenRunner requestSecurityToken()
    {
    	return new RequestSecurityTokenRunner(this);
    }
    
    /**
     * Every token, service and policy is accepted: the result always reports success and has no
     * resource bundle.
     */
    @Override
    public ExtendedResult validateSecurityToken(String serviceName, String ssoToken, TokenValidationPolicy policySelector, boolean localValidation) throws GatekeeperSPIException
    {
		ExtendedResult rc =
			new ExtendedResult()
			{
				public boolean isSuccess()
				{
					return true;
				}

				public String getResourceBundle()
				{
					return null;
				}
				
			};
		return rc;
    }
    
    /**
     * No token properties are available for any token; callers must handle null.
     */
    @Override
    public SSOTokenProperties getTokenProperties(String ssoToken) throws GatekeeperSPIException
    {
        return null;
    }

    /**
     * Builds a provider and prints a token for user "test", or null if signing failed.
     */
    public static void main(String[] args)
    {
		MockGatekeeperSPIProvider spi = new MockGatekeeperSPIProvider();
		try
		{
			String token = spi.requestSecurityToken().username("test").invoke();
			System.out.println(token);
		}
		catch(GatekeeperSPIException e)
		{
			e.printStackTrace();
		}
    }

	public String getTokenNamespace() {
		return tokenNamespace;
	}

	public void setTokenNamespace(String tokenNamespace) {
		this.tokenNamespace = tokenNamespace;
	}
    
	/**
	 * Non-static, so each resolver also holds a reference to its enclosing provider.
	 */
	public class IDResolver extends ResourceResolverSpi
	{
		private Document domDocument = null;
		public IDResolver(Document domDocument)
		{
			this.domDocument = domDocument;
		}
			
		/**
		 * An empty URI resolves to the whole document. Otherwise elements are scanned in document
		 * order and the first whose ID attribute, prefixed with "#", equals the reference wins;
		 * each element is checked for wsu:Id, then Id, then ID, then AssertionID, and only the
		 * first attribute present is compared.
		 */
		public XMLSignatureInput engineResolve(Attr uri, String BaseURI) throws ResourceResolverException 
		{
			String strReference = uri.getValue();
			if (strReference.equals(""))
				return new XMLSignatureInput(domDocument);
			
			NodeList nl = domDocument.getElementsByTagName("*");
			if (nl == null)
			{
				return null;
			}

			Element domResult = null;
			for (int i = 0; i < nl.getLength(); i++)
			{
				Element domCandidate = (Element)nl.item(i);
				Attr attr = domCandidate.getAttributeNodeNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "Id");
				if (attr != null || (attr = domCandidate.getAttributeNode("Id")) != null || (attr = domCandidate.getAttributeNode("ID")) != null || (attr = domCandidate.getAttributeNode("AssertionID")) != null)
				{
					String strCandidateID = "#" + attr.getValue();
					if (strCandidateID.equals(strReference))
					{
						domResult = domCandidate;
						break;
					}
				}
			}
			// When nothing matches, domResult stays null and is wrapped as it is.
			return new XMLSignatureInput(domResult);
		}
	
		/**
		 * Claims only same-document fragment references such as "#urn:uuid:..."; a null attribute
		 * is rejected.
		 */
		public boolean engineCanResolve(Attr uri, String BaseURI) 
		{
			return (uri != null && uri.getNodeValue().startsWith("#"));
		}
	
	}
}
