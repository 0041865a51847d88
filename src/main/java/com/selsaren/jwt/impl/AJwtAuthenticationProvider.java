/*
 * Validates JWT authentication requests for Spring Security in a fixed order. authenticate casts
 * the request to JwtAuthentication, and check runs preCheck on the time and issuer claims. It then
 * dispatches on the token's concrete class to onPlainToken, onSignedToken or onEncryptedToken, and
 * finally checkUser loads the account and compares it with the token. The three token hooks reject
 * by default, so a subclass must override at least one for any token to pass. Only after every
 * check succeeds is the same JWT wrapped again as an authenticated JwtAuthentication.
 */
package com.selsaren.jwt.impl;

import com.nimbusds.jwt.EncryptedJWT;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.PlainJWT;
import com.nimbusds.jwt.ReadOnlyJWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.selsaren.logging.MessagesActiveViamWeb;

import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.security.authentication.AccountStatusUserDetailsChecker;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserCache;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsChecker;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.cache.NullUserCache;
import org.springframework.util.Assert;

/**
 * Base class for JWT authentication implementations
 *
 */
public abstract class AJwtAuthenticationProvider implements AuthenticationProvider, InitializingBean {

	/**
	 * Used to warn when the local authorities and the token's authorities differ, just before that
	 * mismatch is thrown.
	 */
	private static final Logger LOGGER = MessagesActiveViamWeb.getLogger(AJwtAuthenticationProvider.class);

	/**
	 * Compared with the iss claim by exact, case-sensitive String.equals; never null, because the
	 * constructor refuses null.
	 */
	protected final String expectedReferenceIssuer;
	/** UserDetailsChecker implementation - checks against the user status */
	protected UserDetailsChecker authenticationChecks = new AccountStatusUserDetailsChecker();
	protected final UserDetailsService userDetailsService;
	/**
	 * The default NullUserCache holds nothing, so every check loads the user from
	 * userDetailsService until setUserCache installs a real cache.
	 */
	protected UserCache userCache = new NullUserCache();
	/**
	 * When true, the user's stored authorities must equal the token's authorities claim as a set;
	 * setFailOnDifferentAuthorities can switch the comparison off.
	 */
	protected boolean failOnDifferentAuthorities = true;

	public AJwtAuthenticationProvider(UserDetailsService userDetailsService, String referenceIssuer) {
		super();
		if (null == userDetailsService) {
			throw new IllegalArgumentException("userDetailsService is null");
		}
		this.userDetailsService = userDetailsService;
		if (null == referenceIssuer) {
			throw new IllegalArgumentException("referenceIssuer is null");
		}
		this.expectedReferenceIssuer = referenceIssuer;
	}

	@Override
	public boolean supports(Class<?> authentication) {
		// Only JwtAuthentication and its subclasses are accepted, and authenticate relies on this
		// for its unchecked cast.
		return JwtAuthentication.class.isAssignableFrom(authentication);
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Spring calls this after the setters have run; setUserCache accepts null, so this is
		// where a null cache is refused.
		Assert.notNull(this.userCache, "A user cache must be set");
		Assert.notNull(this.authenticationChecks, "A UserDetailsChecker must be set");
	}

	protected JwtAuthentication parseToAuthenticate(JWT jwt) throws ParseException {
		// The second argument marks the new token authenticated; its authorities are read from the
		// claims again, so a malformed authorities claim can still fail here.
		return new JwtAuthentication(jwt, true);
	}

	protected BadCredentialsException wrapParseException(ParseException e) {
		return new BadCredentialsException("Failed to create a trusted token", e);
	}

	@Override
	public Authentication authenticate(Authentication authentication) throws AuthenticationException {
		JwtAuthentication auth = (JwtAuthentication) authentication;
		
		check(auth);
		
		try {
			return parseToAuthenticate(auth.getJwt());
		} catch (ParseException e) {
			throw wrapParseException(e);
		} catch (RuntimeParseException e) {
			// extractAuthorities runs inside the constructor's lambda, so its ParseException
			// arrives wrapped in RuntimeParseException; unwrapping the cause gives both paths the
			// same BadCredentialsException.
			throw wrapParseException((ParseException) e.getCause());
		}
	}

	protected void check(JwtAuthentication auth) throws AuthenticationException {
		// Claim checks run first, so an expired token or a wrong issuer is refused before any
		// signature work or user lookup.
		preCheck(auth);
		
		JWT jwt = auth.getJwt();
		if (jwt instanceof PlainJWT) {
			onPlainToken((PlainJWT) jwt);

		} else if (jwt instanceof SignedJWT) {
			onSignedToken((SignedJWT) jwt);

		} else if (jwt instanceof EncryptedJWT) {
			onEncryptedToken((EncryptedJWT) jwt);

		} else {
			// Reached only for a JWT whose class is none of the three known subclasses.
			throw new BadCredentialsException("Unsupported token's class: " + jwt.getClass().getName());
		}

		checkUser(auth);
	}
	
	protected void checkUser(JwtAuthentication authentication) throws AuthenticationException {
		// getName is derived from the principal, which here is the sub claim, so the subject names
		// the account to load.
		String username = authentication.getName();
		
		UserDetails user;
		boolean cacheWasUsed;
		{
			// On a cache hit the cached copy is checked first; on a miss the user is loaded and,
			// if it passes, cached below.
			user = this.userCache.getUserFromCache(username);
			if (null == user) {
				cacheWasUsed = false;
				user = this.userDetailsService.loadUserByUsername(username);
				// Only evaluated when the JVM runs with assertions enabled.
				assert null != user : username;
			} else {
				cacheWasUsed = true;
			}
		}

		// Pre-auth user check
		try {
			doCheckUser(user, authentication);
		} catch (AuthenticationException e) {
			// A failure on a freshly loaded user is final. A failure on a cached user may come
			// from stale data, so the entry is evicted and the user is reloaded and checked once
			// more, and any second failure propagates.
			if (!cacheWasUsed) {
				throw e;
			}
			cacheWasUsed = false;
			this.userCache.removeUserFromCache(username);
			user = this.userDetailsService.loadUserByUsername(username);
			assert null != user : username;
			doCheckUser(user, authentication);
		}
		// Only a user loaded from the service during this call is put in the cache, which also
		// refreshes the entry after an eviction.
		if (!cacheWasUsed) {
			this.userCache.putUserInCache(user);
		}
	}
		
	protected void doCheckUser(UserDetails user, JwtAuthentication authentication) throws AuthenticationException {
		// Account status checks run before the authority comparison.
		this.authenticationChecks.check(user);
		checkUserAuthorities(user, authentication);
	}

	protected void checkUserAuthorities(UserDetails user, JwtAuthentication authentication) throws AuthenticationException {
		if (!this.failOnDifferentAuthorities) {
			return;
		}
		// Copying into sets ignores order and duplicates: local [ROLE_A, ROLE_B] equals token
		// [ROLE_B, ROLE_A, ROLE_A], while a token with [ROLE_A] alone fails.
		Set<GrantedAuthority> local = new HashSet<GrantedAuthority>(user.getAuthorities());
		Set<GrantedAuthority> fromToken = new HashSet<GrantedAuthority>(authentication.getAuthorities());
		if (!local.equals(fromToken)) {
			String msg = "The local authorities (" + local + ") of the user '" + user.getUsername()
					+ "' are not the same than the ones in the JWT (" + fromToken + ')';
			LOGGER.warning(msg);
			throw new BadCredentialsException(msg);
		}
	}
	
	protected void preCheck(JwtAuthentication auth) throws AuthenticationException {
		// A single reference time is used for both bounds.
		final Date referenceTime = new Date();
		final ReadOnlyJWTClaimsSet claims = auth.getClaims();

		// Check expiration date
		final Date expirationTime = claims.getExpirationTime();
		// A missing exp is refused too. An exp equal to now is not before it and passes: with exp
		// 10:00, a check at 10:05 fails and a check at 09:59 passes.
		if (expirationTime == null || expirationTime.before(referenceTime)) {
			throw new BadCredentialsException("The token is expired");
		}

		// Check "not before" time
		final Date notBeforeTime = claims.getNotBeforeTime();
		// A missing nbf is refused as well, so every token must carry both nbf and exp.
		if (notBeforeTime == null || notBeforeTime.after(referenceTime)) {
			throw new BadCredentialsException("NotBeforeTime is after current time");
		}
		
		checkIssuer(claims);
	}
	
	protected void checkIssuer(ReadOnlyJWTClaimsSet claims) throws AuthenticationException {
		final String issuer = claims.getIssuer();
		// Calling equals on the expected value makes a missing iss compare unequal and be rejected
		// rather than throw.
		if (!this.expectedReferenceIssuer.equals(issuer)) {
			throw new BadCredentialsException("Invalid issuer: " + issuer);
		}
	}
	
	// -------- Internal api
	
	protected void onPlainToken(PlainJWT jwt) throws UnsupportedOperationException, AuthenticationException {
		// Unsigned tokens are refused unless a subclass overrides this hook.
		throw new BadCredentialsException("Unsecured plain tokens are not supported");
	}
	
	protected void onSignedToken(SignedJWT jwt) throws UnsupportedOperationException, AuthenticationException {
		// Rejects by default; ASignedJwtAuthenticationProvider overrides this hook with signature
		// verification.
		throw new BadCredentialsException("Unsupported token type: SignedJWT");
	}
	
	protected void onEncryptedToken(EncryptedJWT jwt) throws UnsupportedOperationException, AuthenticationException {
		// Rejects by default; a subclass must override this hook to accept encrypted tokens.
		throw new BadCredentialsException("Unsupported token type: EncryptedJWT");
	}
	
	// -------- Config API

	public void setUserCache(UserCache userCache) {
		// Accepts null, which afterPropertiesSet then refuses when the container runs it.
		this.userCache = userCache;
	}
	
	public void setFailOnDifferentAuthorities(boolean enable) {
		this.failOnDifferentAuthorities = enable;
	}
}
