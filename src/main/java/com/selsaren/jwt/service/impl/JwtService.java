package com.selsaren.jwt.service.impl;

import com.nimbusds.jose.crypto.RSASSASigner;
import com.selsaren.jwt.service.IJwtService;
import com.quartetfs.biz.pivot.security.IAuthorityComparator;
import com.quartetfs.fwk.security.ISecurityFacade;

import java.security.interfaces.RSAPrivateKey;

/**
 * Json Web Token service issuing tokens signed with an RSA private key.
 * Signing is provided by the nimbus library 
 */
public class JwtService extends ASignedJwtService {	
	
	/**
	 * Create a {@link JwtService} with default token issuer.
	 * @param authorityComparator Comparator ordering the authorities (like ROLE_XXX)
	 * @param privateKey the private key to be used to sign this token. allows people receiving it to trust it. Note that this is 
	 * asymetric, receivers don't need to know (or worse use) the private key.
	 * @param expirationS Token expiry period in second
	 */
	public JwtService(IAuthorityComparator authorityComparator, RSAPrivateKey privateKey, int expirationS) {
		// Each constructor wraps the key in a new RSASSASigner, which matches the RS512 header set
		// by ASignedJwtService. This one uses DEFAULT_ISSUER.
		super(authorityComparator, new RSASSASigner(privateKey), IJwtService.DEFAULT_ISSUER, expirationS);
	}
	
	/**
	 * Create a {@link JwtService}
	 * @param authorityComparator Comparator ordering the authorities (like ROLE_XXX)
	 * @param privateKey the private key to be used to sign this token. allows people receiving it to trust it. Note that this is 
	 * asymetric, receivers don't need to know (or worse use) the private key.
	 * @param expirationS Token expiry period in second
	 * @param issuer the token issuer id (can be the webapp name)
	 */
	public JwtService(IAuthorityComparator authorityComparator, RSAPrivateKey privateKey, int expirationS, String issuer) {
		// This constructor takes expirationS before issuer, but the super constructor takes issuer
		// before expirationS. Keep the swap when editing either signature.
		super(authorityComparator, new RSASSASigner(privateKey), issuer, expirationS);
	}
	
	/**
	 * Create a {@link JwtService}
	 * @param securityFacade Security facade to use
	 * @param authorityComparator Comparator ordering the authorities (like ROLE_XXX)
	 * @param privateKey the private key to be used to sign this token. allows people receiving it to trust it. Note that this is 
	 * asymetric, receivers don't need to know (or worse use) the private key.
	 * @param expirationS Token expiry period in second
	 * @param issuer the token issuer id (can be the webapp name)
	 */
	public JwtService(ISecurityFacade securityFacade ,IAuthorityComparator authorityComparator, RSAPrivateKey privateKey, int expirationS, String issuer) {
		// Passing the facade explicitly skips the Registry lookup done by the other constructors.
		super(securityFacade, authorityComparator, new RSASSASigner(privateKey), issuer, expirationS);
	}

}
