/*
 * Builds credential objects of each supported kind in one of two ways. Some are built directly
 * from values such as a username and password, certificates, tokens or key material. Others are
 * built by recognising the kind of an incoming XML element, XML string or security token. XML
 * strings are parsed into an element by toOM and then go through the same element dispatch, and
 * createCredentials picks one of these paths by the runtime type of its argument. Every parsing
 * path reports failure by logging and returning null rather than throwing, and the single shared
 * instance holds no state of its own.
 */
package org.eclipse.alf.security.sso.common.credentials;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertPath;
import java.security.cert.X509Certificate;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.token.OTPToken;
import org.eclipse.alf.security.sso.common.token.SSOToken;
import org.eclipse.alf.security.sso.common.util.StringHelper;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.SecurityToken;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.UsernameToken;

/**
 * Factory class for credentials.
 *
 */
public class AuthnCredentialsFactory
{
    private static final Logger log = Logger.getLogger(AuthnCredentialsFactory.class);

    /**
     * Created eagerly when the class loads; the factory keeps no per-call state, so one instance
     * serves all callers.
     */
    private static AuthnCredentialsFactory instance = new AuthnCredentialsFactory();

    public static AuthnCredentialsFactory getInstance()
    {
        return instance;
    }

    /**
     * Parses an XML string into an Axiom document element. Any XMLStreamException or other
     * Exception, including malformed XML, yields null, which createFromOMElement then turns into a
     * null result.
     */
    private static OMElement toOM(String xmlString)
    {
        try
        {
            final ByteArrayInputStream is = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));
            XMLInputFactory xmlInputFactory = null;
            try
            {
                xmlInputFactory = XMLInputFactory.newInstance();
            }
            catch (final FactoryConfigurationError e)
            {
                // FactoryConfigurationError is an Error, not an Exception, so rethrowing it here
                // lets it escape the catch blocks below and reach the caller.
                throw e;
            }

            // credentials XML comes from outside: no DTDs or external entities
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

            // The StAX reader is built from the factory configured just above, so the DTD and
            // external-entity settings apply to this parse.
            final StAXOMBuilder builder = new StAXOMBuilder(xmlInputFactory.createXMLStreamReader(is));

            return builder.getDocumentElement();
        }
        catch (final XMLStreamException e)
        {
            return null;
        }
        catch (final Exception e)
        {
            return null;
        }
    }

    /**
     * The no-argument create methods return empty objects meant to be filled by fromOMElement or
     * fromSecurityToken, as createFromOMElement and createFromSecurityToken do.
     */
    public UsernamePasswordCredentials createUsernamePasswordCredentials()
    {
        return new UsernamePasswordCredentials(null, null);
    }

    public UsernamePasswordCredentials createUsernamePasswordCredentials(final String username)
    {
        return new UsernamePasswordCredentials(username, null);
    }

    public UsernamePasswordCredentials createUsernamePasswordCredentials(final String username, final String password)
    {
        return new UsernamePasswordCredentials(username, password);
    }

    public NTLMCredentials createNTLMCredentials()
    {
        return new NTLMCredentials(null, null);
    }

    public NTLMCredentials createNTLMCredentials(final String domain, final String username)
    {
        return new NTLMCredentials(domain, username);
    }

    public EndorsedPrincipalCredentials createEndorsedPrincipalCredentials()
    {
        return new EndorsedPrincipalCredentials(null, null);
    }

    /**
     * The endorsing credentials are stored by the constructor without copying, so later changes to
     * that object show through; no password is set.
     */
    public EndorsedPrincipalCredentials createEndorsedPrincipalCredentials(final String username,
                    final IAuthnCredentials endorsingCredentials)
    {
        return new EndorsedPrincipalCredentials(username, endorsingCredentials);
    }

    public SSOTokenCredentials createSSOTokenCredentials()
    {
        return new SSOTokenCredentials();
    }

    public SSOTokenCredentials createSSOTokenCredentials(SSOToken ssoToken)
    {
        return new SSOTokenCredentials(ssoToken);
    }

    public OTPTokenCredentials createOTPTokenCredentials()
    {
        return new OTPTokenCredentials();
    }

    public OTPTokenCredentials createOTPTokenCredentials(OTPToken otpToken)
    {
        return new OTPTokenCredentials(otpToken);
    }
    
    public OTPTokenCredentials createOTPTokenCredentials(String otpTokenValue)
    {
        return new OTPTokenCredentials(otpTokenValue);
    }
    
    
    
    public X509Credentials createX509Credentials()
    {
        return new X509Credentials();
    }

    public X509Credentials createX509Credentials(X509Certificate cert)
    {
        return new X509Credentials(cert);
    }
    
    public X509Credentials createX509Credentials(X509Certificate[] certs)
    {
        return new X509Credentials(certs);
    }

    public X509Credentials createX509Credentials(CertPath certPath)
    {
        return new X509Credentials(certPath);
    }

    /**
     * Dispatches on the shape of the element. The username-token check comes first, and its more
     * specific variants are tried inside it: NTLM, then endorsed principal, falling back to plain
     * username/password. Only if the element is not a username token are X509, SSO token and OTP
     * token tried, in that order. A null element, an unrecognised element or a parse failure
     * returns null.
     */
    public IAuthnCredentials createFromOMElement(OMElement el)
    {
        if (el == null)
        {
            return null;
        }

        if (UsernamePasswordCredentials.isCompatibleElement(el))
        {
            // The specific checks must precede the generic one: an endorsed-principal element also
            // passes the username-token check, and parsing it there would produce a plain
            // UsernamePasswordCredentials instead.
            if (NTLMCredentials.isCompatibleElement(el))
            {
                NTLMCredentials ntlmCredentials = createNTLMCredentials();
                try
                {
                    ntlmCredentials.fromOMElement(el);
                    return ntlmCredentials;
                }
                catch (SSOException e)
                {
                    // Each parse failure is logged and turned into null, so callers can't tell a
                    // malformed NTLM element from an unrecognised one.
                    log.error("Error parsing NTLM credentials", e);
                    return null;
                }
            }
            else if (EndorsedPrincipalCredentials.isCompatibleElement(el))
            {
                EndorsedPrincipalCredentials endorsedPrincipalCredentials = createEndorsedPrincipalCredentials();
                try
                {
                    endorsedPrincipalCredentials.fromOMElement(el);
                    return endorsedPrincipalCredentials;
                }
                catch (SSOException e)
                {
                    log.error("Error parsing Endorsed Principal credentials", e);
                    return null;
                }
            }

            // Reached only when neither NTLM nor endorsed-principal matched.
            UsernamePasswordCredentials usernamePasswordCredentials = createUsernamePasswordCredentials();
            try
            {
                usernamePasswordCredentials.fromOMElement(el);
                return usernamePasswordCredentials;
            }
            catch (SSOException e)
            {
                log.error("Error parsing UsernameToken credentials", e);
                return null;
            }

        }
        else if (X509Credentials.isCompatibleElement(el))
        {
            // X509 is tried before SSO and OTP tokens; an element accepted by more than one check
            // is parsed as the first.
            X509Credentials x509Credentials = createX509Credentials();
            try
            {
                x509Credentials.fromOMElement(el);
                return x509Credentials;
            }
            catch (SSOException e)
            {
                log.error("Error parsing X509 credentials", e);
                return null;
            }
        }
        else if (SSOTokenCredentials.isCompatibleElement(el))
        {
            SSOTokenCredentials ssoTokenCredentials = createSSOTokenCredentials();
            try
            {
            	ssoTokenCredentials.fromOMElement(el);
                return ssoTokenCredentials;
            }
            catch (SSOException e)
            {
                log.error("Error parsing SSO token credentials", e);
                return null;
            }
        }
        else if (OTPTokenCredentials.isCompatibleElement(el))
        {
            OTPTokenCredentials otpTokenCredentials = createOTPTokenCredentials();
            try
            {
            	otpTokenCredentials.fromOMElement(el);
                return otpTokenCredentials;
            }
            catch (SSOException e)
            {
                log.error("Error parsing OTP token credentials", e);
                return null;
            }
        }

        return null;
    }

    /**
     * Null or blank input returns null before parsing. Surrounding whitespace is trimmed so blanks
     * before the root element don't reach the parser. A parse failure in toOM gives a null element
     * and so a null result.
     */
    public IAuthnCredentials createFromXMLString(String xmlString)
    {
        if (StringHelper.isBlank(xmlString))
        {
            return null;
        }
        xmlString = xmlString.trim();

        OMElement el = toOM(xmlString);
        return createFromOMElement(el);
    }

    /**
     * Mirrors createFromOMElement for an already parsed security token. A UsernameToken instance
     * is narrowed to NTLM, endorsed principal or plain username/password, and other tokens are
     * tried as X509, SSO token and OTP token. A parse failure logs the error and returns null, as
     * does a token that no branch accepts.
     */
    public IAuthnCredentials createFromSecurityToken(SecurityToken securityToken)
    {
        // The type is tested with instanceof here, so a null token skips the username branch and
        // is passed on to the later compatibility checks.
        if (securityToken instanceof UsernameToken)
        {
            if (NTLMCredentials.isCompatibleSecurityToken(securityToken))
            {
                NTLMCredentials ntlmCredentials = createNTLMCredentials();
                try
                {
                    ntlmCredentials.fromSecurityToken(securityToken);
                    return ntlmCredentials;
                }
                catch (SSOException e)
                {
                    log.error("Error parsing NTLM credentials", e);
                    return null;
                }
            }
            else if (EndorsedPrincipalCredentials.isCompatibleSecurityToken(securityToken))
            {
                EndorsedPrincipalCredentials endorsedPrincipalCredentials = createEndorsedPrincipalCredentials();
                try
                {
                    endorsedPrincipalCredentials.fromSecurityToken(securityToken);
                    return endorsedPrincipalCredentials;
                }
                catch (SSOException e)
                {
                    log.error("Error parsing Endorsed Principal credentials", e);
                    return null;
                }
            }

            UsernamePasswordCredentials usernamePasswordCredentials = createUsernamePasswordCredentials();
            try
            {
                usernamePasswordCredentials.fromSecurityToken(securityToken);
                return usernamePasswordCredentials;
            }
            catch (SSOException e)
            {
                log.error("Error parsing UsernameToken credentials", e);
                return null;
            }
        }
        else if (X509Credentials.isCompatibleWSModelObject(securityToken))
        {
            X509Credentials x509CertificateCredentials = createX509Credentials();
            try
            {
                x509CertificateCredentials.fromSecurityToken(securityToken);
                return x509CertificateCredentials;
            }
            catch (SSOException e)
            {
                log.error("Error parsing X509 credentials", e);
                return null;
            }
        }
        else if (SSOTokenCredentials.isCompatibleSecurityToken(securityToken))
        {
            SSOTokenCredentials ssoTokenCredentials = createSSOTokenCredentials();
            try
            {
                ssoTokenCredentials.fromSecurityToken(securityToken);
                return ssoTokenCredentials;
            }
            catch (SSOException e)
            {
                log.error("Error parsing SSO token credentials", e);
                return null;
            }
        }
        else if (OTPTokenCredentials.isCompatibleSecurityToken(securityToken))
        {
            OTPTokenCredentials otpTokenCredentials = createOTPTokenCredentials();
            try
            {
                otpTokenCredentials.fromSecurityToken(securityToken);
                return otpTokenCredentials;
            }
            catch (SSOException e)
            {
                log.error("Error parsing OTP token credentials", e);
                return null;
            }
        }

        return null;
    }

    public SignatureCredentials createSignatureCredentials()
    {
        return new SignatureCredentials();
    }

    /**
     * The three values are set one by one with no check in this method; whether the alias exists
     * in the key store is not tested here.
     */
    public SignatureCredentials createSignatureCredentials(KeyStore keyStore, String keyAlias, String keyPassword)
    {
        SignatureCredentials sigCredentials= new SignatureCredentials();
        sigCredentials.setKeyStore(keyStore);
        sigCredentials.setKeyAlias(keyAlias);
        sigCredentials.setKeyPassword(keyPassword);
        return sigCredentials;
    }
    
    public SignatureCredentials createSignatureCredentials(PrivateKey key, X509Certificate cert)
    {
        SignatureCredentials sigCredentials = new SignatureCredentials();
        sigCredentials.setSignatureKeyAndCerts(key, cert);
        return sigCredentials;
    }

    /**
     * Used by createCredentials so that a new object is returned rather than the argument itself.
     */
    public SignatureCredentials createSignatureCredentials(SignatureCredentials signatureCredentials)
    {
        return new SignatureCredentials(signatureCredentials);
    }

    /**
     * Chooses a creation path by the runtime type of obj and returns the first match: SSO token,
     * single certificate, OTP token, certificate array, CertPath, XML element, string, security
     * token, then signature credentials. A String is always treated as XML to parse, such as a
     * serialized UsernameToken, and never as a bare username. A null obj or any other type returns
     * null.
     */
    public IAuthnCredentials createCredentials(Object obj)
    {
        if (obj == null)
        {
            return null;
        }

        if (obj instanceof SSOToken)
        {
        	return createSSOTokenCredentials((SSOToken)obj);
        }
        if (obj instanceof X509Certificate)
        {
        	return createX509Credentials((X509Certificate)obj);
        }
        
        if (obj instanceof OTPToken)
        {
        	return createOTPTokenCredentials((OTPToken)obj);
        }
        
        if (obj instanceof X509Certificate[])
        {
            return createX509Credentials((X509Certificate[])obj);
        }
        if (obj instanceof X509Certificate)
        {
            return createX509Credentials((X509Certificate)obj);
        }
        if (obj instanceof CertPath)
        {
            return createX509Credentials((CertPath)obj);
        }
        
        if (obj instanceof OMElement)
        {
            return createFromOMElement((OMElement)obj);
        }
        
        // Strings go through createFromXMLString, so blank strings give null and non-XML text
        // gives null after a failed parse.
        if (obj instanceof String)
        {
            return createFromXMLString((String)obj);
        }
        
        if (obj instanceof SecurityToken)
        {
            return createFromSecurityToken((SecurityToken)obj);
        }
        
        if (obj instanceof SignatureCredentials)
        {
            return createSignatureCredentials((SignatureCredentials)obj);
        }

        return null;
    }
}
