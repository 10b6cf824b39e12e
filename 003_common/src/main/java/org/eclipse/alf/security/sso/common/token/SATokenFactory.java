/*
 * Turns an SAToken into an opaque Base64 string and back, using AES in GCM mode through the BC
 * provider, which must be registered. The AES key is the HMAC-SHA256 of the private key's encoded
 * bytes, computed with a MAC initialised with that same key, so encrypting and decrypting need
 * only the same PrivateKey. Encryption packs the subject length, the UTF-8 subject and both dates
 * as big-endian longs, encrypts that body and puts a clear header before it: marker, issuer byte
 * and the 6-byte id. Decryption checks the header, decrypts the rest and splits it at fixed
 * offsets into a token built with the explicit-date constructor. Policy and validator are not
 * carried, and expiry is not checked on decode.
 */
package org.eclipse.alf.security.sso.common.token;

import com.google.common.primitives.Bytes;
import com.google.common.primitives.Longs;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.keystore.PrivateKeyReference;
import org.eclipse.alf.security.sso.common.util.SSOHelper;
import org.eclipse.alf.security.sso.common.util.StringHelper;

public class SATokenFactory {

    private static final Logger log = Logger.getLogger(SATokenFactory.class);
    
	// Token type markers
	private static byte[] MAGIC = {(byte)0xba, (byte)0xbe, (byte)0x69};

	/**
	 * Shared by encryption and decryption, so changing it makes every token already issued
	 * impossible to decrypt.
	 */
	private static byte[] IV = {(byte)0xca, (byte)0xfe, (byte)0xba, (byte)0xbe, (byte)0xfa, (byte)0xce, (byte)0xdb, (byte)0xad, (byte)0xde, (byte)0xca, (byte)0xf8, (byte)0x88};

	/**
	 * Issuer tags are written as the fourth token byte; the decoder accepts only these two values.
	 */
	private static byte[] ISSUER_GK = {(byte)0};
	private static byte[] ISSUER_STS = {(byte)1};

	private static SecureRandom prng;

	static {
		try {
			prng = SecureRandom.getInstance("SHA1PRNG");
			prng.generateSeed(6);
		} catch (NoSuchAlgorithmException e) {
			// Should never happen
		}
		
	}
	

    /**
     * Derives AES-256 key from Private Key instance
     *
     * @param key Server private Key instance
     * @return AES key as byte[]
     * @throws SSOException
     */
    private static byte[] deriveAES256KeyFromPrivateKey(PrivateKey key) throws SSOException {
        Mac sha256_HMAC = null;
        try {
            // A failure to get or initialise the MAC is logged and rethrown as SSOException.
            sha256_HMAC = Mac.getInstance("HmacSHA256");
            sha256_HMAC.init(key);
        } catch (InvalidKeyException e) {
            String errorMessage = "Failed to derive key:" + e.getMessage();
            log.error(errorMessage, e);
            throw new SSOException(errorMessage, e);
        } catch (NoSuchAlgorithmException e) {
            String errorMessage = "Failed to derive key:" + e.getMessage();
            log.error(errorMessage, e);
            throw new SSOException(errorMessage, e);
        }

        // The 32-byte HMAC-SHA256 output becomes the AES-256 key, and because HMAC is
        // deterministic the same private key always derives the same AES key.
        byte[] result = sha256_HMAC.doFinal(key.getEncoded());

        return result;
    }

    /**
     * Get thumbprint of the key used for SAToken encryption
     *
     * @param key Server private Key instance
     * @return SHA-256 digest of the derived AES key as Hex String of bytes
     */
    private static String getPrivateKeyThumbprint(PrivateKey key) {
        try {
            // Used only for debug logging. The derived key is hashed again with SHA-256, so the
            // log shows a digest rather than the key.
            byte[] derivedKey = deriveAES256KeyFromPrivateKey(key);
            byte[] thumbprint = MessageDigest.getInstance("SHA-256").digest(derivedKey);
            return SSOHelper.toHex(thumbprint);
        } catch (SSOException e) {
            //ignore
        } catch (NoSuchAlgorithmException e) {
            //ignore
        }
        // Returns an empty string on any derivation or digest failure, so a failure here does not
        // stop the debug message from being built.
        return "";
    }

    /**
     * Always returns false.
     */
    public static boolean isSATokenProfile(String encData) {
    	return false;
    }

    /**
     * Encrypts the serialized SAToken instance using a key derived from the referenced private key
     *
     * @param satoken SAToken
     * @param privateKeyRef reference to the private key
     * @return token {@link String}
     * @throws SSOException If failed to encrypt token
     */
    public static String createEncryptedToken(SAToken satoken, PrivateKeyReference privateKeyRef) throws SSOException {

        // A missing reference and a reference without a key fail the same way, before any crypto
        // work starts.
        if (privateKeyRef == null || privateKeyRef.getPrivateKey() == null) {
            String errorMessage = "Encryption key not found";
            log.error(errorMessage);
            throw new SSOException(errorMessage);
        }

        PrivateKey privateKey = privateKeyRef.getPrivateKey();

        return createEncryptedToken(satoken, privateKey);
    }

    public static String createEncryptedToken(SAToken satoken, PrivateKey privateKey) throws SSOException {

        // The key is derived before the subject is checked, so a bad key fails first.
        SecretKeySpec encKey = new SecretKeySpec(deriveAES256KeyFromPrivateKey(privateKey), "AES");

        // The subject must fit in one signed length byte, at most 127 UTF-8 bytes. For example,
        // "alice" is 5 bytes and passes, while 128 ASCII characters fail. The subject must not be
        // null.
        if (satoken.getSubjectName().getBytes(StandardCharsets.UTF_8).length > Byte.MAX_VALUE) {
            String errorMessage = "Failed to encrypt token: subject name is too long";
            log.error(errorMessage);
            throw new SSOException(errorMessage);
        }
        // The check above keeps the length in 0..127, so the cast to byte keeps its value.
        byte[] usernameLengthBytes = {(byte)satoken.getSubjectName().getBytes(StandardCharsets.UTF_8).length};
        
        byte[] usernameBytes = null;
		try {
			usernameBytes = satoken.getSubjectName().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
		}

        // Both dates must be non-null. Longs.toByteArray writes each as 8 big-endian bytes, and
        // the decoder reads them back with Longs.fromByteArray.
        byte[] notBeforeBytes = Longs.toByteArray(satoken.getNotBefore().getTime());
        byte[] notOnOrAfterBytes = Longs.toByteArray(satoken.getNotOnOrAfter().getTime());

        // Plaintext layout is 1 + N + 8 + 8 bytes; for "alice" that is 22 bytes.
        byte[] encTokenData = Bytes.concat(usernameLengthBytes, usernameBytes, notBeforeBytes, notOnOrAfterBytes);


        Cipher in = null;

        // Every lookup failure, including a missing BC provider, is logged and wrapped in
        // SSOException.
        try {
            in = Cipher.getInstance("AES/GCM/NoPadding", "BC");
        } catch (NoSuchAlgorithmException e) {
            String errorMessage = "Failed to initialize crypto: " + e.getMessage();
            log.error(errorMessage, e);
            throw new SSOException(errorMessage, e);
        } catch (NoSuchProviderException e) {
            String errorMessage = "Failed to initialize crypto: " + e.getMessage();
            log.error(errorMessage, e);
            throw new SSOException(errorMessage, e);
        } catch (NoSuchPaddingException e) {
            String errorMessage = "Failed to initialize crypto: " + e.getMessage();
            log.error(errorMessage, e);
            throw new SSOException(errorMessage, e);
        }

        try {
            // Decryption must use the same IV and the same derived key.
            in.init(Cipher.ENCRYPT_MODE, encKey, new IvParameterSpec(IV));
        } catch (InvalidKeyException e) {
            String errorMessage = "Failed to encrypt token: " + e.getMessage();
            log.error(errorMessage, e);
            throw new SSOException(errorMessage, e);
        } catch (InvalidAlgorithmParameterException e) {
            String errorMessage = "Failed to encrypt token: " + e.getMessage();
            log.error(errorMessage, e);
            throw new SSOException(errorMessage, e);
        }

        try {
            // GCM appends a 16-byte authentication tag, so a 22-byte body becomes 38 bytes of
            // output.
            encTokenData = in.doFinal(encTokenData);
        } catch (IllegalBlockSizeException e) {
            String errorMessage = "Failed to encrypt token: " + e.getMessage();
            log.error(errorMessage, e);
            throw new SSOException(errorMessage, e);
        } catch (BadPaddingException e) {
            String errorMessage = "Failed to encrypt token: " + e.getMessage();
            log.error(errorMessage, e);
            throw new SSOException(errorMessage, e);
        }

        // The hex id is turned back into bytes. Ids from the lifetime constructor give 6 bytes,
        // matching the fixed field the decoder expects; any other length would misalign the fields
        // it splits at fixed offsets.
        byte[] idbytes = SSOHelper.hexStringToByteArray(satoken.getId());
        
        // Header order is 3 marker bytes, 1 issuer byte, 6 id bytes, then the ciphertext. With
        // "alice" the token totals 10 + 38 = 48 bytes before Base64.
        byte[] finalToken = Bytes.concat(MAGIC, satoken.getIssuer() == SAToken.Issuer.Gatekeeper ? ISSUER_GK
                : ISSUER_STS, idbytes, encTokenData);

        String b64FinalToken = SSOHelper.B64Encode(finalToken);

        // Guarded so that the thumbprint derivation and the date formatting run only when debug
        // logging is on.
        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder()
            	.append("Create SAToken encrypted data.")
            	.append(" Used key thumbprint \"").append(getPrivateKeyThumbprint(privateKey)).append("\".")
            	.append(" ")
            	.append("subject=\"")
            	.append(satoken.getSubjectName())
            	.append("\".")
            	.append(" ")
            	.append("NotBefore=\"")
            	.append(SSOHelper.formatInZuluTime(satoken.getNotBefore()))
            	.append("\".")
            	.append(" ")
            	.append("notOnOrAfter=\"")
            	.append(SSOHelper.formatInZuluTime(satoken.getNotOnOrAfter()))
            	.append("\"")
            	.toString());
        }

        return b64FinalToken;
    }

    /**
     * Decrypts SAToken using a key derived from the referenced private key
     *
     * @param privateKeyRef reference to the private key
     * @param encSAToken base64-encoded encrypted token
     * @return {@link SAToken}
     * @throws SSOException if failed to parse token
     */
    public static SAToken fromEncryptedToken(PrivateKeyReference privateKeyRef, String encSAToken) throws SSOException {

        // Same check as on the encryption side, so both directions report a missing key before any
        // parsing.
        if (privateKeyRef == null || privateKeyRef.getPrivateKey() == null) {
        	String errorMessage = "Failed to parse encrypted token: key is not present";
        	log.error(errorMessage);
        	throw new SSOException(errorMessage);
        }

        PrivateKey privateKey = privateKeyRef.getPrivateKey();
        return fromEncryptedToken(privateKey, encSAToken);
    }

    
    public static SAToken fromEncryptedToken(PrivateKey privateKey, String encSAToken) throws SSOException {
        // Checked again because this overload is public and can be called directly.
        if (privateKey == null) {
        	String errorMessage = "Failed to parse encrypted token: key is not present";
        	throw new SSOException(errorMessage);
        }

        // The key is derived before the token is parsed, so a key problem is reported before any
        // problem with the data.
        SecretKeySpec key = new SecretKeySpec(deriveAES256KeyFromPrivateKey(privateKey), "AES");

        if (StringHelper.isBlank(encSAToken)) {
        	String errorMessage = "Failed to parse encrypted token: token data is null or empty";
        	throw new SSOException(errorMessage);
        }

        byte[] tokenBytes = SSOHelper.B64DecodeToByteArray(encSAToken);

        // A null or empty result from the decoder is treated as input that could not be decoded.
        if (tokenBytes == null || tokenBytes.length == 0) {
        	String errorMessage = "Failed to parse encrypted token: failed to decode base64-encoded token data";
        	throw new SSOException(errorMessage);
        }

        /*
        Encrypted SA token structure:

            token = MAGIC + ISSUER + ID + ENCDATA

                - byte[3]           MAGIC
                - byte[1]           ISSUER (0 - Gatekeeper, 1 - Sts)
                - byte[6]           ID

                ENCDATA = crypto(USERNAMELEN + USERNAME + NOTBEFORE + NOTONORAFTER)
                    - byte[1]       USERNAMELEN
                    - byte[N]       USERNAME (UTF-8)
                    - byte[8]       NOTBEFORE (Date as Long)
                    - byte[8]       NOTONORAFTER (Date as Long)

        Minimal token length is 1 + 3 + 1 + 6 = 11 bytes.
         */

        if (tokenBytes.length < MAGIC.length + ISSUER_GK.length + 6 + 1) {
        	String errorMessage = "Failed to parse encrypted token: token data length too short";
        	throw new SSOException(errorMessage);
        }

        // extract MAGIC bytes
        int nrBytesToExtract = MAGIC.length;

        int rangeFrom = 0;
        int rangeTo = nrBytesToExtract;

        byte[] magicBytes = Arrays.copyOfRange(tokenBytes, rangeFrom, rangeTo);

        // The marker is compared before decryption, so strings that are not SA tokens are rejected
        // without any crypto work.
        if (!Arrays.equals(MAGIC, magicBytes)) {
            String errorMessage = "Failed to parse encrypted token: magic marker not found";
            throw new SSOException(errorMessage);
        }

        // extract ISSUER byte
        rangeFrom = rangeTo;
        rangeTo += ISSUER_GK.length;

        byte[] issuerBytes = Arrays.copyOfRange(tokenBytes, rangeFrom, rangeTo);

        SAToken.Issuer issuer;

        // Byte 0 maps to Gatekeeper and byte 1 to Idp; any other byte is rejected.
        if (Arrays.equals(ISSUER_GK, issuerBytes)) {
            issuer = SAToken.Issuer.Gatekeeper;
        } else if (Arrays.equals(ISSUER_STS, issuerBytes)) {
            issuer = SAToken.Issuer.Idp;
        } else {
            String errorMessage = "Failed to parse encrypted token: unknown issuer";
            throw new SSOException(errorMessage);
        }

        // extract token ID
        rangeFrom = rangeTo;
        rangeTo += 6;

        byte[] idBytes = Arrays.copyOfRange(tokenBytes, rangeFrom, rangeTo);

        // The id is read from the clear header, not from the decrypted body.
        String id = SSOHelper.toHex(idBytes);

        // extract encrypted token data
        rangeFrom = rangeTo;
        // Everything after the 10-byte header is ciphertext plus the GCM tag.
        rangeTo = tokenBytes.length;

        byte[] encDataBytes = Arrays.copyOfRange(tokenBytes, rangeFrom, rangeTo);


        Cipher out = null;
        try {
			out = Cipher.getInstance("AES/GCM/NoPadding", "BC");
        } catch (NoSuchAlgorithmException e) {
			String errorMessage = "Failed to initialize crypto: " + e.getMessage();
			log.error(errorMessage, e);
			throw new SSOException(errorMessage, e);
        } catch (NoSuchProviderException e) {
			String errorMessage = "Failed to initialize crypto: " + e.getMessage();
			log.error(errorMessage, e);
			throw new SSOException(errorMessage, e);
        } catch (NoSuchPaddingException e) {
			String errorMessage = "Failed to initialize crypto: " + e.getMessage();
			log.error(errorMessage, e);
			throw new SSOException(errorMessage, e);
        }

        try {
			out.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(IV));
        } catch (InvalidKeyException e) {
			String errorMessage = "Failed to decrypt token: " + e.getMessage();
			log.error(errorMessage, e);
			throw new SSOException(errorMessage, e);
        } catch (InvalidAlgorithmParameterException e) {
			String errorMessage = "Failed to decrypt token: " + e.getMessage();
			log.error(errorMessage, e);
			throw new SSOException(errorMessage, e);
        }

        byte[] rawTokenData;

        try {
            // A wrong key or altered bytes fail GCM tag verification here. JCE reports that as
            // AEADBadTagException, a BadPaddingException subclass, which ends up wrapped in
            // SSOException.
            rawTokenData = out.doFinal(encDataBytes);
        } catch (IllegalBlockSizeException e) {
			String errorMessage = "Failed to decrypt token: " + e.getMessage();
			log.error(errorMessage, e);
			throw new SSOException(errorMessage, e);
        } catch (BadPaddingException e) {
			String errorMessage = "Failed to decrypt token: " + e.getMessage();
			log.error(errorMessage, e);
			throw new SSOException(errorMessage, e);
        }

        // 18 bytes is the body for a one-byte subject (1 + 1 + 8 + 8). A body built from an empty
        // subject, 17 bytes, is rejected here.
        if (rawTokenData.length < 18) {
            String errorMessage = "Failed to decrypt token: raw token data length is too short";
			log.error(errorMessage);
            throw new SSOException(errorMessage);
        }

        // extract username length
        rangeFrom = 0;
        rangeTo = 1;

        byte[] usernameLenBytes = Arrays.copyOfRange(rawTokenData, rangeFrom, rangeTo);

        // The byte is signed, but the encoder's 0..127 limit keeps it non-negative for tokens it
        // produced.
        int usernameLen = new Byte(usernameLenBytes[0]).intValue();

        if (usernameLen >= 0 && rawTokenData.length != usernameLen + 4 + 4 + 1) {
        }

        // extract username
        rangeFrom = rangeTo;
        // The subject spans bytes 1 to usernameLen. For "alice" that is indices 1 to 5, and
        // rangeTo becomes 6.
        rangeTo = usernameLen + 1;

        byte[] usernameBytes = Arrays.copyOfRange(rawTokenData, rangeFrom, rangeTo);

        String username = null;
		try {
			username = new String(usernameBytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
		}

        // extract notBefore date
        rangeFrom = rangeTo;
        // The dates follow the subject in fixed 8-byte steps: for "alice", notBefore is bytes 6 to
        // 13 and notOnOrAfter is bytes 14 to 21.
        rangeTo += 8;

        byte[] notBeforeBytes = Arrays.copyOfRange(rawTokenData, rangeFrom, rangeTo);

        long notBefore = Longs.fromByteArray(notBeforeBytes);

        // extract notOnOrAfter date
        rangeFrom = rangeTo;
        rangeTo += 8;

        byte[] notOnOrAfterBytes = Arrays.copyOfRange(rawTokenData, rangeFrom, rangeTo);

        long notOnOrAfter = Longs.fromByteArray(notOnOrAfterBytes);


        // The explicit-millis constructor keeps the decoded window exactly, without clamping, and
        // the token receives a default policy and validator.
        SAToken retval = new SAToken(username, notBefore, notOnOrAfter, issuer, id);

        return retval;
    }

}
