/*
 * Base Spring WebSocket configuration in which subclasses supply a namespace and register handlers
 * into a small map-based configurer. registerWebSocketHandlers turns each handler's relative paths
 * into full WS URLs, built from the optional parent-namespace property and the namespace. All
 * handlers then share one handshake handler, built from the engine config, and the CORS allowed
 * origins. When Jetty's WebSocket classes are absent, the same engine limits are applied to a
 * servlet container bean instead.
 */
package com.selsaren.websocket.server.cfg.impl;

import com.selsaren.logging.MessagesActiveViamWeb;
import com.selsaren.rest.urls.IUrlBuilder;
import com.selsaren.rest.urls.impl.UrlBuilder;
import com.selsaren.security.cfg.ICorsFilterConfig;
import com.selsaren.server.cfg.ASpringRestServerConfig;
import com.selsaren.websocket.IWebSocketEngineConfig;
import com.selsaren.websocket.server.impl.HandshakeHandlerFactory;
import com.quartetfs.fwk.QuartetRuntimeException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistration;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;
import org.springframework.web.socket.server.standard.ServletServerContainerFactoryBean;

/**
 * Allows to configure a WebSocket Service.
 */
public abstract class AWebSocketServiceConfig implements WebSocketConfigurer {

	protected static final Logger LOGGER = MessagesActiveViamWeb.getLogger(AWebSocketServiceConfig.class);

	/**
	 * Default limits are a one-hour idle timeout (3,600,000 ms) and an 8 × 1024 = 8192 text
	 * buffer. The binary size 0 fails the > 0 checks here and in HandshakeHandlerFactory, so the
	 * engine keeps its own default.
	 */
	public static final IWebSocketEngineConfig DEFAULT_WS_CONFIGURATION = new IWebSocketEngineConfig() {

		@Override
		public long getMaxIdleTimeout() {
			return TimeUnit.HOURS.toMillis(1L);
		}

		@Override
		public int getMaxTextMessageBufferSize() {
			return 8 * 1024;
		}

		@Override
		public int getMaxBinaryMessageBufferSize() {
			return 0;
		}
	};

	@Autowired
	protected Environment env;

	@Autowired
	protected ApplicationContext context;

	public abstract String getNamespace();

	/**
	 * Register {@link org.springframework.web.socket.WebSocketHandler} to the given registry.
	 *
	 * @param registry the registry.
	 */
	protected abstract void registerWebSocketHandlers(WebSocketHandlerRegistryConfigurer registry);

	/**
	 * A Registration helper for {@link org.springframework.web.socket.WebSocketHandler}.
	 */
	public static class WebSocketHandlerRegistryConfigurer {

		/**
		 * Keyed by handler in a HashMap, so adding the same handler twice replaces its earlier
		 * paths, and registration order is not kept.
		 */
		protected final Map<WebSocketHandler, String[]> registrations = new HashMap<>();

		protected WebSocketHandlerRegistryConfigurer() {
		}

		public WebSocketHandlerRegistryConfigurer addHandler(WebSocketHandler handler, String... paths) {
			registrations.put(handler, paths);
			return this;
		}
	}

	/**
	 * Registers {@link org.springframework.web.socket.WebSocketHandler}s.
	 *
	 * It links the registered handlers with the {@link IWebSocketEngineConfig} configuration,
	 * through the handshake handler created by {@link HandshakeHandlerFactory}.
	 */
	@Override
	public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
		WebSocketHandlerRegistryConfigurer configurer = new WebSocketHandlerRegistryConfigurer();
		registerWebSocketHandlers(configurer);
		// Rejecting an empty registry here also guarantees that wsHandlerReg is non-null when the
		// handshake handler is set below.
		if(configurer.registrations.isEmpty()){
			throw new QuartetRuntimeException("No WebSocket handlers found in the registry of " + this.getClass());
		}
		WebSocketHandlerRegistration wsHandlerReg = null;
		for(Map.Entry<WebSocketHandler,String[]> e : configurer.registrations.entrySet()){
			// Each relative path is appended to a freshly built server URL; for parent namespace
			// api, namespace ws and path events, the URL gets prefix api, then ws, then events as
			// its path.
			String[] urls = Stream.of(e.getValue()).map(v -> this.getServerUrl().addPath(v).build()).toArray(String[]::new);
			if(null == wsHandlerReg) {
				// The first handler opens the registration and later ones chain onto it, so the
				// handshake handler and allowed origins set afterwards apply to every handler.
				wsHandlerReg = registry.addHandler(e.getKey(),urls);
			}
			else{
				wsHandlerReg = wsHandlerReg.addHandler(e.getKey(),urls);
			}
		}
		// setup the security handshake handler
		wsHandlerReg.setHandshakeHandler(HandshakeHandlerFactory.createHandshakeHandler(getWebSocketEngineConfig()))
		// define allowed origins
		.setAllowedOrigins(getAllowedOrigins());
	}

	protected IUrlBuilder.IBuildableWithVersion getServerUrl() {
		IUrlBuilder.IBuilder urlBuilder = new UrlBuilder();
		// A null parent namespace skips the first prefix, leaving only the namespace as prefix.
		return Optional.ofNullable(this.getParentNamespace())
			// prefix if any
			.<IUrlBuilder.IForPrefix> map(parent -> urlBuilder.withPrefix(parent))
			.orElse(urlBuilder)
			// prefix namespace
			.withPrefix(this.getNamespace())
			.asWsUrl();
	}

	protected String[] getAllowedOrigins(){
		// Stays null when the CORS config returns a null collection.
		String[] allowedOriginArray = null;
		// Needs exactly one ICorsFilterConfig bean in the context; Spring's getBean throws when
		// none or several match.
		ICorsFilterConfig corsConfiguration = context.getBean(ICorsFilterConfig.class);
		Collection<String> allowedOrigins = corsConfiguration.getAllowedOrigins();
		if (allowedOrigins != null) {
			if (allowedOrigins.isEmpty()) {
				// An empty CORS origin list becomes the wildcard, allowing any origin.
				allowedOriginArray = new String[] { "*" };
			} else {
				allowedOriginArray = allowedOrigins.toArray(new String[0]);
			}
		}
		return allowedOriginArray;
	}

	public static class DefaultWsCondition implements Condition {

		@Override
		public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
			// Matches only when Jetty's WebSocketServerFactory class is not on the classpath; with
			// Jetty, the limits go into the upgrade strategy built by HandshakeHandlerFactory
			// instead.
			return !HandshakeHandlerFactory.jettyWsPresent;
		}

	}

	/**
	 * Override if you need to define your own configuration
	 *
	 * @return You implementation of  {@link IWebSocketEngineConfig}
	 */
	protected IWebSocketEngineConfig getWebSocketEngineConfig(){
		// Used both for the handshake handler and for the servlet container bean, and the latter
		// rejects a null result.
		return DEFAULT_WS_CONFIGURATION;
	}

	/**
	 * The optional parent namespace
	 * @return the parent namespace, or null if none is defined
	 */
	protected String getParentNamespace(){
		// Returns null when the property is unset, which getServerUrl treats as no parent prefix.
		return env.getProperty(ASpringRestServerConfig.PARENT_NAMESPACE_PROPERTY);
	}

	/**
	 * Creates the configuration for the web socket servlet container
	 *
	 * Only used when the Jetty web socket engine is not available.
	 */
	@Bean
	@Conditional(value = AWebSocketServiceConfig.DefaultWsCondition.class)
	public ServletServerContainerFactoryBean createWebSocketContainer() {

		IWebSocketEngineConfig webSocketEngineConfig = getWebSocketEngineConfig();
		if(webSocketEngineConfig == null){
			throw new NullPointerException("getWebSocketEngineConfig() must not return null.");
		}

		final ServletServerContainerFactoryBean container = new ServletServerContainerFactoryBean();
		// Non-positive values are treated as unset so the container keeps its own default, as
		// happens with the default binary buffer size of 0.
		if (webSocketEngineConfig.getMaxIdleTimeout() > 0) {
			container.setMaxSessionIdleTimeout(webSocketEngineConfig.getMaxIdleTimeout());
		}
		if (webSocketEngineConfig.getMaxBinaryMessageBufferSize() > 0) {
			container.setMaxBinaryMessageBufferSize(webSocketEngineConfig.getMaxBinaryMessageBufferSize());
		}
		if (webSocketEngineConfig.getMaxTextMessageBufferSize() > 0) {
			container.setMaxTextMessageBufferSize(webSocketEngineConfig.getMaxTextMessageBufferSize());
		}

		LOGGER.info(ServletServerContainerFactoryBean.class.getSimpleName() + " created.");
		return container;
	}

}
