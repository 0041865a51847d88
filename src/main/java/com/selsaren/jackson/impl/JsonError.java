/*
 * An immutable holder of one message string, used as an error body.
 */
package com.selsaren.jackson.impl;

/**
 * A JSON error body: {"message": "..."}.
 */
public class JsonError {

	protected final String message;

	public JsonError(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "JsonError[" + message + "]";
	}
}
