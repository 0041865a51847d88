package com.selsaren.jwt.service;

import com.selsaren.fwk.services.UnauthorizedAccessException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * A rest service that exposes a token using the Json Web Tokens Standard.
 */
public interface IJwtRestService {


	/**
	 * Returns a Json Web Token for the current user, making it unnecessary to use
	 * a HTTP Basic Authorization.
	 */
	@Produces(MediaType.APPLICATION_JSON)
	@GET
	@Path("token")
	public Response getToken() throws UnauthorizedAccessException;
	
}
