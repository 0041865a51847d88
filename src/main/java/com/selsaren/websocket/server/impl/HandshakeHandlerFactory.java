package com.selsaren.websocket.server.impl;

import com.selsaren.logging.MessagesActiveViamWeb;
import com.selsaren.websocket.IWebSocketEngineConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.logging.Logger;

import org.springframework.util.ClassUtils;
import org.springframework.web.socket.server.HandshakeHandler;
import org.springframework.web.socket.server.RequestUpgradeStrategy;
import org.springframework.web.socket.server.support.DefaultHandshakeHandler;

/**
 * Factory able to create a proper web socket handshake handler, given the underlying web socket engine available in the classpath.
 */
public class HandshakeHandlerFactory {

	/** The logger */
	static final Logger LOGGER = MessagesActiveViamWeb.getLogger(HandshakeHandlerFactory.class);

	/**
	 * Evaluated once at class load, using the class loader of Spring's DefaultHandshakeHandler.
	 */
	public static final boolean jettyWsPresent = ClassUtils.isPresent(
			"org.eclipse.jetty.websocket.server.WebSocketServerFactory",
			DefaultHandshakeHandler.class.getClassLoader());

	/**
	 * Return the websocket handshake handler factory appropriate for the current runtime configuration.
	 *
	 * @param config the current web socket engine configuration.
	 * @return the proper web socket handshake handler.
	 */
	public static HandshakeHandler createHandshakeHandler(IWebSocketEngineConfig config){
		// Any failure while building the Jetty strategy falls back to the default handler instead
		// of aborting; the failure is only printed and logged.
		if(jettyWsPresent) {
			try {
				return new QfsHandshakeHandler(createRequestUpgradeStrategy(config));
			}catch(Exception e){
				e.printStackTrace();
				LOGGER.warning("Coult not create a " + RequestUpgradeStrategy.class.getSimpleName() + " for Jetty Server.");
			}
		}
		return new QfsHandshakeHandler();
	}

	/**
	 * Returns a configured instance of a {@link RequestUpgradeStrategy} for a Jetty WebSocket engine.
	 *
	 * @param config the custom WebSocket server configuration.
	 * @return the configured upgrade strategy.
	 * @throws Exception if something went wrong...
	 */
	public static RequestUpgradeStrategy createRequestUpgradeStrategy(IWebSocketEngineConfig config) throws Exception {

		// Jetty classes are accessed by reflection: create a server side policy
		Class<?> policyClazz = Class.forName("org.eclipse.jetty.websocket.api.WebSocketPolicy");
		// Jetty types are reached only by reflection, so this class loads and runs without Jetty
		// on the classpath.
		Class<?> behaviorClazz = Class.forName("org.eclipse.jetty.websocket.api.WebSocketBehavior");
		Constructor<?> policyConst = policyClazz.getConstructor(behaviorClazz);
		// The policy is built for the server side of the connection.
		Enum<?> server = Enum.valueOf((Class<Enum>) behaviorClazz, "SERVER");
		Object policy = policyConst.newInstance(server);

		// As for the servlet container, non-positive settings keep Jetty's defaults.
		if (config.getMaxIdleTimeout() > 0) {
			Method m = policyClazz.getMethod("setIdleTimeout", Long.TYPE);
			m.invoke(policy, config.getMaxIdleTimeout());
		}

		if (config.getMaxBinaryMessageBufferSize() > 0) {
			Method m = policyClazz.getMethod("setMaxBinaryMessageBufferSize", Integer.TYPE);
			m.invoke(policy, config.getMaxBinaryMessageBufferSize());
		}

		if (config.getMaxTextMessageBufferSize() > 0) {
			Method m = policyClazz.getMethod("setMaxTextMessageBufferSize", Integer.TYPE);
			m.invoke(policy, config.getMaxTextMessageBufferSize());
		}

		// The message size limit is always raised to Integer.MAX_VALUE whatever the config says;
		// only the buffer sizes come from the config.
		Method m = policyClazz.getMethod("setMaxTextMessageSize", Integer.TYPE);
		m.invoke(policy, Integer.MAX_VALUE);

		// Create the Jetty server factory from the policy
		Class<?> serverFactoryClazz = Class.forName("org.eclipse.jetty.websocket.server.WebSocketServerFactory");
		Constructor<?> serverFactoryConst = serverFactoryClazz.getConstructor(policyClazz);
		Object serverFactory = serverFactoryConst.newInstance(policy);

		// Wrap the server factory into Spring's Jetty upgrade strategy
		Class<?> strategyClazz = Class.forName(
				"org.springframework.web.socket.server.jetty.JettyRequestUpgradeStrategy");
		// If this constructor or any class above is missing, the exception propagates to
		// createHandshakeHandler, which then falls back.
		Constructor<?> strategyConst = strategyClazz.getConstructor(serverFactoryClazz);

		LOGGER.info(RequestUpgradeStrategy.class.getSimpleName() + " created for Jetty Server.");
		return (RequestUpgradeStrategy) strategyConst.newInstance(serverFactory);
	}
}
