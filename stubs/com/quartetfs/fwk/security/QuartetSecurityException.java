/*
 * Stand-in for the outside framework class of the same name, which cannot be had: written from its callers in src/main.
 */
package com.quartetfs.fwk.security;

import com.quartetfs.fwk.QuartetRuntimeException;

/** A security failure. */
public class QuartetSecurityException extends QuartetRuntimeException {

	private static final long serialVersionUID = 1L;

	public QuartetSecurityException(String message) {
		super(message);
	}

	public QuartetSecurityException(String message, Throwable cause) {
		super(message, cause);
	}
}
