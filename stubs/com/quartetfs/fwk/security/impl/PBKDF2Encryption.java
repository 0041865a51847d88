/*
 * Stand-in for the outside framework class of the same name, which cannot be had: written from its callers in src/main.
 */
package com.quartetfs.fwk.security.impl;

import com.quartetfs.fwk.security.IEncryption;
import com.quartetfs.fwk.security.QuartetSecurityException;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** Salted PBKDF2 hash: a random salt followed by the derived key. */
public class PBKDF2Encryption implements IEncryption {

	protected static final int SALT_BYTES = 16;
	protected static final int ITERATIONS = 10000;
	protected static final int KEY_BITS = 256;

	protected final SecureRandom random = new SecureRandom();

	@Override
	public byte[] encrypt(Object secret) throws QuartetSecurityException {
		byte[] salt = new byte[SALT_BYTES];
		random.nextBytes(salt);
		try {
			PBEKeySpec spec = new PBEKeySpec(secret.toString().toCharArray(), salt, ITERATIONS, KEY_BITS);
			byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
			byte[] result = new byte[SALT_BYTES + key.length];
			System.arraycopy(salt, 0, result, 0, SALT_BYTES);
			System.arraycopy(key, 0, result, SALT_BYTES, key.length);
			return result;
		} catch (GeneralSecurityException e) {
			throw new QuartetSecurityException("Could not hash the secret", e);
		}
	}
}
