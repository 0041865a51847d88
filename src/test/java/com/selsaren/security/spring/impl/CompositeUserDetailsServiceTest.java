/*
 * Checks that CompositeUserDetailsService asks its services in order and returns the first user
 * found. When all of them fail, it throws the first failure with the later ones attached as
 * suppressed.
 */
package com.selsaren.security.spring.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;

class CompositeUserDetailsServiceTest {

	@Test
	void fallsThroughTheServicesAndKeepsEveryFailure() {
		UsernameNotFoundException first = new UsernameNotFoundException("first");
		UsernameNotFoundException second = new UsernameNotFoundException("second");
		// Each failing service always throws its own instance, so the test can tell which failure
		// came out.
		UserDetailsService missing = name -> {
			throw first;
		};
		UserDetailsService missingToo = name -> {
			throw second;
		};
		InMemoryUserDetailsManager users = new InMemoryUserDetailsManager(User.withUsername("bob").password("pw").roles("USER").build());

		// The first service fails and the second one finds the user.
		assertEquals("bob", new CompositeUserDetailsService(List.of(missing, users)).loadUserByUsername("bob").getUsername());
		UsernameNotFoundException e = assertThrows(UsernameNotFoundException.class,
				() -> new CompositeUserDetailsService(List.of(missing, missingToo)).loadUserByUsername("bob"));
		assertEquals(first, e);
		// Only the second failure is suppressed; the first one is the exception thrown.
		assertArrayEquals(new Throwable[] { second }, e.getSuppressed());
	}
}
