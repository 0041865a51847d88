package com.selsaren.jwt.service.impl;

import com.selsaren.fwk.services.UnauthorizedAccessException;
import com.selsaren.jwt.service.IJwtRestService;
import com.selsaren.jwt.service.IJwtService;

import java.util.Collections;

import javax.ws.rs.core.Response;

/**
 * Answers {"token": "..."} for the current user.
 */
public class JwtRestService implements IJwtRestService {

	/** Token service */
	protected final IJwtService jwtService;

	public JwtRestService(IJwtService jwtService) {
		this.jwtService = jwtService;
	}

	@Override
	public Response getToken() throws UnauthorizedAccessException {
		// The service gives no token without a user, or for an anonymous one.
		final String token = this.jwtService.getToken();
		if (null == token) {
			throw new UnauthorizedAccessException("No authenticated user to issue a token for");
		}
		return Response.ok(Collections.singletonMap("token", token)).build();
	}
}
