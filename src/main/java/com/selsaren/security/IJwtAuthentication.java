package com.selsaren.security;

import java.util.Date;

import org.springframework.security.core.Authentication;

/**
 * A Json Web Token Security Context. 
 */
public interface IJwtAuthentication extends Authentication {

	/** Name of the authority claim (an array of ROLE_XXX) */
	String AUTHORITIES_CLAIM = "authorities";

	/**
	 * @return The raw JWT token to be used in Bearer header
	 */
	@Override
	Object getCredentials();
	
	/** @return The token expiration time */
	Date getExpirationTime();
	

}
