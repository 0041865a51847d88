/*
 * Adds signature verification to the base provider: signed tokens pass only when the stored
 * JWSVerifier accepts their signature. Plain and encrypted tokens keep the base class's rejection.
 */
package com.selsaren.jwt.impl;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jwt.SignedJWT;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetailsService;

/**
 * Base implementation of a signed JWT authentication
 *
 */
public abstract class ASignedJwtAuthenticationProvider extends AJwtAuthenticationProvider {

	protected final JWSVerifier verifier;

	public ASignedJwtAuthenticationProvider(JWSVerifier verifier, UserDetailsService userDetailsService, String referenceIssuer) {
		super(userDetailsService, referenceIssuer);
		this.verifier = verifier;
	}
	
	@Override
	protected void onSignedToken(SignedJWT jwt) throws AuthenticationException {
		try {
			// A false result and a JOSEException raised by the verifier both end in the same
			// BadCredentialsException.
			if (!jwt.verify(this.verifier)) {
				throw new BadCredentialsException("Signature validation failed");
			}
		} catch (JOSEException e) {
			throw new BadCredentialsException("Signature validation failed");
		}
	}

}
