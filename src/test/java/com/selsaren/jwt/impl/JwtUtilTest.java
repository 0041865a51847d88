/*
 * Runs JwtUtil.main as a key generator, captures what it prints, parses the two Base64 keys back
 * and checks that they form one RSA pair of the requested size.
 */
package com.selsaren.jwt.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.junit.jupiter.api.Test;

class JwtUtilTest {

	@Test
	void mainPrintsAKeyPairThatParsesBack() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// System.out is swapped for a buffer and restored in finally, so a failing main does not
		// leave later tests printing into it.
		System.setOut(new PrintStream(out, true));
		try {
			JwtUtil.main(new String[] { "1024" });
		} finally {
			System.setOut(stdout);
		}
		// \R matches any line break, so on any platform the second and third printed lines hold
		// the keys after their fixed labels.
		String[] lines = out.toString().split("\\R");
		RSAPublicKey publicKey = JwtUtil.parseRSAPublicKey(lines[1].substring("public key (in Base64): ".length()));
		RSAPrivateKey privateKey = JwtUtil.parseRSAPrivateKey(lines[2].substring("private key (in Base64): ".length()));

		assertEquals(1024, publicKey.getModulus().bitLength());
		assertEquals(publicKey.getModulus(), privateKey.getModulus());
		// The two keys are one pair: what one encrypts, the other decrypts.
		BigInteger message = BigInteger.valueOf(42);
		assertEquals(message, message.modPow(publicKey.getPublicExponent(), publicKey.getModulus())
				.modPow(privateKey.getPrivateExponent(), privateKey.getModulus()));
	}

	@Test
	void mainWithoutKeySizeFails() {
		// A missing key size is an error, not a default.
		assertThrows(IllegalArgumentException.class, () -> JwtUtil.main(new String[0]));
	}
}
