/*
 * Holds four independent PKI key and certificate settings: one each for signing and for
 * encrypting, on inbound and on outbound traffic. A new instance, or one after reset, has a
 * default PKIConfigData in every slot rather than null. Copying goes through the copy constructor,
 * which clone also uses, so copies do not share slot objects with the source.
 */
package org.eclipse.alf.security.sso.common.http.configuration;

public class PKIConfig
    implements Cloneable
{

    /**
     * Each slot can be null after a setter or a copy. Code reading these fields should not assume
     * a value is present.
     */
    protected PKIConfigData inflowSignatureConfig;
    protected PKIConfigData inflowEncryptionConfig;
    protected PKIConfigData outflowSignatureConfig;
    protected PKIConfigData outflowEncryptionConfig;

    public PKIConfig() {
        reset();
    }

    public PKIConfig(PKIConfig other) {
        // reset runs first, but every slot is then overwritten from other. A slot that is null in
        // other stays null here; it does not get a default object.
        reset();
        // Each non-null slot is cloned into a new PKIConfigData, so changing a copy's slot does
        // not change the source.
        this.inflowSignatureConfig = (other.inflowSignatureConfig != null) ? (PKIConfigData) other.inflowSignatureConfig.clone()
            : null;
        this.inflowEncryptionConfig = (other.inflowEncryptionConfig != null) ? (PKIConfigData) other.inflowEncryptionConfig.clone()
            : null;
        this.outflowSignatureConfig = (other.outflowSignatureConfig != null) ? (PKIConfigData) other.outflowSignatureConfig.clone()
            : null;
        this.outflowEncryptionConfig = (other.outflowEncryptionConfig != null) ? (PKIConfigData) other.outflowEncryptionConfig.clone()
            : null;
    }

    /**
     * Replaces every slot with a fresh default object: no keystore, alias or key password, and the
     * DirectReference inclusion method.
     */
    public void reset() {
        inflowSignatureConfig = new PKIConfigData();
        inflowEncryptionConfig = new PKIConfigData();
        outflowSignatureConfig = new PKIConfigData();
        outflowEncryptionConfig = new PKIConfigData();
    }

    public PKIConfigData getInflowSignatureConfig() {
        return this.inflowSignatureConfig;
    }

    public void setInflowSignatureConfig(PKIConfigData inflowSignatureConfig) {
        this.inflowSignatureConfig = inflowSignatureConfig;
    }

    public PKIConfigData getInflowEncryptionConfig() {
        return this.inflowEncryptionConfig;
    }

    public void setInflowEncryptionConfig(PKIConfigData inflowEncryptionConfig) {
        this.inflowEncryptionConfig = inflowEncryptionConfig;
    }

    public PKIConfigData getOutflowSignatureConfig() {
        return this.outflowSignatureConfig;
    }

    public void setOutflowSignatureConfig(PKIConfigData outflowSignatureConfig) {
        this.outflowSignatureConfig = outflowSignatureConfig;
    }

    public PKIConfigData getOutflowEncryptionConfig() {
        return this.outflowEncryptionConfig;
    }

    public void setOutflowEncryptionConfig(PKIConfigData outflowEncryptionConfig) {
        this.outflowEncryptionConfig = outflowEncryptionConfig;
    }

    /**
     * Returns the covariant PKIConfig type, so callers need no cast.
     */
    @Override
    public PKIConfig clone() {
        return new PKIConfig(this);
    }

}
