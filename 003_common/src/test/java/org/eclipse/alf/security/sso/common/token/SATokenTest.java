/*
 * Round-trips SA tokens through SATokenFactory encryption with RSA private keys, and checks expiry
 * against the lifetime and the leeway. The key pairs are generated once per class and shared by
 * both tests.
 */
package org.eclipse.alf.security.sso.common.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.eclipse.alf.security.sso.common.SSOException;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SA tokens as SATokenFactory encrypts them with a key derived from a private key.
 */
public class SATokenTest {

	private static PrivateKey key;
	private static PrivateKey otherKey;

	@BeforeClass
	public static void setUp() throws Exception {
		// The BouncyCastle provider is registered before any key is made, and two independent
		// 1024-bit RSA pairs are generated; only their private keys are used.
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		key = generator.generateKeyPair().getPrivate();
		otherKey = generator.generateKeyPair().getPrivate();
	}

	@Test
	public void tokenIsReadBackWithTheSameKeyOnly() throws Exception {
		SAToken token = new SAToken("alice", 300, SAToken.Issuer.Idp);
		String encrypted = SATokenFactory.createEncryptedToken(token, key);

		// Decrypting with the same key yields an equal token with the same id, still within its
		// lifetime.
		SAToken read = SATokenFactory.fromEncryptedToken(key, encrypted);
		assertEquals(token, read);
		assertEquals(token.getId(), read.getId());
		assertFalse(read.isExpired());

		try {
			// Decrypting with the other private key must throw SSOException.
			SATokenFactory.fromEncryptedToken(otherKey, encrypted);
			fail("a token read with another key");
		} catch (SSOException expected) {
		}
	}

	@Test
	public void tokenPastItsLifetimeAndLeewayIsExpired() throws Exception {
		long now = System.currentTimeMillis();
		// The token starts 600000 ms (10 minutes) ago and ends 120000 ms (2 minutes) ago, beyond a
		// 60-second leeway, so it reads back as expired after the round trip.
		SAToken token = new SAToken("alice", now - 600000, now - 120000, SAToken.Issuer.Gatekeeper, "0a1b2c3d4e5f");
		SAToken read = SATokenFactory.fromEncryptedToken(key, SATokenFactory.createEncryptedToken(token, key));
		assertTrue(read.isExpired());

		// within the default leeway of 60 seconds it is still valid
		token = new SAToken("alice", now - 600000, now - 30000, SAToken.Issuer.Gatekeeper, "0a1b2c3d4e5f");
		assertFalse(token.isExpired());
	}
}
