/*
 * Exercises the authenticators that turn the login held in Spring's SecurityContextHolder into an
 * Authorization header for outgoing calls. SpringAuthenticator sends Basic for a password login
 * and Bearer for a JWT login. JwtAuthenticator reuses a JWT login or, when given a JwtService,
 * issues a token. JwtUserAuthenticator issues a token for a fixed name. Tests log in by writing
 * the context directly and clear it after each test, so no login leaks into the next one.
 */
package com.selsaren.security.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selsaren.jwt.impl.JwtAuthentication;
import com.selsaren.jwt.impl.JwtAuthenticationProviderTest;
import com.selsaren.jwt.service.impl.JwtService;
import com.selsaren.jwt.service.impl.JwtUserAuthenticator;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;

class AuthenticatorsTest {

	/**
	 * Signs with the shared key pair, so tokens it issues parse like those from
	 * JwtAuthenticationProviderTest.
	 */
	final JwtService jwtService = JwtAuthenticationProviderTest.service(JwtAuthenticationProviderTest.KEYS, 60, "qfs", claims -> {});

	static void login(Authentication authentication) {
		SecurityContextHolder.getContext().setAuthentication(authentication);
	}

	/**
	 * Expects "Bearer <token>" and returns the parsed token so that its claims can be checked.
	 */
	static JwtAuthentication parseHeader(String header) throws Exception {
		assertEquals("Bearer", header.split(" ")[0]);
		return new JwtAuthentication(header.split(" ")[1]);
	}

	@AfterEach
	void logout() {
		SecurityContextHolder.clearContext();
	}

	@Test
	void springAuthenticatorGivesBasicOrBearer() throws Exception {
		SpringAuthenticator authenticator = new SpringAuthenticator();
		login(new UsernamePasswordAuthenticationToken("bob", "pw"));
		assertEquals("Basic Ym9iOnB3", authenticator.getAuthorizationHeader());

		String token = JwtAuthenticationProviderTest.token("bob", "ROLE_USER");
		login(new JwtAuthentication(token));
		// A JWT login is sent back with its token unchanged.
		assertEquals("Bearer " + token, authenticator.getAuthorizationHeader());
	}

	@Test
	void jwtAuthenticatorReusesATokenOrIssuesOne() throws Exception {
		String token = JwtAuthenticationProviderTest.token("bob", "ROLE_USER");
		login(new JwtAuthentication(token));
		assertEquals("Bearer " + token, new JwtAuthenticator().getAuthorizationHeader());

		login(new UsernamePasswordAuthenticationToken("bob", "pw", AuthorityUtils.createAuthorityList("ROLE_USER")));
		// Without a service, a password login has no token to reuse, so the call fails.
		assertThrows(IllegalStateException.class, () -> new JwtAuthenticator().getAuthorizationHeader());
		// With a service, a token is issued for the current login's name and authorities.
		JwtAuthentication issued = parseHeader(new JwtAuthenticator(jwtService).getAuthorizationHeader());
		assertEquals("bob", issued.getName());
		assertEquals(List.of("ROLE_USER"), issued.getClaims().getStringListClaim("authorities"));
	}

	@Test
	void authenticatorsGiveNullForAnonymousAndFailWithoutAuthentication() {
		for (AAuthenticator authenticator : List.of(new SpringAuthenticator(), new JwtAuthenticator(jwtService))) {
			// Having no authentication at all is an error, while an anonymous login gives no
			// header.
			assertThrows(IllegalStateException.class, authenticator::getAuthorizationHeader);
			login(new AnonymousAuthenticationToken("key", "anonymous", AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS")));
			assertNull(authenticator.getAuthorizationHeader());
			// Clears the context so the next authenticator starts with no login.
			logout();
		}
	}

	@Test
	void jwtUserAuthenticatorIssuesATokenForTheNamedUser() throws Exception {
		InMemoryUserDetailsManager users = new InMemoryUserDetailsManager(
				User.withUsername("bob").password("pw").authorities("ROLE_USER", "ROLE_ADMIN").build());

		// No login is made in this test, so the name and authorities come from the named user in
		// the store.
		JwtAuthentication issued = parseHeader(new JwtUserAuthenticator("bob", jwtService, users).getAuthorizationHeader());

		assertEquals("bob", issued.getName());
		assertEquals(Set.of("ROLE_USER", "ROLE_ADMIN"), AuthorityUtils.authorityListToSet(issued.getAuthorities()));
	}
}
