package com.selsaren.jwt.service.impl;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.selsaren.jwt.service.IJwtService;
import com.selsaren.security.IJwtAuthentication;
import com.quartetfs.biz.pivot.security.IAuthorityComparator;
import com.quartetfs.fwk.security.ISecurityDetails;
import com.quartetfs.fwk.security.ISecurityFacade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Base class for Jwt services that uses common ISecurityFacade
 */
public abstract class AJwtService implements IJwtService {

	/** Token expiration duration in milliseconds */
	protected final long expirationMs;

	/** Issuer id for the token */
	protected final String issuer;
	
	/** Security Facade */
	protected final ISecurityFacade securityFacade;

	/** Comparator ordering the authorities (like ROLE_XXX) */
	protected final IAuthorityComparator authorityComparator;


	/**
	 * Create the JWT service with the given security facade
	 * @param securityFacade Security facade to use
	 * @param authorityComparator Comparator ordering the authorities
	 * @param issuer the token issuer id (can be the webapp name)
	 * @param expirationS Maximum validity of the token in seconds (after this period the token is invalid).
	 */
	public AJwtService(ISecurityFacade securityFacade, IAuthorityComparator authorityComparator, String issuer, int expirationS) {
		this.securityFacade = securityFacade;
		this.authorityComparator = authorityComparator;
		this.issuer = issuer;
		// Seconds are widened to long before scaling, so any int value fits. For example, 3600 s
		// becomes 3,600,000 ms.
		this.expirationMs = TimeUnit.SECONDS.toMillis(expirationS);
	}
	
	@Override
	public String getToken() {
		ISecurityDetails details = this.securityFacade.snapshotSecurityDetails();
		
		// A missing snapshot or an anonymous user yields a null token, never a token for the
		// anonymous identity.
		if (null != details && !details.isAnonymous()) {
			return getToken(details.getUserName(), details.getGrantedAuthorities());
		} else {
			// No authentication, return a null token
			return null;
		}
	}


	/**
	 * @param username The name of the user to create the token for.
	 * @param authorities The authorities of this user
	 * @return a JWT security token
	 */
	@Override
	public String getToken(final String username, Collection<String> authorities) {
		JWTClaimsSet claimsSet = new JWTClaimsSet();
		
		fill(claimsSet, username, authorities, this.expirationMs);
		
		return create(claimsSet).serialize();
	}


	/**
	 * Abstract method to create a JWT.
	 * <p>
	 * Allows subclasses to choose plain, signed or encrypted tokens.
	 * @param claimsSet The token claims data
	 * @return The appropriate token type
	 */
	protected abstract JWT create(JWTClaimsSet claimsSet);


	/**
	 * Complete the given claim set with impacted values.
	 * @param claimsSet The claim set to complete
	 * @param username The token subject
	 * @param authorities The granted authorities of the subject
	 * @param expirationMs The token expiry period in milliseconds
	 */
	protected void fill(JWTClaimsSet claimsSet, String username, Collection<String> authorities, long expirationMs) {
		// One instant is used for issue, not-before and expiry, so expiry is exactly expirationMs
		// after issue.
		Date now = new Date();
		claimsSet.setSubject(username);

		// Authorities are copied before sorting so the caller's collection is left untouched. The
		// comparator gives the same claim order for the same set. Null authorities throw here.
		List<String> sortedAuthorities = new ArrayList<>(authorities);
		Collections.sort(sortedAuthorities, this.authorityComparator);
		claimsSet.setCustomClaim(IJwtAuthentication.AUTHORITIES_CLAIM, sortedAuthorities);
		claimsSet.setIssuer(this.issuer);
		claimsSet.setIssueTime(now);
		claimsSet.setExpirationTime(new Date(now.getTime() + expirationMs));
		claimsSet.setNotBeforeTime(now);
		// A random UUID gives every token a distinct id, even for the same user within the same
		// millisecond.
		claimsSet.setJWTID(UUID.randomUUID().toString());
	}

}
