package com.selsaren.jwt.impl;

import java.io.IOException;
import java.text.ParseException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpHeaders;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Authenticates the requests that carry "Authorization: Bearer &lt;token&gt;". A token that fails to parse or to
 * authenticate gets 401; a request without a bearer token passes on untouched.
 */
public class JwtFilter extends OncePerRequestFilter {

	/** The authentication scheme of JWT */
	public static final String BEARER = "Bearer";

	/** Authenticates the {@link JwtAuthentication}s, through {@link JwtAuthenticationProvider} */
	protected final AuthenticationManager authenticationManager;

	public JwtFilter(AuthenticationManager authenticationManager) {
		this.authenticationManager = authenticationManager;
	}

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws ServletException, IOException {
		final String header = request.getHeader(HttpHeaders.AUTHORIZATION);
		if (header == null || !header.startsWith(BEARER + " ")) {
			chain.doFilter(request, response);
			return;
		}
		try {
			final JwtAuthentication token = new JwtAuthentication(header.substring(BEARER.length()).trim());
			SecurityContextHolder.getContext().setAuthentication(this.authenticationManager.authenticate(token));
		} catch (ParseException | RuntimeParseException | AuthenticationException e) {
			SecurityContextHolder.clearContext();
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Invalid token");
			return;
		}
		chain.doFilter(request, response);
	}
}
