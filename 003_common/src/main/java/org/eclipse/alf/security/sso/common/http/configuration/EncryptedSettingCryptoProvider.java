package org.eclipse.alf.security.sso.common.http.configuration;

import java.io.UnsupportedEncodingException;

import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.crypto.CryptoProvider;
import org.eclipse.alf.security.sso.common.util.SSOHelper;
import org.eclipse.alf.security.sso.common.util.StringHelper;

/**
 * Decrypts configuration values of type htf:encstring and secret settings. An encrypted value is
 * written as ENC(base64) and is decrypted with the key derived from the system property
 * "org.eclipse.alf.security.sso.common.http.configuration.EncryptedSettingCryptoProvider.password".
 * Any other value, null included, is returned unchanged. Run this class with the value to encrypt
 * as its argument (and the property set) to get the ENC(...) form.
 */
public class EncryptedSettingCryptoProvider {

    public static final String PASSWORD_PROPERTY = EncryptedSettingCryptoProvider.class.getName() + ".password";

    public static final String ENCRYPTED_PREFIX = "ENC(";
    public static final String ENCRYPTED_SUFFIX = ")";

    public static final String ALGORITHM = "AES/CBC/PKCS5Padding";

    private static final EncryptedSettingCryptoProvider instance = new EncryptedSettingCryptoProvider();

    private CryptoProvider cryptoProvider = null;

    private String cryptoProviderPassword = null;

    protected EncryptedSettingCryptoProvider() {
    }

    public static EncryptedSettingCryptoProvider getInstance() {
        return instance;
    }

    /**
     * The cipher follows the password property, so it is set up on first use and again when the
     * property changes.
     */
    protected synchronized CryptoProvider getCryptoProvider() throws SSOException {
        String password = System.getProperty(PASSWORD_PROPERTY);
        if (StringHelper.isBlank(password)) {
            throw new SSOException("System property " + PASSWORD_PROPERTY + " is not set");
        }
        if (cryptoProvider == null || !password.equals(cryptoProviderPassword)) {
            cryptoProvider = new CryptoProvider(null, ALGORITHM, password, 128);
            cryptoProviderPassword = password;
        }
        return cryptoProvider;
    }

    public static boolean isEncrypted(String value) {
        return value != null && value.startsWith(ENCRYPTED_PREFIX) && value.endsWith(ENCRYPTED_SUFFIX)
                && value.length() > ENCRYPTED_PREFIX.length() + ENCRYPTED_SUFFIX.length();
    }

    /**
     * @return the plain text of an ENC(...) value; any other value unchanged
     * @throws SSOException if an ENC(...) value can't be decrypted
     */
    public String decrypt(String value) throws SSOException {
        if (!isEncrypted(value)) {
            return value;
        }
        String b64 = value.substring(ENCRYPTED_PREFIX.length(), value.length() - ENCRYPTED_SUFFIX.length());
        byte[] plain = getCryptoProvider().decrypt(SSOHelper.B64DecodeToByteArray(b64.trim()));
        if (plain == null) {
            throw new SSOException("Encrypted setting could not be decrypted");
        }
        try {
            return new String(plain, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new SSOException(e.getMessage(), e);
        }
    }

    /**
     * @return the ENC(...) form of the value
     */
    public String encrypt(String value) throws SSOException {
        try {
            return ENCRYPTED_PREFIX + SSOHelper.B64Encode(getCryptoProvider().encrypt(value.getBytes("UTF-8"))) + ENCRYPTED_SUFFIX;
        } catch (UnsupportedEncodingException e) {
            throw new SSOException(e.getMessage(), e);
        }
    }

    public static void main(String[] args) throws SSOException {
        if (StringHelper.isBlank(System.getProperty(PASSWORD_PROPERTY)) || args.length != 1) {
            System.err.println("Usage: java -D" + PASSWORD_PROPERTY + "=<password> "
                    + EncryptedSettingCryptoProvider.class.getName() + " <value>");
            System.exit(1);
        }
        System.out.println(getInstance().encrypt(args[0]));
    }
}
