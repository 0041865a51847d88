/*
 * Unchecked carrier for a ParseException so it can escape a Function;
 * AJwtAuthenticationProvider.authenticate unwraps the cause.
 */
package com.selsaren.jwt.impl;

import com.quartetfs.fwk.QuartetRuntimeException;

import java.text.ParseException;

/**
 * Wraps checked ParseException to allow using lambdas
 *
 */
public class RuntimeParseException extends QuartetRuntimeException {

	private static final long serialVersionUID = -2334969484474384114L;

	public RuntimeParseException(ParseException e) {
		super(e);
	}

}
