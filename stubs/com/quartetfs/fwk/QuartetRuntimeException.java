/*
 * Stand-in for the outside framework class of the same name, which cannot be had: written from its callers in src/main.
 */
package com.quartetfs.fwk;

/** The framework's unchecked exception. */
public class QuartetRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public QuartetRuntimeException(String message) {
		super(message);
	}

	public QuartetRuntimeException(Throwable cause) {
		super(cause);
	}

	public QuartetRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
