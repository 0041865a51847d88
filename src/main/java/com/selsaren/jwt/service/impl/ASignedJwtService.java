package com.selsaren.jwt.service.impl;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.quartetfs.biz.pivot.security.IAuthorityComparator;
import com.quartetfs.fwk.QuartetRuntimeException;
import com.quartetfs.fwk.Registry;
import com.quartetfs.fwk.security.ISecurityFacade;

/**
 * Base class for signed JWT services.
 */
public abstract class ASignedJwtService extends AJwtService{

	/** Token signer */
	protected final JWSSigner signer;

	
	/**
	 * Create a Signed JWT service.
	 * @param authorityComparator Comparator ordering the authorities (like ROLE_XXX)
	 * @param signer The signer for the created token
	 * @param issuer the token issuer id (can be the webapp name)
	 * @param expirationS Token expiry period in second
	 */
	public ASignedJwtService(IAuthorityComparator authorityComparator, JWSSigner signer, String issuer, int expirationS) {
		// The facade is looked up from the Registry once, at construction.
		this(Registry.create(ISecurityFacade.class), authorityComparator, signer, issuer, expirationS);
	}
	
	
	/**
	 * Create a Signed JWT service.
	 * @param securityFacade Security facade to use
	 * @param authorityComparator Comparator ordering the authorities (like ROLE_XXX)
	 * @param signer The signer for the created token
	 * @param issuer the token issuer id (can be the webapp name)
	 * @param expirationS Token expiry period in second
	 */
	public ASignedJwtService(ISecurityFacade securityFacade, IAuthorityComparator authorityComparator, JWSSigner signer, String issuer, int expirationS) {
		super(securityFacade, authorityComparator, issuer, expirationS);
		this.signer = signer;
	}


	@Override
	protected SignedJWT create(JWTClaimsSet claimsSet) {
		// The header is always RS512 whatever signer was given. A signer that cannot produce RS512
		// makes sign throw JOSEException.
		SignedJWT signedJWT = new SignedJWT(new JWSHeader(JWSAlgorithm.RS512), claimsSet);
		
		try {	
			signedJWT.sign(this.signer);
			return signedJWT;
		} catch (JOSEException e) {
			// A signing failure becomes unchecked, with the token subject as the message.
			throw new QuartetRuntimeException(claimsSet.getSubject(), e);
		}
	}

}
