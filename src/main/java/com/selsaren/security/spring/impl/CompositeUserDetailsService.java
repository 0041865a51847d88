package com.selsaren.security.spring.impl;

import java.util.List;
import java.util.Objects;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * <p>
 * A {@link UserDetailsService} that iterates over all its composed services until one returns the requested user
 * details.
 * </p>
 * <p>
 * The {@link #loadUserByUsername(String)} method iterates over all its composed services. If one succeeds in finding a
 * matching username its result is returned immediately to the caller of this composite. If one fails with a {@link UsernameNotFoundException}
 * it is captured, and we try the next service until there is no more. In case every service fails, this composite service
 * will throw the first exception it encountered while trying all the configured providers, with all the subsequent attempts added as
 * {@link Throwable#getSuppressed()} suppressed exceptions.
 * </p>
 */
public class CompositeUserDetailsService implements UserDetailsService {

	/**
	 * The underlying non-empty list of services.
	 */
	protected final List<? extends UserDetailsService> services;

	/**
	 * @param services
	 *            non-null non-empty list of services to run in order.
	 */
	public CompositeUserDetailsService(List<? extends UserDetailsService> services) {
		// Both checks run at construction so loadUserByUsername can count on at least one service.
		// With an empty list the loop would end with ex still null, and throwing null raises a
		// NullPointerException.
		this.services = Objects.requireNonNull(services, "services");

		if (services.isEmpty()) {
			throw new IllegalArgumentException("empty");
		}
	}

	@Override
	public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
		// Holds the first failure. Later failures are attached to it as suppressed exceptions so
		// that none is lost.
		UsernameNotFoundException ex = null;
		for (UserDetailsService service : services) {
			try {
				// The first service that returns wins. Only UsernameNotFoundException moves on to
				// the next service; any other exception propagates at once.
				return service.loadUserByUsername(username);
			} catch (UsernameNotFoundException e) {
				if (null == ex) {
					ex = e;
				} else {
					ex.addSuppressed(e);
				}
			}
		}

		throw ex;
	}
}
