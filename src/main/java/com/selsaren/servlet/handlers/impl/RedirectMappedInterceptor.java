package com.selsaren.servlet.handlers.impl;

import com.selsaren.QfsWebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;
import org.springframework.web.servlet.handler.MappedInterceptor;

/**
 * A HandlerInterceptor to redirect a resource location in another location
 *
 * This is the  Interceptor equivalent to a servlet RedirectFilter
 *
 *
 */
public class RedirectMappedInterceptor {

	/**
	 * Builds an interceptor that acts only on request paths matching includePatterns.
	 */
	public static MappedInterceptor createRedirectInterceptor(final String[] includePatterns, final String redirectLocation, final boolean resource) {
		return new MappedInterceptor(includePatterns, new HandlerInterceptorAdapter() {
			@Override
			public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response, final Object handler) throws Exception {
				response.sendRedirect(QfsWebUtils.url(!resource, request.getRequestURL().toString(), redirectLocation));
				// Returning false stops the chain, so the mapped handler never runs once the
				// redirect has been sent.
				return false;
			}
		});
	}
}
