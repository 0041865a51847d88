package com.selsaren.fwk.services;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Thrown by a REST service when no user may be served; it reaches the client as 401 Unauthorized.
 */
public class UnauthorizedAccessException extends WebApplicationException {

	private static final long serialVersionUID = 1L;

	public UnauthorizedAccessException(String message) {
		super(message, Response.Status.UNAUTHORIZED);
	}
}
