package org.eclipse.alf.security.sso.common;

import javax.security.auth.callback.Callback;

/**
 * Callback handed to a configured <code>CallbackHandler</code> to obtain a secret that the
 * configuration does not hold in clear text: a keystore password or a secret setting.
 */
public class SSOConfigSecretDataCallback implements Callback {
    private final String id;
    private final int type;
    private String secret = null;

    public SSOConfigSecretDataCallback(String id, int type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    /**
     * @return 1 for the password of the keystore with the given id, 2 for the value of the
     *         secret setting with the given id
     */
    public int getType() {
        return type;
    }

    /**
     * @return the secret set by the handler, or null when it provided none
     */
    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }
}
