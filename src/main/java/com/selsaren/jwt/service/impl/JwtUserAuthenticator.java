/*
 * Builds a bearer Authorization header for one fixed user name. getAuthorizationHeader calls
 * createToken, which looks the user up through the UserDetailsService, turns the user's
 * authorities into role strings with SecurityUtil, and asks the IJwtService for a token for that
 * name and those roles. Any failure on that path is logged at INFO and rethrown unchecked as a
 * QuartetRuntimeException, so callers see no checked exceptions.
 */
package com.selsaren.jwt.service.impl;

import com.selsaren.jwt.impl.JwtFilter;
import com.selsaren.jwt.service.IJwtService;
import com.selsaren.logging.MessagesActiveViamWeb;
import com.selsaren.security.impl.AAuthenticator;
import com.selsaren.security.impl.SecurityUtil;
import com.quartetfs.fwk.QuartetException;
import com.quartetfs.fwk.QuartetRuntimeException;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Allows creating a user authentication with a Json Web Token
 */
public class JwtUserAuthenticator extends AAuthenticator {

	private static Logger logger = MessagesActiveViamWeb.getLogger(JwtUserAuthenticator.class);


	/** Username */
	protected final String username;
	
	/** Token service */
	protected final IJwtService jwtService;
	
	/** User details Service */
	protected final UserDetailsService userDetailsService;

	/**
	 * Constructor
	 */
	public JwtUserAuthenticator(String username, IJwtService jwtService, UserDetailsService userDetailsService) {
		this.username = username;
		this.jwtService = jwtService;
		this.userDetailsService = userDetailsService;
	}

	@Override
	public String getAuthorizationHeader() {
		try {
			// A new token is requested on every call rather than kept between calls.
			String token = createToken(username);
			return JwtFilter.BEARER + " " + token;
		} catch (Exception e) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "Failed to create token for " + username, e);
			}
			throw new QuartetRuntimeException(e);
		}
	}

	/**
	 * The username parameter shadows the field, and getAuthorizationHeader passes the field. A
	 * null result from loadUserByUsername becomes an IllegalArgumentException, which the caller
	 * then wraps like any other failure.
	 */
	protected String createToken(String username) throws UsernameNotFoundException, QuartetException {
		UserDetails userDetails = userDetailsService.loadUserByUsername(username);
		if (userDetails == null) {
			throw new IllegalArgumentException(
					"Could not create token for user " + username + ", this user is unknown by the userDetails service.");
		}
		
		return jwtService.getToken(username, SecurityUtil.getGrantedRoles(userDetails.getAuthorities()));
	}
}
