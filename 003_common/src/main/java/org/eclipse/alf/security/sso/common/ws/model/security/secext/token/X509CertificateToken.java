/*
 * Holds an X.509 certificate chain and converts it to and from a wsse:BinarySecurityToken through
 * BinarySecurityToken. Reading accepts five value types. The three single-certificate types decode
 * one certificate, PKCS7 decodes a PKCS7 cert path, and X509PKIPathv1 decodes a path in the
 * factory's default cert path encoding. Writing picks the value type from the chain length and
 * encodes either one certificate or a PkiPath. fromBinarySecurityToken and fromOM share the
 * private decode and differ only in how they report failure: a logged null or a thrown
 * WSModelException.
 */
package org.eclipse.alf.security.sso.common.ws.model.security.secext.token;

import java.io.ByteArrayInputStream;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.util.Base64;
import org.eclipse.alf.security.sso.common.ws.model.WSModelException;
import org.eclipse.alf.security.sso.common.ws.model.WSModelObject;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.element.BinarySecurityToken;

/**
 * An X.509 certificate chain, first the subject's certificate. On the wire it is a
 * wsse:BinarySecurityToken: one certificate as X509v3, a longer chain as X509PKIPathv1.
 */
public class X509CertificateToken extends SecurityToken {

    private static final Logger log = Logger.getLogger(X509CertificateToken.class);

    private static final String X509_PROFILE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0";
    public static final String X509V1_VALUE_TYPE = X509_PROFILE + "#X509v1";
    public static final String X509V2_VALUE_TYPE = X509_PROFILE + "#X509v2";
    public static final String X509V3_VALUE_TYPE = X509_PROFILE + "#X509v3";
    public static final String X509PKIPATHV1_VALUE_TYPE = X509_PROFILE + "#X509PKIPathv1";
    public static final String PKCS7_VALUE_TYPE = X509_PROFILE + "#PKCS7";

    /**
     * The first element is the subject's certificate. toOM reads the array's length and its first
     * element.
     */
    private X509Certificate[] chain;

    public X509CertificateToken(X509Certificate[] chain) {
        this.chain = chain;
    }

    public X509Certificate[] getX509CertificateChain() {
        return chain;
    }

    @Override
    public String getType() {
        // For example, a chain of 1 gives X509v3 and a chain of 3 gives X509PKIPathv1, which
        // matches the encoding toOM chooses. A null or empty array also gives X509v3.
        return (chain != null && chain.length > 1) ? X509PKIPATHV1_VALUE_TYPE : X509V3_VALUE_TYPE;
    }

    /**
     * True for exactly the five value types of the X.509 token profile, and a null value gives
     * false.
     */
    public static boolean isX509ValueType(String valueType) {
        return X509V1_VALUE_TYPE.equals(valueType) || X509V2_VALUE_TYPE.equals(valueType) || X509V3_VALUE_TYPE.equals(valueType)
                || X509PKIPATHV1_VALUE_TYPE.equals(valueType) || PKCS7_VALUE_TYPE.equals(valueType);
    }

    /**
     * X509v1, v2 and v3 are all read as one certificate by the same factory call.
     */
    private static boolean isSingleCertificateValueType(String valueType) {
        return X509V1_VALUE_TYPE.equals(valueType) || X509V2_VALUE_TYPE.equals(valueType) || X509V3_VALUE_TYPE.equals(valueType);
    }

    /**
     * Decodes a binary security token: X509v1/v2/v3 give one certificate, other types are read as
     * a path (PkiPath, or PKCS7 for that type).
     *
     * @return the token, or null when the value cannot be decoded
     */
    public static X509CertificateToken fromBinarySecurityToken(BinarySecurityToken bst) {
        try {
            return new X509CertificateToken(decode(bst.getValueType(), bst.getValue()));
        } catch (WSModelException e) {
            log.error("Error decoding X.509 binary security token", e);
            return null;
        }
    }

    private static X509Certificate[] decode(String valueType, String value) throws WSModelException {
        // Whitespace around the value is trimmed before decoding. A null value, a null decode
        // result and an empty byte array all raise the same exception, so the certificate factory
        // never receives empty input.
        byte[] bytes = value == null ? null : Base64.decode(value.trim());
        if (bytes == null || bytes.length == 0) {
            throw new WSModelException("Empty or invalid binary security token value");
        }
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            // generateCertificate reads a single certificate from the stream.
            if (isSingleCertificateValueType(valueType)) {
                return new X509Certificate[] { (X509Certificate) certificateFactory.generateCertificate(in) };
            }
            // PKCS7 names its encoding explicitly. X509PKIPathv1 reaches the other branch and uses
            // the factory's default path encoding.
            CertPath certPath = PKCS7_VALUE_TYPE.equals(valueType) ? certificateFactory.generateCertPath(in, "PKCS7")
                    : certificateFactory.generateCertPath(in);
            List<? extends Certificate> certs = certPath.getCertificates();
            // The certificates keep the order of the cert path.
            return certs.toArray(new X509Certificate[certs.size()]);
        } catch (CertificateException e) {
            throw new WSModelException("Error reading certificates", e);
        }
    }

    @Override
    public OMElement toOM() {
        BinarySecurityToken bst = new BinarySecurityToken();
        bst.setEncodingType(BinarySecurityToken.BASE64_ENCODING_TYPE);
        bst.setValueType(getType());
        try {
            byte[] encoded;
            // A chain of two or more goes out as one PkiPath blob, matching the X509PKIPathv1 type
            // set from getType. A single certificate is written as its own encoded form under
            // X509v3.
            if (chain.length > 1) {
                encoded = CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(chain)).getEncoded("PkiPath");
            } else {
                encoded = chain[0].getEncoded();
            }
            bst.setValue(Base64.encodeToString(encoded, false));
        } catch (CertificateException e) {
            log.error("Error encoding certificates", e);
            // An encoding failure is logged and gives null instead of a partly filled element.
            return null;
        }
        return bst.toOM();
    }

    @Override
    public WSModelObject fromOM(OMElement el) throws WSModelException {
        if (!isCompatibleElement(el)) {
            throw new WSModelException("Not an X.509 wsse:BinarySecurityToken element");
        }
        // The element is first read as a plain BinarySecurityToken, so attribute and text reading
        // happens in one place. The chain is replaced only if decode succeeds.
        BinarySecurityToken bst = (BinarySecurityToken) new BinarySecurityToken().fromOM(el);
        chain = decode(bst.getValueType(), bst.getValue());
        return this;
    }

    @Override
    public boolean isCompatibleElement(OMElement el) throws WSModelException {
        // The element must pass BinarySecurityToken's check, which covers the wsse name and a
        // non-OTP value type, and must also carry one of the X.509 value types.
        return new BinarySecurityToken().isCompatibleElement(el) && isX509ValueType(getAttributeValue(el, null, "ValueType"));
    }
}
