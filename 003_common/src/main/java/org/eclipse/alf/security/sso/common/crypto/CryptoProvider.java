package org.eclipse.alf.security.sso.common.crypto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.util.StringHelper;

/**
 * Symmetric cipher for byte payloads such as the server cookie. The cipher key is derived from a
 * password (the SHA-512 digest, cut to the key size). The output is [iv length][iv][cipher text].
 */
public class CryptoProvider implements Cloneable {

    private static final Logger log = Logger.getLogger(CryptoProvider.class);

    private static final SecureRandom random = new SecureRandom();

    /** Null means the JCE providers registered with java.security.Security. */
    protected Provider provider;

    protected String algorithm;

    protected SecretKeySpec cipherKey;

    /**
     * @param provider the JCE provider, or null for the registered ones
     * @param algorithm a cipher transformation, e.g. "Blowfish" or "AES/CBC/PKCS5Padding"
     * @param password the secret the key is derived from; must not be blank
     * @param keySize the cipher key size in bits; capped at 256
     */
    public CryptoProvider(Provider provider, String algorithm, String password, int keySize) throws SSOException {
        if (StringHelper.isBlank(algorithm) || StringHelper.isBlank(password)) {
            throw new SSOException("Crypto provider needs an algorithm and a password");
        }
        this.provider = provider;
        this.algorithm = algorithm.trim();

        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-512").digest(password.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new SSOException("Error deriving the key: " + e.getMessage(), e);
        }
        int keyLength = Math.max(1, Math.min(keySize / 8, 32));
        String keyAlgorithm = this.algorithm.split("/")[0];
        this.cipherKey = new SecretKeySpec(Arrays.copyOfRange(digest, 0, keyLength), keyAlgorithm);
    }

    public CryptoProvider(CryptoProvider other) {
        this.provider = other.provider;
        this.algorithm = other.algorithm;
        this.cipherKey = other.cipherKey;
    }

    protected Cipher createCipher() throws GeneralSecurityException {
        return provider == null ? Cipher.getInstance(algorithm) : Cipher.getInstance(algorithm, provider);
    }

    /**
     * @return the encrypted data
     * @throws SSOException if the cipher fails
     */
    public byte[] encrypt(byte[] data) throws SSOException {
        try {
            Cipher cipher = createCipher();
            cipher.init(Cipher.ENCRYPT_MODE, cipherKey, random);
            byte[] iv = cipher.getIV();
            if (iv == null) {
                iv = new byte[0];
            }
            byte[] cipherText = cipher.doFinal(data);

            byte[] out = new byte[1 + iv.length + cipherText.length];
            out[0] = (byte) iv.length;
            System.arraycopy(iv, 0, out, 1, iv.length);
            System.arraycopy(cipherText, 0, out, 1 + iv.length, cipherText.length);
            return out;
        } catch (GeneralSecurityException e) {
            String errorMessage = "Error encrypting data: " + e.getMessage();
            log.error(errorMessage, e);
            throw new SSOException(errorMessage, e);
        }
    }

    /**
     * @return the plain data, or null if the data can't be decrypted
     */
    public byte[] decrypt(byte[] data) {
        if (data == null || data.length < 1) {
            return null;
        }
        int ivLength = data[0] & 0xff;
        int cipherTextLength = data.length - 1 - ivLength;
        if (cipherTextLength < 0) {
            return null;
        }
        try {
            Cipher cipher = createCipher();
            if (ivLength > 0) {
                cipher.init(Cipher.DECRYPT_MODE, cipherKey, new IvParameterSpec(data, 1, ivLength));
            } else {
                cipher.init(Cipher.DECRYPT_MODE, cipherKey);
            }
            return cipher.doFinal(data, 1 + ivLength, cipherTextLength);
        } catch (GeneralSecurityException e) {
            log.error("Error decrypting data: " + e.getMessage());
            return null;
        }
    }

    @Override
    public Object clone() {
        return new CryptoProvider(this);
    }
}
