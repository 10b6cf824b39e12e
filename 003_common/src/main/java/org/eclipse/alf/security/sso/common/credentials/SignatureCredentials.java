/*
 * Holds X.509 signing credentials, either read from a Java key store file or supplied directly,
 * and uses them to add a WS-Security XML signature over the Body of a SOAP envelope. The caller
 * sets the key store location, type, passwords and alias first. loadKeyStore then opens the file
 * once and keeps the store, and checkKey reads the private key and certificate chain under the
 * alias. The certificate accessors and getSignKey run checkKey lazily until the cached flag is
 * set. setSignatureKeyAndCerts fills the key, the chain and an in-memory store directly and marks
 * them cached. Two static maps translate the key identifier enum to and from its string names, and
 * sign turns the identifier into a WSS4J reference type.
 */
package org.eclipse.alf.security.sso.common.credentials;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.impl.builder.StAXSOAPModelBuilder;
import org.apache.log4j.Logger;
import org.apache.ws.security.SOAPConstants;
import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSEncryptionPart;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.CredentialException;
import org.apache.ws.security.components.crypto.Merlin;
import org.apache.ws.security.message.WSSecHeader;
import org.apache.ws.security.message.WSSecSignature;
import org.apache.ws.security.util.WSSecurityUtil;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.util.StringHelper;
import org.eclipse.alf.security.sso.common.util.XMLHelper;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.SecurityToken;
import org.w3c.dom.Document;

/**
 * Cloning and copying share the key store and private key objects with the source, but each copy
 * gets its own provider clone and its own certificate array.
 */
public class SignatureCredentials extends AbstractAuthnCredentials implements IAuthnCredentials, Cloneable, Serializable {

    private static final long serialVersionUID = 7498656099294784934L;
    private static final Logger log = Logger.getLogger(SignatureCredentials.class);

    public static final String CREDENTIALS_TYPE = "XMLDigitalSignature";

    /**
     * Filled by loadKeyStore, by setSignatureKeyAndCerts or by setKeyStore. Once it is non-null,
     * loadKeyStore returns it without reading the file again, and sign passes it to WSS4J as it
     * stands.
     */
    private KeyStore keyStore = null;

    private String keystoreType = null;
    private String keystoreFile = null;
    private String keystorePassword = null;

    private String keyAlias = null;
    /**
     * When this is null, checkKey and sign fall back to keystorePassword to unlock the private
     * key.
     */
    private String keyPassword = null;

    private String sigParts = null;
    private KeyIdentifier keyIdentifier = null;

    /**
     * Set once checkKey has read the store or setSignatureKeyAndCerts has run. Until then, every
     * certificate or key getter calls checkKey again.
     */
    private boolean cached = false;
    private PrivateKey key = null;
    private Provider provider = null;
    private X509Certificate[] certs = null;

    public static final String DIRECT_REFERENCE = "DirectReference";
    public static final String ISSUER_SERIAL = "IssuerSerial";
    public static final String X509_KEY_IDENTIFIER = "X509KeyIdentifier";
    public static final String SKI_KEY_IDENTIFIER = "SKIKeyIdentifier";
    public static final String EMBEDDED_KEYNAME = "EmbeddedKeyName";
    public static final String THUMBPRINT = "Thumbprint";

    public enum KeyIdentifier {
        DirectReference, IssuerSerial, X509KeyIdentifier, SKIKeyIdentifier, EmbeddedKeyName, Thumbprint
    }

    /**
     * The two maps are inverses, and each enum constant pairs with the string constant spelled the
     * same way. A name from configuration therefore round-trips through setKeyIdentifier(String)
     * and getKeyIdentifierAsString.
     */
    protected static Map<KeyIdentifier,String> keyIdentifierToStringMap = new HashMap<KeyIdentifier, String>();
    protected static Map<String, KeyIdentifier> stringToKeyIdentifierMap;
    static {
        keyIdentifierToStringMap.put(KeyIdentifier.DirectReference, DIRECT_REFERENCE);
        keyIdentifierToStringMap.put(KeyIdentifier.IssuerSerial, ISSUER_SERIAL);
        keyIdentifierToStringMap.put(KeyIdentifier.X509KeyIdentifier, X509_KEY_IDENTIFIER);
        keyIdentifierToStringMap.put(KeyIdentifier.SKIKeyIdentifier, SKI_KEY_IDENTIFIER);
        keyIdentifierToStringMap.put(KeyIdentifier.EmbeddedKeyName, EMBEDDED_KEYNAME);
        keyIdentifierToStringMap.put(KeyIdentifier.Thumbprint, THUMBPRINT);
        stringToKeyIdentifierMap = new HashMap<String, KeyIdentifier>();
        stringToKeyIdentifierMap.put(DIRECT_REFERENCE, KeyIdentifier.DirectReference);
        stringToKeyIdentifierMap.put(ISSUER_SERIAL, KeyIdentifier.IssuerSerial);
        stringToKeyIdentifierMap.put(X509_KEY_IDENTIFIER, KeyIdentifier.X509KeyIdentifier);
        stringToKeyIdentifierMap.put(SKI_KEY_IDENTIFIER, KeyIdentifier.SKIKeyIdentifier);
        stringToKeyIdentifierMap.put(EMBEDDED_KEYNAME, KeyIdentifier.EmbeddedKeyName);
        stringToKeyIdentifierMap.put(THUMBPRINT, KeyIdentifier.Thumbprint);
    }

    public SignatureCredentials() {
        super();
    }

    /**
     * The key store and private key are shared by reference with other. The provider is cloned and
     * the certificate array is copied, but the certificates in it are the same objects.
     */
    public SignatureCredentials(SignatureCredentials other) {
        super(other);
        keyStore = other.keyStore;
        keystoreType = other.keystoreType;
        keystoreFile = other.keystoreFile;
        keystorePassword = other.keystorePassword;
        keyAlias = other.keyAlias;
        keyPassword = other.keyPassword;
        sigParts = other.sigParts;
        keyIdentifier = other.keyIdentifier;
        cached = other.cached;
        key = other.key;
        if (other.provider != null) {
            provider = (Provider)other.provider.clone();
        } else {
            provider = other.provider;
        }
        if (other.certs != null) {
            certs = other.certs.clone();
        } else {
            certs = other.certs;
        }
    }

    /**
     * A null argument or one of another credentials type is ignored, and this object is returned
     * unchanged. Otherwise everything is cleared first, so no field of the old state survives, and
     * then the fields are copied as in the copy constructor.
     */
    public IAuthnCredentials copyFrom(IAuthnCredentials other) {
        if (other != null && other instanceof SignatureCredentials) {
            SignatureCredentials otherSignatureCredentials = (SignatureCredentials)other;
            reset();
            super.copyFrom(other);
            keyStore = otherSignatureCredentials.keyStore;
            keystoreType = otherSignatureCredentials.keystoreType;
            keystoreFile = otherSignatureCredentials.keystoreFile;
            keystorePassword = otherSignatureCredentials.keystorePassword;
            keyAlias = otherSignatureCredentials.keyAlias;
            keyPassword = otherSignatureCredentials.keyPassword;
            sigParts = otherSignatureCredentials.sigParts;
            keyIdentifier = otherSignatureCredentials.keyIdentifier;
            cached = otherSignatureCredentials.cached;
            key = otherSignatureCredentials.key;
            if (otherSignatureCredentials.provider != null) {
                provider = (Provider)otherSignatureCredentials.provider.clone();
            } else {
                provider = otherSignatureCredentials.provider;
            }
            if (otherSignatureCredentials.certs != null) {
                certs = otherSignatureCredentials.certs.clone();
            } else {
                certs = otherSignatureCredentials.certs;
            }
        }
        return this;
    }

    @Override
    public IAuthnCredentials reset() {
        // Clears the parent's state and then every field here, including cached, so the next
        // certificate or key getter goes back through checkKey.
        super.reset();
        keyStore = null;
        keystoreType = null;
        keystoreFile = null;
        keystorePassword = null;
        keyAlias = null;
        keyPassword = null;
        sigParts = null;
        keyIdentifier = null;
        cached = false;
        key = null;
        provider = null;
        certs = null;
        return this;
    }

    @Override
    public String getType() {
        return CREDENTIALS_TYPE;
    }

    /**
     * The subject DN comes from the first certificate of the chain, which is the entry's own
     * certificate in key store order. The result is null when no chain could be loaded.
     */
    @Override
    public String getSubjectName() {
        if (!cached) {
            checkKey();
        }
        if (certs != null && certs.length > 0) {
            return certs[0].getSubjectDN().getName();
        }
        return null;
    }

    public void setProvider(Provider provider) {
        this.provider = provider;
    }

    /**
     * A blank name clears the provider. Otherwise the provider is looked up among those installed
     * in the JVM, and Security.getProvider yields null for an unknown name.
     */
    public void setProvider(String provider) {
        if (StringHelper.isBlank(provider)) {
            this.provider = null;
        } else {
            this.provider = Security.getProvider(provider);
        }
    }

    public X509Certificate getSignatureCertificate() {
        if (!cached) {
            checkKey();
        }
        if (certs != null && certs.length > 0) {
            return certs[0];
        }
        return null;
    }

    /**
     * A null key, a null array or an empty array leaves every field unchanged. So does an array
     * holding only nulls.
     */
    public void setSignatureKeyAndCerts(PrivateKey privateKey, X509Certificate[] newCerts) {
        if (privateKey == null || newCerts == null || newCerts.length <= 0) {
            return;
        }
        // Null entries are dropped while order is kept. For example, {null, c1, null, c2} becomes
        // the chain {c1, c2}.
        ArrayList<X509Certificate> al = new ArrayList<X509Certificate>();
        for (int i=0; i<newCerts.length; i++) {
            if (newCerts[i] != null) {
                al.add(newCerts[i]);
            }
        }
        if (al.size() == 0) {
            return;
        }
        key = privateKey;
        certs = new X509Certificate[al.size()];
        for (int i=0; i<al.size(); i++) {
            certs[i] = al.get(i);
        }
        try {
            keystorePassword = "changeit";
            keystoreType = "JKS";

            keyAlias = "default";
            keyPassword = "";

            // An in-memory store of type JKS is created by loading from a null stream, which
            // starts it empty. The key entry is then stored under the alias with an empty key
            // password, and keyPassword then holds that empty string.
            keyStore = KeyStore.getInstance(keystoreType);
            keyStore.load(null, keystorePassword.toCharArray());

            keyStore.setCertificateEntry(keyAlias, certs[0]);
            // A key store alias holds only one entry, so this key entry replaces the certificate
            // entry written under the same alias on the line before.
            keyStore.setKeyEntry(keyAlias, key, keyPassword.toCharArray(), certs);
        } catch (Throwable t) {
        }
        // The key and chain are already assigned above, so they count as cached even if building
        // the in-memory store threw.
        cached = true;
    }

    public void setSignatureKeyAndCerts(PrivateKey key, X509Certificate cert) {
        if (key == null || cert == null) {
            return;
        }
        setSignatureKeyAndCerts(key, new X509Certificate[] {cert});
    }

    /**
     * Returns a copy of the cached array, so changes by the caller do not reach the credentials.
     * getCerts hands out the field itself.
     */
    public X509Certificate[] getSignatureCertificateChain() {
        if (!cached) {
            checkKey();
        }
        if (certs != null && certs.length > 0) {
            return certs.clone();
        }
        return null;
    }

    /**
     * True whenever at least one certificate is present, including a single self-standing
     * certificate. False when nothing could be loaded.
     */
    public boolean isSignatureCertificateChained() {
        if (!cached) {
            checkKey();
        }
        if (certs != null && certs.length > 0) {
            return true;
        }
        return false;
    }

    /**
     * Only the first certificate is checked, against the current time. A certificate that is not
     * yet valid also counts as expired, and having no certificate counts as not expired.
     */
    public boolean isExpired() {
        if (!cached) {
            checkKey();
        }
        if (certs != null && certs.length > 0) {
            try {
                certs[0].checkValidity();
                return false;
            } catch (CertificateExpiredException e) {
                return true;
            } catch (CertificateNotYetValidException e) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the X.509 version number of the first certificate, or -1 when there is no chain.
     */
    public int getSignatureCertificateVersion() {
        if (!cached) {
            checkKey();
        }
        if (certs != null && certs.length > 0) {
            return certs[0].getVersion();
        }
        return -1;
    }

    /**
     * Returns the previously loaded or assigned store if one exists. Otherwise a store is read
     * from keystoreFile, using the platform default type when keystoreType is blank.
     */
    public KeyStore loadKeyStore() {
        if (keyStore != null) {
            return keyStore;
        }

        String ksType = KeyStore.getDefaultType();
        if (StringHelper.isNotBlank(getKeystoreType())) {
            ksType = getKeystoreType();
        }

        if (StringHelper.isBlank(getKeystoreFile())) {
            return null;
        }

        // The file is not opened unless an alias is set, because checkKey has nothing to look up
        // without one.
        if (StringHelper.isBlank(getKeyAlias())) {
            return null;
        }

        String ksFilepath = getKeystoreFile();
        File ksFile = new File(ksFilepath);
        // A missing or unreadable file yields null rather than an exception. So do an unknown
        // store type and a load failure.
        if (!ksFile.exists() || !ksFile.canRead()) {
            return null;
        }

        KeyStore ks = null;
        try {
            ks = KeyStore.getInstance(ksType);
        } catch (KeyStoreException e) {
            return null;
        }
        if (ks == null) {
            return null;
        }

        InputStream ksInputStream = null;
        try {
            ksInputStream = new FileInputStream(ksFile);
        } catch (FileNotFoundException e) {
            return null;
        }

        try {
            ks.load(ksInputStream, getKeystorePassword().toCharArray());
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (CertificateException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            // The stream is closed whether or not load succeeded, and a failure to close is
            // ignored.
            try {
                ksInputStream.close();
            } catch (IOException e) {
            }
        }

        // Only a successful load is kept. Every null return above leaves keyStore unset, so the
        // next call tries the file again.
        keyStore = ks;
        return ks;
    }

    /**
     * Returns true after reading the entry, even if the alias held no private key or no chain. In
     * that case key or certs keep their previous values, which is null on a fresh object.
     */
    public boolean checkKey() {
        KeyStore ks = loadKeyStore();
        if (ks == null) {
            return false;
        }
        try {
            String keyPass;
            // A null keyPassword falls back to the store password, but an empty string is used as
            // given.
            if (getKeyPassword() != null) {
                keyPass = getKeyPassword();
            } else {
                keyPass = getKeystorePassword();
            }
            Key k = ks.getKey(getKeyAlias(), keyPass.toCharArray());
            // An entry that is not a private key, such as a secret key, leaves key untouched.
            if (k instanceof PrivateKey) {
                key = (PrivateKey) k;
            }

            Certificate[] certChain = ks.getCertificateChain(getKeyAlias());
            // Non-X.509 certificates in the chain are skipped. An alias without a chain leaves
            // certs as it was.
            if (certChain != null && certChain.length > 0) {
                ArrayList<X509Certificate> certsClone = new ArrayList<X509Certificate>();
                for (Certificate c : certChain) {
                    if (c instanceof X509Certificate) {
                        certsClone.add((X509Certificate)c);
                    }
                }
                certs = new X509Certificate[certsClone.size()];
                for (int i=0; i<certsClone.size(); i++) {
                    certs[i] = certsClone.get(i);
                }
            }
            // Set only when no exception was thrown. On failure, cached stays false and the next
            // getter retries checkKey.
            cached = true;
        } catch (NoSuchAlgorithmException e) {
            return false;
        } catch (UnrecoverableKeyException e) {
            return false;
        } catch (KeyStoreException e) {
            return false;
        }
        return true;
    }

    public String getSignatureSigParts() {
        return sigParts;
    }

    public void setSignatureSigParts(String signatureSigParts) {
        sigParts = signatureSigParts;
    }

    public void setKeyIdentifier(KeyIdentifier keyIdentifier) {
        this.keyIdentifier = keyIdentifier;
    }

    /**
     * A blank name, or one not in the map, leaves the current identifier in place instead of
     * clearing it.
     */
    public void setKeyIdentifier(String keyIdentifier) {
        if (StringHelper.isNotBlank(keyIdentifier) && stringToKeyIdentifierMap.containsKey(keyIdentifier)) {
            this.keyIdentifier = stringToKeyIdentifierMap.get(keyIdentifier);
        }
    }

    public String getKeyIdentifierAsString() {
        if (keyIdentifier != null) {
            return keyIdentifierToStringMap.get(keyIdentifier);
        }
        return null;
    }

    public PrivateKey getSignKey() {
        if (!cached) {
            checkKey();
        }
        return key;
    }

    @Override
    public OMElement toOMElement() {
        return null;
    }

    @Override
    public IAuthnCredentials fromOMElement(OMElement el) throws SSOException {
        throw new SSOException("Not supported");
    }

    @Override
    public SecurityToken toSecurityToken() {
        return null;
    }

    @Override
    public IAuthnCredentials fromSecurityToken(org.eclipse.alf.security.sso.common.ws.model.security.secext.token.SecurityToken securityToken) throws SSOException {
        throw new SSOException("Not supported");
    }

    /**
     * Signs the SOAP Body and returns a new envelope built from the signed document. A null
     * envelope yields null, and failures in crypto setup, DOM conversion or signing are logged and
     * rethrown as SSOException.
     */
    public SOAPEnvelope sign(SOAPEnvelope soapEnvelope) throws SSOException {

        if (soapEnvelope == null) {
            return null;
        }

        WSSecSignature sign = new WSSecSignature();
        // The alias selects the signing entry, and the password falls back to the store password
        // as in checkKey.
        sign.setUserInfo(getKeyAlias(), getKeyPassword() != null ? getKeyPassword() : getKeystorePassword());
        sign.setKeyIdentifierType(toWSSKeyIdentifierType(keyIdentifier));

        // Merlin is built from empty properties, so it loads no store of its own; the key store is
        // supplied explicitly on the next lines.
        Properties p = new Properties();
        Merlin crypto;
        try {
            crypto = new Merlin(p);
        } catch (CredentialException e) {
            log.error("Error creating crypto", e);
            throw new SSOException("Error creating crypto", e);
        } catch (IOException e) {
            log.error("Error creating crypto", e);
            throw new SSOException("Error creating crypto", e);
        }
        crypto.setKeyStore(getKeyStore());
        
        Document doc = null;
        try {
            // The envelope is turned into DOM and its owning document is taken, because WSS4J
            // signs a whole DOM document.
            doc = XMLHelper.toDOM(soapEnvelope).getOwnerDocument();
        } catch (SSOException e) {
            log.error("Error converting to DOM", e);
            throw new SSOException("Error converting to DOM", e);
        }
        
        SOAPConstants soapConstants = WSSecurityUtil.getSOAPConstants(doc.getDocumentElement());
        // The part list holds only the Body element of the envelope's SOAP version, so headers are
        // left unsigned.
        Vector parts = new Vector();
        WSEncryptionPart encP = new WSEncryptionPart(soapConstants.getBodyQName().getLocalPart(), soapConstants.getEnvelopeURI(), "");
        parts.add(encP);
        sign.setParts(parts);
        
        WSSecHeader secHeader = new WSSecHeader();
        // A wsse:Security header is added to the document before build, which places the signature
        // inside it.
        secHeader.insertSecurityHeader(doc);

        Document signedDoc = null;
        try {
            signedDoc = sign.build(doc, crypto, secHeader);
        } catch (WSSecurityException e) {
            log.error("Error signing message", e);
            throw new SSOException("Error signing message", e);
        }

        // The signed DOM is converted back to Axiom and read through a StAX builder, so the caller
        // gets a fresh SOAPEnvelope rather than the one passed in.
        OMElement signedSOAPEnvelopeAsOM = XMLHelper.toOM(signedDoc.getDocumentElement());
        StAXSOAPModelBuilder stAXSOAPModelBuilder = new StAXSOAPModelBuilder(signedSOAPEnvelopeAsOM.getXMLStreamReader(), null);
        return stAXSOAPModelBuilder.getSOAPEnvelope();
    }

    /**
     * @return the WSS4J key identifier type of the certificate reference; a direct reference when
     *         none is set
     */
    private static int toWSSKeyIdentifierType(KeyIdentifier keyIdentifier) {
        if (keyIdentifier == null) {
            return WSConstants.BST_DIRECT_REFERENCE;
        }
        // DirectReference has no case of its own and is handled by the default branch.
        switch (keyIdentifier) {
            case IssuerSerial: return WSConstants.ISSUER_SERIAL;
            case X509KeyIdentifier: return WSConstants.X509_KEY_IDENTIFIER;
            case SKIKeyIdentifier: return WSConstants.SKI_KEY_IDENTIFIER;
            case EmbeddedKeyName: return WSConstants.EMBEDDED_KEYNAME;
            case Thumbprint: return WSConstants.THUMBPRINT_IDENTIFIER;
            default: return WSConstants.BST_DIRECT_REFERENCE;
        }
    }

    @Override
    public String toString() {
        // Lists only the fields that are set, one per line, and prints the store password as
        // asterisks. The key password is never printed.
        StringBuilder sb = new StringBuilder();
        boolean printedSomething = false;
        if (keystoreFile != null) {
            sb.append("keystoreFile=" + keystoreFile + "\n");
            printedSomething = true;
        }
        if (keystoreType != null) {
            sb.append("keystoreType=" + keystoreType + "\n");
            printedSomething = true;
        }
        if (keystorePassword != null) {
            sb.append("keystorePassword=******\n");
            printedSomething = true;
        }
        if (keyAlias != null) {
            sb.append("keyAlias=" + keyAlias + "\n");
            printedSomething = true;
        }
        if (keyIdentifier != null) {
            sb.append("signatureKeyIdentifier=" + keyIdentifierToStringMap.get(keyIdentifier) + "\n");
            printedSomething = true;
        }
        if (cached) {
            sb.append("cached=true");
            if (key != null) {
                sb.append("key=" + key.getAlgorithm() + "\n");
            }
            if (certs != null && certs.length > 0) {
                sb.append("X509: \"");
                // cached is true on this path, so getSubjectName will not call checkKey from
                // inside toString.
                sb.append(getSubjectName());
                sb.append("\"\n");
                sb.append(certs[0].toString());
            }
        } else if (printedSomething) {
            sb.append("cached=false");
        }
        return sb.toString();
    }

    public String toStringForLog() {
        return toString();
    }

    @Override
    public int hashCode() {
        // The hash is derived from the printed form, so any change to a printed field, or a lazy
        // load that sets cached, changes the hash.
        return toString().hashCode();
    }

    @Override
    public String toXMLString() {
        return null;
    }

    @Override
    public Object clone() {
        // Delegates to the copy constructor, so a clone shares the key store and key with this
        // object as described there.
        return new SignatureCredentials(this);
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }
    public void setKeyStore(KeyStore keyStore) {
        this.keyStore = keyStore;
    }
    public String getKeystoreType() {
        return keystoreType;
    }
    public void setKeystoreType(String keystoreType) {
        this.keystoreType = keystoreType;
    }
    public String getKeystoreFile() {
        return keystoreFile;
    }
    public void setKeystoreFile(String keystoreFile) {
        this.keystoreFile = keystoreFile;
    }
    public String getKeystorePassword() {
        return keystorePassword;
    }
    public void setKeystorePassword(String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }
    public String getKeyAlias() {
        return keyAlias;
    }
    public void setKeyAlias(String keyAlias) {
        this.keyAlias = keyAlias;
    }
    public String getKeyPassword() {
        return keyPassword;
    }
    public void setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
    }
    public String getSigParts() {
        return sigParts;
    }
    public void setSigParts(String sigParts) {
        this.sigParts = sigParts;
    }
    public KeyIdentifier getKeyIdentifier() {
        return keyIdentifier;
    }
    /**
     * Returns the field directly without triggering checkKey, unlike getSignKey.
     */
    public PrivateKey getKey() {
        return key;
    }
    public void setKey(PrivateKey key) {
        this.key = key;
    }
    public Provider getProvider() {
        return provider;
    }
    /**
     * Returns the cached array itself, possibly null, without triggering checkKey.
     */
    public X509Certificate[] getCerts() {
        return certs;
    }
    public void setCerts(X509Certificate[] certs) {
        this.certs = certs;
    }
}
