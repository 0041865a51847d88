/*
 * Answers a successful logout with a bare HTTP 200 status rather than a redirect.
 */
package com.selsaren.servlet.handlers.impl;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;

public class NoRedirectLogoutSuccessHandler implements LogoutSuccessHandler {

	@Override
	public void onLogoutSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) throws IOException, ServletException {
		// Sets only the status; nothing is written to the body or headers.
		response.setStatus(HttpServletResponse.SC_OK);
	}
}
