package com.selsaren.security.impl;

/**
 * Base class of the authenticators, which give the Authorization header to send for a user.
 */
public abstract class AAuthenticator {

	/**
	 * @return the value of the Authorization header, or null when there is nothing to authenticate
	 */
	public abstract String getAuthorizationHeader();
}
