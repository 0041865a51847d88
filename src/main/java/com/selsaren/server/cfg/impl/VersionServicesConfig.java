package com.selsaren.server.cfg.impl;

import com.selsaren.rest.urls.impl.UrlBuilder;
import com.selsaren.server.cfg.ASpringRestServerConfig;
import com.selsaren.server.cfg.ASpringVersionedRestServerConfig;
import com.selsaren.versions.service.impl.VersionRestService;
import com.selsaren.websocket.server.cfg.impl.AVersionedWebSocketServiceConfig;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Exposes the versions of the REST and websocket APIs of the server.
 */
@Configuration
public class VersionServicesConfig extends ASpringRestServerConfig {

	/** Namespace for this module */
	public static final String NAMESPACE = "versions";

	/** Prefix for this Service's URLs */
	public static final String REST_API_URL_PREFIX = new UrlBuilder()
			.withPrefix(NAMESPACE)
			.asRestUrl()
			.build();

	/** A list of all versioned REST service {@link Configuration} classes */
	@Autowired(required = false)
	protected List<ASpringVersionedRestServerConfig> versionedServerConfigs;

	/** A list of all versioned websocket service {@link Configuration} classes */
	@Autowired(required = false)
	protected List<AVersionedWebSocketServiceConfig> versionedEndpointConfigs;

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	protected List<Object> defaultProviders() {
		var providers = super.defaultProviders();
		// The removal works only if jsonWriterInterceptor() returns an instance equal to the one
		// already in the list.
		providers.remove(jsonWriterInterceptor());
		return providers;
	}

	/**
	 * Publishes REST API URIs.
	 *
	 * @return The {@link VersionRestService} that provides the dynamic REST API publisher
	 */
	@Bean
	public VersionRestService versionRestService() {
		final var service = new VersionRestService();
		service.setServerVersion("5.5.10");

		// Both lists are optional and stay null when no such configuration exists.
		if (this.versionedServerConfigs != null) {
			// Each versioned REST config adds its namespace and version; for example,
			// JwtRestServiceConfig adds "jwt" with "1".
			this.versionedServerConfigs.forEach(config -> service.registerRestApi(config.getNamespace(), config.getVersion()));
		}

		if (this.versionedEndpointConfigs != null) {
			this.versionedEndpointConfigs.forEach(config -> service.registerWsApi(config.getNamespace(), config.getVersion()));
		}

		return service;
	}

	@Override
	protected void registerRESTfulServiceRegistry(ASpringRestServerConfig.RESTfulServiceRegistry registry) {
		// An empty path puts the service directly at the versions REST URL.
		registry.addRESTfulService(versionRestService(), "");
	}
}
