/*
 * RSA key helpers: a command-line generator that prints a new key pair as Base64, and parsers that
 * turn such Base64 strings back into keys. The public key is printed in its X.509 encoding and the
 * private key in PKCS#8. These are the encodings parseRSAPublicKey and parseRSAPrivateKey expect,
 * so the printed strings can be passed back to them.
 */
package com.selsaren.jwt.impl;

import com.quartetfs.fwk.QuartetRuntimeException;

import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.springframework.security.crypto.codec.Base64;

/**
 * Utility for JWT processing at runtime and help to generate keys.
 */
public class JwtUtil {

	public static KeyPair generateRRAKeyPair(int keySize) {
		try {
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
			// SHA1PRNG from the SUN provider supplies the randomness. A missing provider or
			// algorithm, or a key size the generator refuses, is rethrown as a RuntimeException.
			SecureRandom random = SecureRandom.getInstance("SHA1PRNG", "SUN");
			keyGen.initialize(keySize, random);
			return keyGen.generateKeyPair();
		} catch (NoSuchProviderException | NoSuchAlgorithmException | RuntimeException e) {
			throw new RuntimeException("Could not generate key pair", e);
		}
	}

	public static RSAPublicKey parseRSAPublicKey(String base64Key) {
		try {
			KeyFactory factory = KeyFactory.getInstance("RSA");
			// The string is turned into bytes with the platform default charset. Bad Base64 and a
			// key of the wrong form both end as QuartetRuntimeException.
			byte[] encodedKey = Base64.decode(base64Key.getBytes());
			return (RSAPublicKey) factory.generatePublic(new X509EncodedKeySpec(encodedKey));
		} catch (NoSuchAlgorithmException | InvalidKeySpecException | RuntimeException e) {
			throw new QuartetRuntimeException("Could not create public key", e);
		}
	}

	public static RSAPrivateKey parseRSAPrivateKey(String base64Key) {
		try {
			KeyFactory factory = KeyFactory.getInstance("RSA");
			// Expects the Base64 of a PKCS#8 encoding, the form dump prints for the private key.
			byte[] encodedKey = Base64.decode(base64Key.getBytes());
			return (RSAPrivateKey) factory.generatePrivate(new PKCS8EncodedKeySpec(encodedKey));
		} catch (NoSuchAlgorithmException | InvalidKeySpecException | RuntimeException e) {
			throw new QuartetRuntimeException("Could not create private key", e);
		}
	}

	// -------- Main

	public static String base64Encode(Key key) {
		return new String(Base64.encode(key.getEncoded()));
	}

	public static void main(String[] args) {
		// The single argument is the key size in bits.
		if (args.length == 0) {
			throw new IllegalArgumentException("Please specify the key size in bits");
		}
		// A non-numeric size throws NumberFormatException here, outside the key generator's error
		// wrapping.
		int keySize = Integer.parseInt(args[0]);
		System.out.println("Generating RSA key pair: " + keySize + " bits");
		KeyPair keyPair = generateRRAKeyPair(keySize);
		dump(keyPair);
	}

	private static void dump(KeyPair keyPair) {
		StringBuilder b = new StringBuilder();
		b.append("public key (in Base64): ").append(JwtUtil.base64Encode(keyPair.getPublic()));
		b.append(System.lineSeparator());
		b.append("private key (in Base64): ").append(JwtUtil.base64Encode(keyPair.getPrivate()));

		System.out.println(b);
	}
}
