/*
 * Stand-in for the outside framework class of the same name, which cannot be had: written from its callers in src/main.
 */
package com.quartetfs.fwk;

/** The framework's checked exception. */
public class QuartetException extends Exception {

	private static final long serialVersionUID = 1L;

	public QuartetException(String message, Throwable cause) {
		super(message, cause);
	}
}
