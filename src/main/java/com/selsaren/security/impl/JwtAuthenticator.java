package com.selsaren.security.impl;

import com.selsaren.jwt.impl.JwtFilter;
import com.selsaren.jwt.service.IJwtService;
import com.selsaren.security.IJwtAuthentication;
import com.quartetfs.fwk.security.QuartetSecurityException;

import java.util.Objects;

import org.springframework.security.core.Authentication;

/**
 * Trust the spring security context to create a JWT token with the current user information.
 */
public class JwtAuthenticator extends ASpringAuthenticator {
	
	/** Service creating tokens for non-JWT authentications (may be null) */
	protected final IJwtService jwtService;
	
	/** Constructor without jwt service */
	public JwtAuthenticator() {
		
		// Without a service, only an existing JWT authentication can produce a header.
		this.jwtService = null;
	}

	/** Constructor with jwt service */
	public JwtAuthenticator(IJwtService jwtService) {
		
		this.jwtService = Objects.requireNonNull(jwtService);
	}

	/**
	 * Gets the Spring security context filled by previous logins.
	 */
	@Override
	public String getAuthorizationHeader() {
		Authentication auth = this.getCurrentAuthentication();
		
		if (null == auth) {
			throw new IllegalStateException("The current thread is not authenticated");
		}
		
		if (this.isAnonymous(auth)) {
			// Anonymous users get no header, while a missing authentication is an error.
			return null;
		}
		
		String token = null;
		
		if (auth instanceof IJwtAuthentication) {
			// The token already held by a JWT authentication is reused. A null credential falls
			// through to the service below.
			token = Objects.toString(auth.getCredentials(), null);
		}
		if (null == token && null == this.jwtService) {
			throw new IllegalStateException("The current thread is not authenticated with jwt: " + auth.getClass().getSimpleName());
		}
		
		if (null == token) {
			try {
				token = this.jwtService.getToken(auth.getName(), SecurityUtil.getGrantedRoles(auth.getAuthorities()));
			} catch (RuntimeException e) {
				// Runtime failures from the service are rethrown with the user name attached.
				throw new QuartetSecurityException(auth.getName(), e);
			}
		}
		
		return this.getAuthenticationScheme() + " " + token;
	}

	/**
	 * @return Returns the scheme of the authentication header. Defaults to "Bearer"
	 */
	protected String getAuthenticationScheme() {
		return JwtFilter.BEARER;
	}
}
