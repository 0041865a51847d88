/*
 * Checks JwtAuthenticationProvider against tokens signed by a JwtService built on the same key
 * pair, so a token issued here must verify with the public half handed to the provider. The
 * service helper lets each test edit the claims after the service has filled them, which is how
 * expired, not-yet-valid, wrongly issued or wrongly signed tokens are made. JUnit builds a new
 * instance for each test, so each test gets a fresh provider and user store, and switches such as
 * setFailOnDifferentAuthorities or a user cache do not carry over.
 */
package com.selsaren.jwt.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.ReadOnlyJWTClaimsSet;
import com.quartetfs.biz.pivot.security.IAuthorityComparator;
import com.selsaren.jwt.service.impl.JwtService;
import com.selsaren.security.impl.SpringSecurityFacade;

import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.springframework.cache.concurrent.ConcurrentMapCache;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.core.userdetails.cache.SpringCacheBasedUserCache;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;

public class JwtAuthenticationProviderTest {

	/**
	 * Generated once when the class loads and shared with the other test classes, which sign with
	 * its private half; 2048 bits.
	 */
	public static final KeyPair KEYS = JwtUtil.generateRRAKeyPair(2048);
	/** Reverse order, so that the claim's order shows the comparator at work. */
	public static final IAuthorityComparator COMPARATOR = (a, b) -> b.compareTo(a);

	/**
	 * The provider compares a token's authorities with these two, so by default a token must carry
	 * exactly both to pass.
	 */
	final InMemoryUserDetailsManager users = new InMemoryUserDetailsManager(
			User.withUsername("bob").password("pw").authorities("ROLE_ADMIN", "ROLE_USER").build());
	final JwtAuthenticationProvider provider = new JwtAuthenticationProvider((RSAPublicKey) KEYS.getPublic(), users);

	/**
	 * The anonymous subclass calls super.fill first, so change sees the service's own claims and
	 * can overwrite or clear them before the token is signed.
	 */
	public static JwtService service(KeyPair keys, int expirationS, String issuer, Consumer<JWTClaimsSet> change) {
		return new JwtService(new SpringSecurityFacade(), COMPARATOR, (RSAPrivateKey) keys.getPrivate(), expirationS, issuer) {
			@Override
			protected void fill(JWTClaimsSet claimsSet, String username, Collection<String> authorities, long expirationMs) {
				super.fill(claimsSet, username, authorities, expirationMs);
				change.accept(claimsSet);
			}
		};
	}

	/**
	 * Set.of throws on a repeated authority, so callers must pass distinct names.
	 */
	static String token(JwtService service, String user, String... authorities) {
		return service.getToken(user, Set.of(authorities));
	}

	public static String token(String user, String... authorities) {
		return token(service(KEYS, 60, "qfs", claims -> {}), user, authorities);
	}

	Authentication authenticate(String token) throws Exception {
		return provider.authenticate(new JwtAuthentication(token));
	}

	@Test
	void acceptsTheTokenThatJwtServiceIssues() throws Exception {
		JwtAuthentication result = (JwtAuthentication) authenticate(token("bob", "ROLE_ADMIN", "ROLE_USER"));

		assertTrue(result.isAuthenticated());
		assertEquals("bob", result.getName());
		assertEquals(Set.of("ROLE_ADMIN", "ROLE_USER"), AuthorityUtils.authorityListToSet(result.getAuthorities()));
		ReadOnlyJWTClaimsSet claims = result.getClaims();
		// The comparator reverses natural order, so "ROLE_USER" ('U') comes before "ROLE_ADMIN"
		// ('A') in the signed claim, while the authority set checked above ignores order.
		assertEquals(List.of("ROLE_USER", "ROLE_ADMIN"), Arrays.asList(claims.getStringArrayClaim("authorities")));
		assertEquals("qfs", claims.getIssuer());
		// An expiration of 60 seconds gives 60_000 ms between the issue and expiry times.
		assertEquals(60_000, claims.getExpirationTime().getTime() - claims.getIssueTime().getTime());
	}

	@Test
	void refusesTokensWhoseClaimsFail() {
		Date future = new Date(System.currentTimeMillis() + 60_000);
		// Each service breaks one check: a -10 s expiry makes the token expire before it is
		// issued, then a not-before a minute ahead, no not-before at all, another issuer, and a
		// signature from an unrelated 1024-bit key.
		for (JwtService service : List.of(
				service(KEYS, -10, "qfs", claims -> {}),
				service(KEYS, 60, "qfs", claims -> claims.setNotBeforeTime(future)),
				service(KEYS, 60, "qfs", claims -> claims.setNotBeforeTime(null)),
				service(KEYS, 60, "other", claims -> {}),
				service(JwtUtil.generateRRAKeyPair(1024), 60, "qfs", claims -> {}))) {
			String token = token(service, "bob", "ROLE_ADMIN", "ROLE_USER");
			assertThrows(BadCredentialsException.class, () -> authenticate(token));
		}
	}

	@Test
	void differentAuthoritiesAreRefusedUnlessAllowed() throws Exception {
		String token = token("bob", "ROLE_USER");
		// The token holds only "ROLE_USER" while the stored user has two authorities, so the
		// default refuses it.
		assertThrows(BadCredentialsException.class, () -> authenticate(token));

		provider.setFailOnDifferentAuthorities(false);
		// Once differences are allowed, the result carries the token's authorities, not the stored
		// ones.
		assertEquals(Set.of("ROLE_USER"), AuthorityUtils.authorityListToSet(authenticate(token).getAuthorities()));
	}

	@Test
	void refusesAnUnknownUser() {
		String token = token("eve", "ROLE_USER");
		// An unknown name fails with the user store's own exception rather than
		// BadCredentialsException.
		assertThrows(UsernameNotFoundException.class, () -> authenticate(token));
	}

	@Test
	void reloadsAStaleCachedUser() throws Exception {
		SpringCacheBasedUserCache cache = new SpringCacheBasedUserCache(new ConcurrentMapCache("users"));
		// The cached entry's "ROLE_OLD" matches no token authority, so authentication would fail
		// if the provider trusted the stale entry.
		cache.putUserInCache(User.withUsername("bob").password("pw").authorities("ROLE_OLD").build());
		provider.setUserCache(cache);

		// Succeeds without throwing, and afterwards the cache holds the store's current
		// authorities.
		authenticate(token("bob", "ROLE_ADMIN", "ROLE_USER"));

		assertEquals(Set.of("ROLE_ADMIN", "ROLE_USER"),
				AuthorityUtils.authorityListToSet(cache.getUserFromCache("bob").getAuthorities()));
	}
}
