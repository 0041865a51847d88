package com.selsaren.jwt.service;

import java.util.Collection;

/**
 * Service capable of issuing Json Web Tokens (JWT)
 */
public interface IJwtService {

	/**
	 * Default, generic, JWT issuer
	 */
	public static final String DEFAULT_ISSUER = "qfs";

	/**
	 * Creates a token for the user currently logged in the current thread
	 * @return the JWT token
	 */
	public String getToken();

	/**
	 * @param username The name of the user to create the token for.
	 * @param authorities The authorities of this user
	 * @return a JWT security token
	 */
	public String getToken(final String username, Collection<String> authorities);
	
}
