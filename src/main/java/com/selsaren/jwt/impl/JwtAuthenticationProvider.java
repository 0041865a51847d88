package com.selsaren.jwt.impl;

import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.selsaren.jwt.service.IJwtService;

import java.security.interfaces.RSAPublicKey;

import org.springframework.security.core.userdetails.UserDetailsService;

/**
 * Basic JWT RSA public key authentication
 *
 */
public class JwtAuthenticationProvider extends ASignedJwtAuthenticationProvider {

	public JwtAuthenticationProvider(RSAPublicKey publicKey, UserDetailsService userDetailsService) {
		// Accepts only RSA-signed tokens that verify against this key and carry the default issuer.
		super(new RSASSAVerifier(publicKey), userDetailsService, IJwtService.DEFAULT_ISSUER);
	}
}
