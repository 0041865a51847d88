/*
 * Tests SpringSecurityFacade, which lets code run as another identity by setting SecurityDetails
 * into Spring's context, and tests JwtService issuing a token for whoever is logged in. An
 * override is allowed when nobody is logged in or the logged-in name matches, and clearing
 * restores what was there before. An override with a different name fails, and so does a clear
 * when nothing was overridden. The context is cleared after each test.
 */
package com.selsaren.security.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quartetfs.fwk.security.QuartetSecurityException;
import com.quartetfs.fwk.security.impl.SecurityDetails;
import com.selsaren.fwk.services.UnauthorizedAccessException;
import com.selsaren.jwt.impl.JwtAuthentication;
import com.selsaren.jwt.impl.JwtAuthenticationProviderTest;
import com.selsaren.jwt.service.impl.JwtRestService;
import com.selsaren.jwt.service.impl.JwtService;

import java.security.interfaces.RSAPrivateKey;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

class SpringSecurityFacadeTest {

	final SpringSecurityFacade facade = new SpringSecurityFacade();

	@AfterEach
	void logout() {
		SecurityContextHolder.clearContext();
	}

	@Test
	void overridesOnlyAnEqualIdentityAndClearsOnlyAnOverride() {
		SecurityDetails alice = new SecurityDetails("alice", Set.of("ROLE_USER"), false);
		// Nobody is logged in yet, so any identity may be set.
		facade.setSecurityDetails(alice);
		assertEquals("alice", facade.getUserName());
		assertEquals(Set.of("ROLE_USER"), facade.getGrantedRoles());
		facade.clearSecurityDetails();
		// Clearing an override made on an empty context leaves the context empty.
		assertNull(SecurityContextHolder.getContext().getAuthentication());

		Authentication bob = new UsernamePasswordAuthenticationToken("bob", "pw", AuthorityUtils.createAuthorityList("ROLE_USER"));
		AuthenticatorsTest.login(bob);
		// A name different from the current login is refused.
		assertThrows(QuartetSecurityException.class, () -> facade.setSecurityDetails(alice));
		// Nothing has been overridden yet, so clearing is refused.
		assertThrows(QuartetSecurityException.class, facade::clearSecurityDetails);
		facade.setSecurityDetails(new SecurityDetails("bob", Set.of("ROLE_USER"), false));
		facade.clearSecurityDetails();
		// Clearing puts back the very same login object, not a copy.
		assertSame(bob, SecurityContextHolder.getContext().getAuthentication());
	}

	@Test
	void jwtServiceIssuesATokenForTheCurrentUserThroughTheRegistryFacade() throws Exception {
		// Built without a facade, yet the assertions below show it still reads the current login.
		JwtService service = new JwtService(JwtAuthenticationProviderTest.COMPARATOR,
				(RSAPrivateKey) JwtAuthenticationProviderTest.KEYS.getPrivate(), 60);
		assertNull(service.getToken());
		// The REST wrapper turns the missing token into a 401 response.
		UnauthorizedAccessException e = assertThrows(UnauthorizedAccessException.class, new JwtRestService(service)::getToken);
		assertEquals(401, e.getResponse().getStatus());

		AuthenticatorsTest.login(new UsernamePasswordAuthenticationToken("bob", "pw", AuthorityUtils.createAuthorityList("ROLE_USER")));
		JwtAuthentication token = new JwtAuthentication(service.getToken());
		assertEquals("bob", token.getName());
		assertEquals(Set.of("ROLE_USER"), AuthorityUtils.authorityListToSet(token.getAuthorities()));
	}
}
