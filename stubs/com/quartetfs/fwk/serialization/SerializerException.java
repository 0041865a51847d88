/*
 * Stand-in for the outside framework class of the same name, which cannot be had: written from its callers in src/main.
 */
package com.quartetfs.fwk.serialization;

import com.quartetfs.fwk.QuartetException;

/** Failure to serialize or deserialize a value. */
public class SerializerException extends QuartetException {

	private static final long serialVersionUID = 1L;

	public SerializerException(String message, Throwable cause) {
		super(message, cause);
	}
}
