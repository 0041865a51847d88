package com.selsaren.websocket.server.impl;

import java.security.Principal;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.springframework.context.Lifecycle;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.context.ServletContextAware;
import org.springframework.web.socket.WebSocketExtension;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.server.HandshakeFailureException;
import org.springframework.web.socket.server.RequestUpgradeStrategy;
import org.springframework.web.socket.server.support.DefaultHandshakeHandler;

/**
 * Handshake handler that wraps the handler of each websocket in a {@link SecurityContextWebSocketHandler}, so that
 * each message is handled in the security context of the session's user.
 */
public class QfsHandshakeHandler extends DefaultHandshakeHandler {

	/** Uses the upgrade strategy that {@link DefaultHandshakeHandler} detects for the running server. */
	public QfsHandshakeHandler() {
		this(new DefaultHandshakeHandler().getRequestUpgradeStrategy());
	}

	public QfsHandshakeHandler(RequestUpgradeStrategy requestUpgradeStrategy) {
		super(new SecurityContextUpgradeStrategy(requestUpgradeStrategy));
	}

	/**
	 * Upgrades through the given strategy, with the handler wrapped in a {@link SecurityContextWebSocketHandler}.
	 */
	protected static class SecurityContextUpgradeStrategy implements RequestUpgradeStrategy, Lifecycle, ServletContextAware {

		protected final RequestUpgradeStrategy delegate;

		protected SecurityContextUpgradeStrategy(RequestUpgradeStrategy delegate) {
			this.delegate = delegate;
		}

		@Override
		public String[] getSupportedVersions() {
			return delegate.getSupportedVersions();
		}

		@Override
		public List<WebSocketExtension> getSupportedExtensions(ServerHttpRequest request) {
			return delegate.getSupportedExtensions(request);
		}

		@Override
		public void upgrade(ServerHttpRequest request, ServerHttpResponse response, String selectedProtocol,
				List<WebSocketExtension> selectedExtensions, Principal user, WebSocketHandler wsHandler,
				Map<String, Object> attributes) throws HandshakeFailureException {
			delegate.upgrade(request, response, selectedProtocol, selectedExtensions, user,
					new SecurityContextWebSocketHandler(wsHandler), attributes);
		}

		// The Jetty strategy needs the servlet context and a start: they are handed on.

		@Override
		public void setServletContext(ServletContext servletContext) {
			if (delegate instanceof ServletContextAware) {
				((ServletContextAware) delegate).setServletContext(servletContext);
			}
		}

		@Override
		public void start() {
			if (delegate instanceof Lifecycle) {
				((Lifecycle) delegate).start();
			}
		}

		@Override
		public void stop() {
			if (delegate instanceof Lifecycle) {
				((Lifecycle) delegate).stop();
			}
		}

		@Override
		public boolean isRunning() {
			return !(delegate instanceof Lifecycle) || ((Lifecycle) delegate).isRunning();
		}
	}
}
