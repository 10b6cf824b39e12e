/*
 * Describes one key and certificate choice: a keystore id, a certificate alias, a key password and
 * how the certificate is referenced. The inclusion method is stored as a string and kept to one of
 * six names; any null or unknown input becomes "DirectReference". Two static maps convert between
 * the enum and those names in both directions. The static lookups let callers convert values
 * without creating an instance.
 */
package org.eclipse.alf.security.sso.common.http.configuration;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.alf.security.sso.common.util.StringHelper;

public class PKIConfigData
    implements Cloneable
{
    /**
     * Each of these six names is stored in certInclusionMethod and used as a key in the reverse
     * map. Each name is spelled like its enum constant.
     */
    public static final String DIRECT_REFERENCE = "DirectReference";
    public static final String ISSUER_SERIAL = "IssuerSerial";
    public static final String X509_KEY_IDENTIFIER = "X509KeyIdentifier";
    public static final String SKI_KEY_IDENTIFIER = "SKIKeyIdentifier";
    public static final String EMBEDDED_KEYNAME = "EmbeddedKeyName";
    public static final String THUMBPRINT = "Thumbprint";

    /**
     * UNKNOWN has no entry in either map. It is only returned by the String lookup, and it can
     * never be stored.
     */
    public static enum CertificateInclusionMethod {
        DirectReference, IssuerSerial, X509KeyIdentifier, SKIKeyIdentifier, EmbeddedKeyName, Thumbprint, UNKNOWN;
    }

    /**
     * These maps are filled once in the static block below and never changed afterwards. The
     * forward map already exists when the block runs, because its initializer comes first in the
     * source.
     */
    protected static Map<CertificateInclusionMethod, String> certificateInclusionMethodMap = new HashMap<CertificateInclusionMethod, String>();
    protected static Map<String, CertificateInclusionMethod> reverseCertificateInclusionMethodMap;
    static {
        certificateInclusionMethodMap.put(CertificateInclusionMethod.DirectReference, DIRECT_REFERENCE);
        certificateInclusionMethodMap.put(CertificateInclusionMethod.IssuerSerial, ISSUER_SERIAL);
        certificateInclusionMethodMap.put(CertificateInclusionMethod.X509KeyIdentifier, X509_KEY_IDENTIFIER);
        certificateInclusionMethodMap.put(CertificateInclusionMethod.SKIKeyIdentifier, SKI_KEY_IDENTIFIER);
        certificateInclusionMethodMap.put(CertificateInclusionMethod.EmbeddedKeyName, EMBEDDED_KEYNAME);
        certificateInclusionMethodMap.put(CertificateInclusionMethod.Thumbprint, THUMBPRINT);

        reverseCertificateInclusionMethodMap = new HashMap<String, CertificateInclusionMethod>();
        reverseCertificateInclusionMethodMap.put(DIRECT_REFERENCE, CertificateInclusionMethod.DirectReference);
        reverseCertificateInclusionMethodMap.put(ISSUER_SERIAL, CertificateInclusionMethod.IssuerSerial);
        reverseCertificateInclusionMethodMap.put(X509_KEY_IDENTIFIER, CertificateInclusionMethod.X509KeyIdentifier);
        reverseCertificateInclusionMethodMap.put(SKI_KEY_IDENTIFIER, CertificateInclusionMethod.SKIKeyIdentifier);
        reverseCertificateInclusionMethodMap.put(EMBEDDED_KEYNAME, CertificateInclusionMethod.EmbeddedKeyName);
        reverseCertificateInclusionMethodMap.put(THUMBPRINT, CertificateInclusionMethod.Thumbprint);

    }

    public PKIConfigData() {
        reset();
    }

    /**
     * Matching is exact and case-sensitive. For example, "Thumbprint" is kept, while "thumbprint"
     * or null is stored as "DirectReference".
     */
    public PKIConfigData(String keystoreId, String certAlias, String keyPass, String certInclusionMethod) {
        reset();
        this.keystoreId = keystoreId;
        this.certAlias = certAlias;
        this.keyPass = keyPass;
        if (certInclusionMethod != null) {
            if (reverseCertificateInclusionMethodMap.containsKey(certInclusionMethod)) {
                this.certInclusionMethod = certInclusionMethod;
            } else {
                this.certInclusionMethod = DIRECT_REFERENCE;
            }
        } else {
            this.certInclusionMethod = DIRECT_REFERENCE;
        }

    }

    /**
     * UNKNOWN or null has no forward-map entry, so it is stored as "DirectReference".
     */
    public PKIConfigData(String keystoreId, String certAlias, String keyPass, CertificateInclusionMethod certInclusionMethod) {
        reset();
        this.keystoreId = keystoreId;
        this.certAlias = certAlias;
        this.keyPass = keyPass;
        if (certInclusionMethod != null) {
            if (certificateInclusionMethodMap.containsKey(certInclusionMethod)) {
                this.certInclusionMethod = certificateInclusionMethodMap.get(certInclusionMethod);
            } else {
                this.certInclusionMethod = DIRECT_REFERENCE;
            }
        } else {
            this.certInclusionMethod = DIRECT_REFERENCE;
        }

    }

    /**
     * Copies all four values as they are, without checking them again; the source already holds a
     * valid inclusion method.
     */
    public PKIConfigData(PKIConfigData other) {
        reset();
        this.keystoreId = other.keystoreId;
        this.certAlias = other.certAlias;
        this.keyPass = other.keyPass;
        this.certInclusionMethod = other.certInclusionMethod;
    }

    /**
     * The inclusion method falls back to "DirectReference" instead of null, so
     * getCertInclusionMethod never returns null.
     */
    public void reset() {
        this.keystoreId = null;
        this.certAlias = null;
        this.keyPass = null;
        this.certInclusionMethod = DIRECT_REFERENCE;
    }

    public String getKeystoreId() {
        return keystoreId;
    }

    public void setKeystoreId(String keystoreId) {
        this.keystoreId = keystoreId;
    }

    public String getCertAlias() {
        return certAlias;
    }

    public void setCertAlias(String certAlias) {
        this.certAlias = certAlias;
    }

    public String getKeyPass() {
        return keyPass;
    }

    public void setKeyPass(String keyPass) {
        this.keyPass = keyPass;
    }

    public String getCertInclusionMethod() {
        return certInclusionMethod;
    }

    /**
     * Uses the same rule as the String constructor. An unrecognised name does not throw; it
     * quietly becomes "DirectReference".
     */
    public void setCertInclusionMethod(String certInclusionMethod) {
        if (certInclusionMethod != null) {
            if (reverseCertificateInclusionMethodMap.containsKey(certInclusionMethod)) {
                this.certInclusionMethod = certInclusionMethod;
            } else {
                this.certInclusionMethod = DIRECT_REFERENCE;
            }
        } else {
            this.certInclusionMethod = DIRECT_REFERENCE;
        }
    }

    /**
     * These initializers run before any constructor body, so the reset call in each constructor
     * still decides the starting values.
     */
    private String keystoreId = null;
    private String certAlias = null;
    private String keyPass = null;
    private String certInclusionMethod = null;

    /**
     * Returns null for UNKNOWN or for a null argument, because neither has a map entry.
     */
    public static String getCertificateInclusionMethod(CertificateInclusionMethod certificateInclusionMethod) {
        return certificateInclusionMethodMap.get(certificateInclusionMethod);
    }

    /**
     * Blank or unrecognised input gives UNKNOWN, never null. For example, "IssuerSerial" gives
     * IssuerSerial and " " gives UNKNOWN.
     */
    public static CertificateInclusionMethod getCertificateInclusionMethod(String certificateInclusionMethod) {
        if (StringHelper.isBlank(certificateInclusionMethod)) {
            return CertificateInclusionMethod.UNKNOWN;
        }
        if (reverseCertificateInclusionMethodMap.containsKey(certificateInclusionMethod)) {
            return reverseCertificateInclusionMethodMap.get(certificateInclusionMethod);
        } else {
            return CertificateInclusionMethod.UNKNOWN;
        }
    }

    @Override
    public Object clone() {
        return new PKIConfigData(this);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("keystoreId=");
        sb.append(keystoreId);
        sb.append("\nalias=");
        sb.append(certAlias);
        sb.append("\nkey pass=");
        // The key password is masked, so only whether it is set is shown.
        sb.append(keyPass == null ? "null" : "****");
        sb.append("\ncert inclusion method=");
        sb.append(certInclusionMethod);
        return sb.toString();
    }

}
