package org.eclipse.alf.security.sso.common.crypto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.util.StringHelper;

/**
 * Symmetric cipher for byte payloads such as the server cookie. The cipher key and a MAC key are
 * derived from a password (SHA-512: the first half, cut to the key size, is the cipher key, the
 * second half the HMAC-SHA256 key). The output is [iv length][iv][cipher text][mac], so a changed
 * payload fails the MAC check and decrypts to null.
 */
public class CryptoProvider implements Cloneable {

    private static final Logger log = Logger.getLogger(CryptoProvider.class);

    public static final String MAC_ALGORITHM = "HmacSHA256";

    private static final int MAC_LENGTH = 32;

    private static final SecureRandom random = new SecureRandom();

    /** Null means the JCE providers registered with java.security.Security. */
    protected Provider provider;

    protected String algorithm;

    protected SecretKeySpec cipherKey;

    protected SecretKeySpec macKey;

    /**
     * @param provider the JCE provider, or null for the registered ones
     * @param algorithm a cipher transformation, e.g. "Blowfish" or "AES/CBC/PKCS5Padding"
     * @param password the secret the keys are derived from; must not be blank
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
            throw new SSOException("Error deriving keys: " + e.getMessage(), e);
        }
        int keyLength = Math.max(1, Math.min(keySize / 8, 32));
        String keyAlgorithm = this.algorithm.split("/")[0];
        this.cipherKey = new SecretKeySpec(Arrays.copyOfRange(digest, 0, keyLength), keyAlgorithm);
        this.macKey = new SecretKeySpec(Arrays.copyOfRange(digest, 32, 64), MAC_ALGORITHM);

        // fail now rather than on the first cookie
        try {
            createCipher();
            if (decrypt(encrypt(new byte[] { 1 })) == null) {
                throw new SSOException("Cipher self-check failed for algorithm " + this.algorithm);
            }
        } catch (GeneralSecurityException e) {
            String errorMessage = "Cipher \"" + this.algorithm + "\" not available: " + e.getMessage();
            log.error(errorMessage, e);
            throw new SSOException(errorMessage, e);
        }
    }

    public CryptoProvider(CryptoProvider other) {
        this.provider = other.provider;
        this.algorithm = other.algorithm;
        this.cipherKey = other.cipherKey;
        this.macKey = other.macKey;
    }

    protected Cipher createCipher() throws GeneralSecurityException {
        return provider == null ? Cipher.getInstance(algorithm) : Cipher.getInstance(algorithm, provider);
    }

    protected Mac createMac() throws GeneralSecurityException {
        Mac mac = Mac.getInstance(MAC_ALGORITHM);
        mac.init(macKey);
        return mac;
    }

    /**
     * @return the encrypted and authenticated data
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

            byte[] out = new byte[1 + iv.length + cipherText.length + MAC_LENGTH];
            out[0] = (byte) iv.length;
            System.arraycopy(iv, 0, out, 1, iv.length);
            System.arraycopy(cipherText, 0, out, 1 + iv.length, cipherText.length);
            Mac mac = createMac();
            mac.update(out, 0, out.length - MAC_LENGTH);
            System.arraycopy(mac.doFinal(), 0, out, out.length - MAC_LENGTH, MAC_LENGTH);
            return out;
        } catch (GeneralSecurityException e) {
            String errorMessage = "Error encrypting data: " + e.getMessage();
            log.error(errorMessage, e);
            throw new SSOException(errorMessage, e);
        }
    }

    /**
     * @return the plain data, or null if the data was changed or can't be decrypted
     */
    public byte[] decrypt(byte[] data) {
        if (data == null || data.length < 1 + MAC_LENGTH) {
            return null;
        }
        int ivLength = data[0] & 0xff;
        int cipherTextLength = data.length - 1 - ivLength - MAC_LENGTH;
        if (cipherTextLength < 0) {
            return null;
        }
        try {
            Mac mac = createMac();
            mac.update(data, 0, data.length - MAC_LENGTH);
            byte[] expected = mac.doFinal();
            if (!MessageDigest.isEqual(expected, Arrays.copyOfRange(data, data.length - MAC_LENGTH, data.length))) {
                log.warn("Encrypted data failed the integrity check");
                return null;
            }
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
