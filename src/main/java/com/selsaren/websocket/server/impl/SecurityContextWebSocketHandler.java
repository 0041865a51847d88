package com.selsaren.websocket.server.impl;

import com.selsaren.logging.MessagesActiveViamWeb;

import java.security.Principal;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.WebSocketMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.WebSocketHandlerDecorator;

/**
 * Helper forcing the encapsulating handler to use the session caller principal.
 */
public class SecurityContextWebSocketHandler extends WebSocketHandlerDecorator {

	/** The logger */
	protected static final Logger logger = MessagesActiveViamWeb.getLogger(SecurityContextWebSocketHandler.class);

	/**
	 * {@inheritDoc}
	 *
	 * @param delegate the handler instance to decorate.
	 */
	public SecurityContextWebSocketHandler(WebSocketHandler delegate) {
		super(delegate);
	}

	/**
	 * Handle the inbound message.
	 *
	 * Extracts the session principal to populate the current security context.
	 *
	 * @param session the session emitting this message.
	 * @param message the message.
	 */
	@Override
	public void handleMessage(WebSocketSession session, WebSocketMessage<?> message) throws Exception {
		// The finally block clears the thread's security context even when the delegate throws, so
		// the authentication set here does not stay on a pooled thread.
		try {
			// If there is something in our thread local which is not what we expect, warn and ignore that
			// authentication
			Authentication previous = SecurityContextHolder.getContext().getAuthentication();
			// A leftover authentication is only logged. It is replaced below when the principal is
			// an Authentication; otherwise it stays in place during the delegate call.
			if (previous != null && logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "The current thread is already authentified. Current user is " + previous.getName());
			}

			Principal userPrincipal = session.getPrincipal();
			// A null or non-Authentication principal does not block the message; the delegate
			// still runs, without an authentication taken from the session.
			if (userPrincipal instanceof Authentication) {
				// If we have a user, populate the thread local with user details
				SecurityContextHolder.getContext().setAuthentication((Authentication) userPrincipal);
			} else if (logger.isLoggable(Level.INFO)) {
				// Otherwise, log the problem but do not prevent exchange
				logger.info("Expected java.security.Principal instance of " + session + " to be of type " + Authentication.class + " but was " + (userPrincipal != null ? userPrincipal.getClass().getName() : null));
			}
			super.handleMessage(session, message);
		} finally {
			SecurityContextHolder.clearContext();
		}
	}

}
