/*
 * Holds the identity used to endorse a principal: optional username and password credentials, plus
 * optional signing and encryption key settings. Every part starts as null. Copying clones the
 * credentials object but shares the two PKIConfigData references with the source.
 */
package org.eclipse.alf.security.sso.common.http.configuration;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.credentials.AuthnCredentialsFactory;
import org.eclipse.alf.security.sso.common.credentials.UsernamePasswordCredentials;

public class PrincipalEndorsmentConfig
    implements Cloneable
{
    private static final Logger log = Logger.getLogger(PrincipalEndorsmentConfig.class);

    private UsernamePasswordCredentials usernameCredentials = null;
    private PKIConfigData signatureConfig = null;
    private PKIConfigData encryptionConfig = null;

    public PrincipalEndorsmentConfig() {
        reset();
    }

    public PrincipalEndorsmentConfig(PrincipalEndorsmentConfig other) {
        reset();
        copyFrom(other);
    }

    /**
     * If other is null, nothing changes, including the current values. Otherwise this is reset
     * first, so credentials that other lacks do not carry over.
     */
    public void copyFrom(PrincipalEndorsmentConfig other) {
        if (other != null) {
            reset();
            if (other.usernameCredentials != null) {
                this.usernameCredentials = (UsernamePasswordCredentials) other.usernameCredentials.clone();
            }
            // These are the same objects as in other, not copies, so changing either one shows up
            // in both configs.
            this.signatureConfig = other.signatureConfig;
            this.encryptionConfig = other.encryptionConfig;
        }
    }

    public void reset() {
        this.usernameCredentials = null;
        this.signatureConfig = null;
        this.encryptionConfig = null;
    }

    public UsernamePasswordCredentials getUsernamePasswordCredentials() {
        return usernameCredentials;
    }

    /**
     * The first call creates the credentials through the factory; later calls update that object
     * in place. Because copyFrom cloned the credentials, a copy's credentials are a separate
     * object.
     */
    public void setUsernamePasswordCredentials(String username, String password) {
        if (this.usernameCredentials == null) {
            this.usernameCredentials = AuthnCredentialsFactory.getInstance().createUsernamePasswordCredentials(username, password);
        } else {
            this.usernameCredentials.setUsername(username);
            this.usernameCredentials.setPassword(password);
        }
    }

    public PKIConfigData getSignatureConfig() {
        return signatureConfig;
    }

    public void setSignatureConfig(PKIConfigData signatureConfig) {
        this.signatureConfig = signatureConfig;
    }

    public PKIConfigData getEncryptionConfig() {
        return encryptionConfig;
    }

    public void setEncryptionConfig(PKIConfigData encryptionConfig) {
        this.encryptionConfig = encryptionConfig;
    }

    @Override
    public Object clone() {
        return new PrincipalEndorsmentConfig(this);
    }
}
