/*
 * Stand-in for the outside framework class of the same name, which cannot be had: written from its callers in src/main.
 */
package com.quartetfs.fwk.security;

/** Hashes a secret. */
public interface IEncryption {

	byte[] encrypt(Object secret) throws QuartetSecurityException;
}
