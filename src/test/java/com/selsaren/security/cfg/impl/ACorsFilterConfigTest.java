/*
 * Checks the servlet FilterConfig that ACorsFilterConfig builds from its two inputs, the allowed
 * origins and whether credentials are supported. Each comma-separated init parameter is read back
 * as a set, so the order of values is not tested. A second config with no origins and no
 * credentials shows which parameters change, and corsFilter is checked to take its origins from
 * the same inputs.
 */
package com.selsaren.security.cfg.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.servlet.FilterConfig;

import org.junit.jupiter.api.Test;

class ACorsFilterConfigTest {

	/**
	 * Fixes the two inputs a subclass must supply, so each case can set them directly.
	 */
	static class Config extends ACorsFilterConfig {
		final Collection<String> origins;
		final boolean credentials;

		Config(Collection<String> origins, boolean credentials) {
			this.origins = origins;
			this.credentials = credentials;
		}

		@Override
		public Collection<String> getAllowedOrigins() {
			return origins;
		}

		@Override
		protected boolean getAllowCredentials() {
			return credentials;
		}
	}

	/**
	 * Splits a comma-joined value. A missing parameter gives null and then a NullPointerException
	 * here, so this is only called for parameters that are expected to be set.
	 */
	static Set<String> values(FilterConfig config, String name) {
		return Set.copyOf(Arrays.asList(config.getInitParameter(name).split(",")));
	}

	@Test
	void setsTheFilterParameters() throws Exception {
		FilterConfig config = new Config(List.of("http://a", "http://b"), true).getCorsFilterConfig();
		assertEquals(Set.of("http://a", "http://b"), values(config, "cors.allowed.origins"));
		assertEquals("true", config.getInitParameter("cors.support.credentials"));
		assertEquals(Set.of("Origin", "Accept", "X-Requested-With", "Content-Type", "Access-Control-Request-Method",
				"Access-Control-Request-Headers", "X-ActiveUI-Version", "Authorization"), values(config, "cors.allowed.headers"));
		assertEquals(Set.of("Location"), values(config, "cors.exposed.headers"));
		assertEquals(Set.of("GET", "POST", "PUT", "DELETE", "OPTIONS", "HEAD"), values(config, "cors.allowed.methods"));

		config = new Config(List.of(), false).getCorsFilterConfig();
		// With no origins the parameter is left unset rather than empty.
		assertNull(config.getInitParameter("cors.allowed.origins"));
		assertEquals("false", config.getInitParameter("cors.support.credentials"));
		// "Authorization" is among the allowed headers only in the first config, the one with
		// origins and credentials.
		assertFalse(values(config, "cors.allowed.headers").contains("Authorization"));
		assertTrue(new Config(List.of("http://a"), false).corsFilter().getAllowedOrigins().contains("http://a"));
	}
}
